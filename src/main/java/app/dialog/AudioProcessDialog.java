/*
 * One dialog serves three audio operations, transpose, rate change and volume gain, chosen by the
 * mode passed to show. For each mode, the slider position is mapped to a readout on processLabel
 * and to the float value field. The confirm button dismisses the dialog and sends mode and value
 * to the ProcessListener. Mode and value are shared between show, the slider callback and the
 * confirm handler, so show must run first to set the mode the callback branches on.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.UiResources;
import com.solderia.coolbeat.widget.Button;
import com.solderia.coolbeat.widget.Label;
import com.solderia.coolbeat.widget.Slider;

import app.files.PanFormatter;

import java.text.DecimalFormat;

public class AudioProcessDialog {

    /**
     * Mode codes: they pick the title in show and the mapping in the slider callback.
     */
    public static final int TRANSPOSE = 0;
    public static final int CHANGE_RATE = 1;
    public static final int VOLUME_GAIN = 2;

    public interface ProcessListener {
        void onProcess(int mode, float value);
    }

    private int mode;
    private float value;
    private Dialog dialog;
    private Slider slider;
    private Label titleLabel;
    private Label processLabel;
    /**
     * Two fixed decimals for the rate readout, e.g. 1.25.
     */
    private DecimalFormat valueFormat = new DecimalFormat("0.00");
    private ProcessListener listener;

    public AudioProcessDialog(Context context)
    {
        dialog = new Dialog(context, R.style.DialogStyle);
        View root = View.inflate(context, R.layout.dialog_audio_process, null);
        dialog.addContentView(root, new ViewGroup.LayoutParams(UiResources.dpToPx(400), ViewGroup.LayoutParams.WRAP_CONTENT));

        slider = root.findViewById(R.id.audioProcessSlider);
        slider.setListener(new Slider.SliderListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onValueChanged(Slider slider, float value) {
                if(mode == TRANSPOSE)
                {
                    // Semitone offset is (value - 0.5) * 24 truncated toward zero: a position of
                    // 1.0 gives +12, 0.0 gives -12, and 0.52 gives 0 because 0.48 truncates.
                    int rawValue = (int)((value - 0.5f) * 24);
                    processLabel.setText(PanFormatter.format(rawValue));
                    // Stored as a whole number although the field is a float, so the listener
                    // receives integral semitones.
                    AudioProcessDialog.this.value = rawValue;
                }
                else if(mode == CHANGE_RATE)
                {
                    // Exponential rate: 5^(1 + (v - 0.5) * 2) / 5 equals 5^((v - 0.5) * 2), so 0.5
                    // gives 1x, 1.0 gives 5x and 0.0 gives 0.2x; equal slider steps multiply the
                    // rate by equal factors.
                    AudioProcessDialog.this.value = (float)Math.pow(5, 1.0f + (value - 0.5f) * 2) / 5;
                    processLabel.setText(valueFormat.format(AudioProcessDialog.this.value) + "x");
                }
                else if(mode == VOLUME_GAIN)
                {
                    float rawValue = (value - 0.5f);
                    // The readout is the linear offset scaled to 100 at the ends (position 1.0
                    // shows 100, 0.0 shows -100), not the gain factor actually stored.
                    processLabel.setText(PanFormatter.format((int)(rawValue * 200)) + "%");
                    // After the halving below, the factor is 2^((v - 0.5) * 2): 1.0 gives 2x, 0.0
                    // gives 0.5x and 0.5 gives 1x.
                    float realValue = (float)Math.pow(2, 1.0f + (value - 0.5f) * 2);
                    AudioProcessDialog.this.value = realValue / 2;
                }
            }

            // Only live changes are handled; by commit time, value already holds the result of the
            // last onValueChanged.
            @Override
            public void onValueCommitted(Slider slider, float value) {
            }
        });

        titleLabel = root.findViewById(R.id.dialogTitleLabel);
        processLabel = root.findViewById(R.id.audioProcessLabel);
        Button confirmButton = root.findViewById(R.id.audioProcessButton);
        confirmButton.setListener(new Button.ButtonListener() {
            @Override
            public void onClick(Button button) {
                // Sends whatever the last slider change or the reset in show left in value.
                dialog.dismiss();
                listener.onProcess(mode, value);
            }

            @Override
            public void onCheckedChange(Button button, boolean checked) {
            }
        });
    }

    public void show(int mode)
    {
        this.mode = mode;

        // An unknown mode keeps the previous title and matches no slider branch, so value stays at
        // the reset below.
        if(mode == TRANSPOSE)
            titleLabel.setText(R.string.transpose);
        else if(mode == CHANGE_RATE)
            titleLabel.setText(R.string.change_rate);
        else if(mode == VOLUME_GAIN)
            titleLabel.setText(R.string.volume_gain);

        // Every opening starts at the centre, which is the neutral point of all three mappings:
        // the value sent untouched is no change (0 semitones, rate 1x, gain 1x).
        slider.setValue(0.5f);
        // Value and readout are set directly here rather than derived through the slider callback.
        value = (mode == TRANSPOSE) ? 0 : 1;
        // Initial readouts per mode: rate 1.00x, gain 0%, transpose 0.
        processLabel.setText(mode == CHANGE_RATE ? valueFormat.format(1) + "x" : mode == VOLUME_GAIN ? "0%" : String.valueOf(0));
        dialog.show();
    }

    public void hide()
    {
        dialog.dismiss();
    }

    public void setListener(ProcessListener listener)
    {
        this.listener = listener;
    }
}
