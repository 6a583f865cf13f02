/*
 * Lets the user set the tempo and time signature held in static SoundEngine fields. The plus and
 * minus buttons step the tempo by one within 50..300, a tap button takes a tempo from
 * SoundEngine.tapTempo, and the slider maps its 0..1 value onto the same range. Each applied
 * change writes SoundEngine, calls updateEngineTicks and then notifies the listener. show() loads
 * the current engine values into the controls before displaying them. setListener has to be called
 * before any control is used, because every handler calls the listener without a null check.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.widget.Button;
import com.solderia.coolbeat.widget.Button.ButtonListener;
import com.solderia.coolbeat.widget.Slider;
import com.solderia.coolbeat.widget.Slider.SliderListener;
import com.solderia.coolbeat.widget.ToggleGroup;
import com.solderia.coolbeat.widget.ToggleGroup.OnSelectListener;

public class TempoDialog
{
	public static interface TempoListener
	{
		public void onTempoChanged();

		public void onTimeSignatureChanged();
	}

	private TextView tempoLabel;

	private Slider tempoSlider;

	private ToggleGroup timeSignatureGroup;

	private Dialog dialog;

	/**
	 * Receives onTempoChanged after tempo edits and onTimeSignatureChanged after a selection.
	 */
	private TempoListener listener;

	public TempoDialog(Context context)
	{
		dialog = new Dialog(context, R.style.DialogStyle);

		View contentView = View.inflate(context, R.layout.dialog_tempo, null);
		dialog.addContentView(contentView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		tempoLabel = contentView.findViewById(R.id.tempoLabel);

		Button plusTempoButton = contentView.findViewById(R.id.plusTempoButton);
		plusTempoButton.setListener(new ButtonListener()
		{
			@SuppressLint("SetTextI18n")
			@Override
			public void onClick(Button button)
			{
				// The bound 300 is the top of the slider range, so a step never moves the tempo
				// beyond what the slider can show.
				if (SoundEngine.tempo < 300)
				{
					SoundEngine.tempo++;
					// Engine ticks are recomputed right after the tempo changes and before the
					// listener is told.
					SoundEngine.updateEngineTicks();
					tempoLabel.setText(SoundEngine.tempo + " BPM");
					listener.onTempoChanged();
				}
			}

			@Override
			public void onCheckedChange(Button button, boolean state)
			{
			}
		});
		Button minusTempoButton = contentView.findViewById(R.id.minusTempoButton);
		minusTempoButton.setListener(new ButtonListener()
		{
			@SuppressLint("SetTextI18n")
			@Override
			public void onClick(Button button)
			{
				if (SoundEngine.tempo > 50)
				{
					SoundEngine.tempo--;
					SoundEngine.updateEngineTicks();
					tempoLabel.setText(SoundEngine.tempo + " BPM");
					listener.onTempoChanged();
				}
			}

			@Override
			public void onCheckedChange(Button button, boolean state)
			{
			}
		});
		Button tapTempoButton = contentView.findViewById(R.id.tapTempoButton);
		tapTempoButton.setListener(new ButtonListener()
		{
			@SuppressLint("SetTextI18n")
			@Override
			public void onClick(Button button)
			{
				// Only a positive result is applied; zero or less leaves the tempo, label and
				// listener untouched. Unlike the step buttons, this value is applied without the
				// 50..300 check.
				int tempo = SoundEngine.tapTempo();
				if (tempo > 0)
				{
					SoundEngine.tempo = tempo;
					SoundEngine.updateEngineTicks();
					tempoLabel.setText(tempo + " BPM");
					listener.onTempoChanged();
				}
			}

			@Override
			public void onCheckedChange(Button button, boolean state)
			{
			}
		});

		// Slider covers 50..300 BPM
		tempoSlider = contentView.findViewById(R.id.tempoSlider);
		tempoSlider.setListener(new SliderListener()
		{
			@SuppressLint("SetTextI18n")
			@Override
			public void onValueChanged(Slider slider, float value)
			{
				// While dragging, only the label follows. For example, 0.5 gives 0.5 * 250 + 50 =
				// 175 BPM, and the cast truncates 0.999 to 299.
				int tempo = (int) (value * 250 + 50);
				tempoLabel.setText(tempo + " BPM");
			}

			@SuppressLint("SetTextI18n")
			@Override
			public void onValueCommitted(Slider slider, float value)
			{
				int tempo = (int) (value * 250 + 50);
				tempoLabel.setText(tempo + " BPM");
				// Only the committed value reaches the engine and the listener.
				SoundEngine.tempo = tempo;
				SoundEngine.updateEngineTicks();
				listener.onTempoChanged();
			}
		});

		timeSignatureGroup = contentView.findViewById(R.id.timeSignatureGroup);
		timeSignatureGroup.setLabels(context.getResources().getStringArray(R.array.time_signarure));
		timeSignatureGroup.setListener(new OnSelectListener()
		{
			@Override
			public void onSelect(ToggleGroup group, int index)
			{
				// The index is a position in the time_signarure string array that also supplies
				// the labels.
				SoundEngine.timeSignatureIndex = index;
				SoundEngine.updateEngineTicks();
				listener.onTimeSignatureChanged();
			}
		});
	}

	@SuppressLint("SetTextI18n")
	public void show()
	{
		tempoLabel.setText(SoundEngine.tempo + " BPM");
		// Inverse of the slider mapping: 120 BPM gives (120 - 50) / 250 = 0.28.
		tempoSlider.setValue((SoundEngine.tempo - 50) / 250f);
		timeSignatureGroup.setCurrentIndex(SoundEngine.timeSignatureIndex);
		dialog.show();
	}

	public void setListener(TempoListener listener)
	{
		this.listener = listener;
	}
}
