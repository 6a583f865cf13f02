/*
 * Shows a dialog that plays one audio file with a play toggle and a seek slider. play() builds a
 * fresh MediaPlayer, prepares it asynchronously and starts playback once it is prepared. The
 * playing flag is shared by the toggle, the completion callback and the dismiss listener, and it
 * decides whether the half-second progress task reposts itself. Dismissing the dialog stops and
 * releases the player and sets it to null, so playing again needs a new play() call.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.UiResources;
import com.solderia.coolbeat.widget.Button;
import com.solderia.coolbeat.widget.Button.ButtonListener;
import com.solderia.coolbeat.widget.Slider;
import com.solderia.coolbeat.widget.Slider.SliderListener;

import java.io.IOException;

public class SamplePlayerDialog
{
	private Dialog dialog;

	private Button playButton;
	private Slider playSlider;

	private MediaPlayer player;
	/**
	 * While false, progressUpdater returns without reposting, so clearing this flag is how the
	 * progress loop ends.
	 */
	private boolean playing;
	private Handler handler = new Handler();

	// Moves the slider along with playback every half second while playing
	private Runnable progressUpdater   = new Runnable()
	{
		@Override
		public void run()
		{
			if (playing)
			{
				// Reposting comes first so the loop keeps running; at 3000 ms of a 12000 ms file
				// the slider is set to 3000 / 12000 = 0.25.
				handler.postDelayed(this, 500);
				float value = (float) player.getCurrentPosition() / player.getDuration();
				playSlider.setValue(value);
			}
		}
	};

	public SamplePlayerDialog(Context context)
	{
		dialog = new Dialog(context, R.style.DialogStyle);

		View contentView = View.inflate(context, R.layout.dialog_player, null);
		dialog.addContentView(contentView, new LayoutParams(UiResources.dpToPx(320), LayoutParams.WRAP_CONTENT));

		dialog.setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// The flag is cleared before release so a pending progress run finds it false and
				// does not read the player.
				playing = false;
				player.stop();
				player.release();
				player = null;
			}
		});

		playButton = contentView.findViewById(R.id.playButton);
		playButton.setListener(new ButtonListener()
		{
			@Override
			public void onClick(Button button)
			{
			}

			@Override
			public void onCheckedChange(Button button, boolean state)
			{
				if (state)
				{
					playing = true;
					handler.postDelayed(progressUpdater, 500);
					player.start();
				}
				else
				{
					playing = false;
					player.pause();
				}
			}
		});

		playSlider = contentView.findViewById(R.id.playSlider);
		playSlider.setListener(new SliderListener()
		{
			@Override
			public void onValueChanged(Slider slider, float value)
			{
			}

			@Override
			public void onValueCommitted(Slider slider, float value)
			{
				// The slider value is a fraction of the length, so 0.5 of a 60000 ms file seeks to
				// 30000 ms.
				int pos = (int) (value * player.getDuration());
				player.seekTo(pos);
			}
		});
	}

	public void play(String path)
	{
		// Clears the flag, unchecks the toggle and rewinds the slider before the new file loads.
		reset();

		player = new MediaPlayer();
		player.setOnCompletionListener(new OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// At the end of the file the toggle and slider go back to their start state.
				reset();
			}
		});
		try
		{
			player.setDataSource(path);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		catch (IOException e)
		{
			// A file that can't be opened isn't played, and its player is let go.
			e.printStackTrace();
			player.release();
			return;
		}
		// Preparing runs in the background, and playback starts only in onPrepared, which may run
		// after the dialog below is already shown.
		player.prepareAsync();
		player.setOnPreparedListener(new OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				playButton.setChecked(true);
				playing = true;
				handler.postDelayed(progressUpdater, 500);
				player.start();
			}
		});
		dialog.show();
	}

	private void reset()
	{
		playing = false;
		playButton.setChecked(false);
		playSlider.setValue(0);
	}
}
