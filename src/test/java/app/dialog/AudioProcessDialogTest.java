/*
 * Drives AudioProcessDialog through one instance shown three times, in three modes. The test
 * checks that a value dragged in one mode does not carry over into the next mode when that mode is
 * confirmed untouched.
 */
package app.dialog;

import static app.dialog.DialogTouch.caller;
import static app.dialog.DialogTouch.drag;
import static app.dialog.DialogTouch.find;
import static app.dialog.DialogTouch.tap;
import static org.junit.Assert.assertEquals;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.widget.Label;
import com.solderia.coolbeat.widget.Slider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioProcessDialogTest {

    @Test
    public void sendsTheSliderValueAndNoChangeWhenConfirmedUntouched() {
        List<String> sent = new ArrayList<>();
        AudioProcessDialog dialog = new AudioProcessDialog(caller());
        dialog.setListener((mode, value) -> sent.add(mode + "=" + value));

        // Transpose dragged to the right end: +12 semitones.
        dialog.show(AudioProcessDialog.TRANSPOSE);
        Slider slider = find(R.id.audioProcessSlider);
        // Pressing one pixel from the right edge and dragging to the edge pushes the slider to its
        // maximum.
        drag(slider, slider.getWidth() - 1, slider.getHeight() / 2f, slider.getWidth(), slider.getHeight() / 2f);
        assertEquals("+12", ((Label) find(R.id.audioProcessLabel)).getText().toString());
        tap(find(R.id.audioProcessButton));

        // Opened again for rate and gain and confirmed untouched: no change, not the leftover 12.
        dialog.show(AudioProcessDialog.CHANGE_RATE);
        assertEquals("1.00x", ((Label) find(R.id.audioProcessLabel)).getText().toString());
        tap(find(R.id.audioProcessButton));
        dialog.show(AudioProcessDialog.VOLUME_GAIN);
        tap(find(R.id.audioProcessButton));

        // The first entry carries 12 from the drag. The next two carry 1.0, the untouched value
        // for rate and for gain.
        assertEquals(List.of("0=12.0", "1=1.0", "2=1.0"), sent);
    }
}
