/*
 * Checks that the mixer dialog shows and edits the volume and pan of
 * SoundEngine.selectedDrumChannel and leaves the drum's other channel alone. Two channels are
 * added to a drum track and the second gets a non-default volume. The second is then selected
 * before show, so its 0.25 must appear in the slider.
 */
package app.dialog;

import static app.dialog.DialogTouch.caller;
import static app.dialog.DialogTouch.drag;
import static app.dialog.DialogTouch.find;
import static app.dialog.DialogTouch.startEngine;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.engine.Drum;
import com.solderia.coolbeat.engine.DrumChannel;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.widget.Knob;
import com.solderia.coolbeat.widget.Slider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MixerDialogTest {

    @Test
    public void showsAndSetsTheSelectedChannelsVolumeAndPan() {
        Activity activity = caller();
        startEngine(activity);
        Drum drum = (Drum) SoundEngine.getInstance().addTrack(1);
        DrumChannel first = drum.addChannel();
        DrumChannel second = drum.addChannel();
        second.setChannelVolume(0.25f);
        MixerDialog dialog = new MixerDialog(activity);

        SoundEngine.selectedDrumChannel = second;
        dialog.show();
        Slider volume = find(R.id.volumeSlider);
        assertEquals(0.25f, volume.getValue(), 0);
        // Dragging from the slider's right end to x = 0 takes it to its minimum, which writes 0
        // into the selected channel's volume.
        drag(volume, volume.getWidth() - 1, 1, 0, 1);
        assertEquals(0f, second.getChannelVolume(), 0);
        Knob pan = find(R.id.panKnob);
        // The test does not fix the pan value, only that the channel's pan equals whatever the
        // knob ends on after this vertical drag.
        drag(pan, 10, 50, 10, 200);
        assertEquals(pan.getValue(), second.getChannelPan(), 0);
        // The first channel still has 0.5 for both pan and volume, so edits reached only the
        // selected channel.
        assertEquals(0.5f, first.getChannelPan(), 0);
        assertEquals(0.5f, first.getChannelVolume(), 0);
    }
}
