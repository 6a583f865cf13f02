/*
 * Shows a volume slider and a pan knob for SoundEngine.selectedDrumChannel, writing each change
 * straight to the channel. show loads the channel's current volume and pan into the controls
 * before displaying. The listeners read selectedDrumChannel when each change happens, and there is
 * no confirm step.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.widget.Knob;
import com.solderia.coolbeat.widget.Slider;

public class MixerDialog {

    private Dialog dialog;
    private Slider volumeSlider;
    private Knob panKnob;

    public MixerDialog(Context context)
    {
        dialog = new Dialog(context, R.style.DialogStyle);
        View root = View.inflate(context, R.layout.drum_channel_mixer, null);
        dialog.addContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        volumeSlider = root.findViewById(R.id.volumeSlider);
        volumeSlider.setListener(new Slider.SliderListener() {
            @Override
            public void onValueChanged(Slider slider, float value) {
                // Written on every slider change, not only on commit, so the channel follows the
                // slider continuously.
                SoundEngine.selectedDrumChannel.setChannelVolume(value);
            }

            @Override
            public void onValueCommitted(Slider slider, float value) {
            }
        });

        panKnob = root.findViewById(R.id.panKnob);
        // The knob is set balanced; its value goes to setChannelPan unchanged, whatever the event
        // type.
        panKnob.setBalanced(true);
        panKnob.setListener(new Knob.KnobListener() {
            @Override
            public void onEvent(Knob knob, int event, float value) {
                SoundEngine.selectedDrumChannel.setChannelPan(value);
            }
        });
    }

    public void show()
    {
        // Controls are loaded before display, so they start at the channel's stored values rather
        // than where they were left last time.
        volumeSlider.setValue(SoundEngine.selectedDrumChannel.getChannelVolume());
        panKnob.setValue(SoundEngine.selectedDrumChannel.getChannelPan());
        dialog.show();
    }

    public void hide()
    {
        dialog.dismiss();
    }
}
