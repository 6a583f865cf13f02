/*
 * Drives the tempo dialog through its buttons, slider, time signature group and tap tempo. The
 * listener records SoundEngine.tempo or barTicks at the moment of each call, so the events list
 * shows every value in order. The engine is started first, and the dialog opens at 120 BPM.
 */
package app.dialog;

import static app.dialog.DialogTouch.caller;
import static app.dialog.DialogTouch.drag;
import static app.dialog.DialogTouch.find;
import static app.dialog.DialogTouch.startEngine;
import static app.dialog.DialogTouch.tap;
import static app.dialog.DialogTouch.tapAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.widget.Slider;
import com.solderia.coolbeat.widget.ToggleGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TempoDialogTest {

    @Test
    public void setsTapsAndSlidesTheTempoAndSetsTheTimeSignature() throws Exception {
        Activity activity = caller();
        startEngine(activity);
        List<String> events = new ArrayList<>();
        TempoDialog dialog = new TempoDialog(activity);
        dialog.setListener(new TempoDialog.TempoListener() {
            public void onTempoChanged() { events.add("tempo " + SoundEngine.tempo); }
            public void onTimeSignatureChanged() { events.add("signature " + SoundEngine.barTicks); }
        });
        dialog.show();
        TextView label = find(R.id.tempoLabel);
        assertEquals("120 BPM", label.getText().toString());

        // Each button press moves the tempo by 1 and reports it: 120 to 121, then back to 120,
        // then 119.
        tap(find(R.id.plusTempoButton));
        tap(find(R.id.minusTempoButton));
        tap(find(R.id.minusTempoButton));
        Slider slider = find(R.id.tempoSlider);
        // Dragging from the right edge to one pixel past it takes the slider to its top, which is
        // reported as tempo 300.
        drag(slider, slider.getWidth() - 1, 1, slider.getWidth(), 1);
        ToggleGroup signature = find(R.id.timeSignatureGroup);
        // Choosing this last option reports barTicks 1440.
        tapAt(signature, signature.getWidth() - 1, 1); // 6/8
        assertEquals(List.of("tempo 121", "tempo 120", "tempo 119", "tempo 300", "signature 1440"), events);
        assertEquals("300 BPM", label.getText().toString());

        // Two taps half a second apart: the second one gives about 120 BPM.
        tap(find(R.id.tapTempoButton));
        // Real time is used, and a gap longer than 500 ms gives a lower tempo, which the accepted
        // range of 60 to 120 allows for.
        Thread.sleep(500);
        tap(find(R.id.tapTempoButton));
        // Only the second tap reports a tempo, taking the count from 5 to 6; the first tap starts
        // the timing.
        assertEquals(6, events.size());
        assertTrue(events.get(5), SoundEngine.tempo > 60 && SoundEngine.tempo <= 120);
        assertEquals(SoundEngine.tempo + " BPM", label.getText().toString());
    }
}
