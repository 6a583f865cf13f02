/*
 * Checks that FxDialog edits the track the engine has just added. Tapping the filter row's bulb
 * enables effect 2, and opening the row shows the filter page. The type group and the cutoff knob
 * then write parameters 8 and 9 of that track.
 */
package app.dialog;

import static app.dialog.DialogTouch.caller;
import static app.dialog.DialogTouch.drag;
import static app.dialog.DialogTouch.find;
import static app.dialog.DialogTouch.startEngine;
import static app.dialog.DialogTouch.tapAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.engine.Track;
import com.solderia.coolbeat.view.FXList;
import com.solderia.coolbeat.view.FXPanel;
import com.solderia.coolbeat.widget.Knob;
import com.solderia.coolbeat.widget.ToggleGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FxDialogTest {

    @Test
    public void panelValuesReachTheSelectedTrack() {
        Activity activity = caller();
        // The engine and the name tables must be ready before the dialog is built.
        startEngine(activity);
        // The track the dialog is expected to edit.
        Track track = SoundEngine.getInstance().addTrack(0);
        FxDialog dialog = new FxDialog(activity);
        dialog.show();

        // Row 2, the filter: its bulb switches the effect on, the row opens its page.
        FXList list = find(R.id.fxList);
        ViewGroup filterRow = (ViewGroup) list.getChildAt(2);
        // The filter starts off, so the later check shows that the bulb turned it on.
        assertFalse(track.isFxEnabled(2));
        filterRow.findViewById(R.id.itemIcon).performClick();
        assertTrue(track.isFxEnabled(2));
        filterRow.performClick();

        // The panel now shows the filter page: type group and knobs 8..10 (parameters 9..11).
        FXPanel panel = find(R.id.fxPanel);
        // Child 31 of the panel is the filter type group; it must be visible once the filter page
        // is open.
        ToggleGroup filterType = (ToggleGroup) panel.getChildAt(31);
        assertEquals(View.VISIBLE, filterType.getVisibility());
        // A tap at the top right picks the last option, which the next line expects to store as 2
        // in parameter 8.
        tapAt(filterType, filterType.getWidth() - 1, 1);
        assertEquals(2f, track.getFxParamValue(8, 0), 0);
        Knob cutoff = (Knob) panel.getChildAt(8);
        float before = track.getFxParamValue(9, 0);
        // An upward drag from y 200 to 50 must change the knob.
        drag(cutoff, 10, 200, 10, 50);
        assertNotEquals(before, cutoff.getValue(), 0.01f);
        // The knob's new value must reach the track's parameter 9 exactly.
        assertEquals(cutoff.getValue(), track.getFxParamValue(9, 0), 0);
    }
}
