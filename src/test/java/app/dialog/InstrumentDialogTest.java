/*
 * Checks that the instrument dialog's glide buttons stay hidden until the mode group's last page
 * is chosen. It also checks that they set one parameter of the track's Sampler as a single choice.
 * The engine is started and a Sampler track added before the dialog is built.
 */
package app.dialog;

import static app.dialog.DialogTouch.caller;
import static app.dialog.DialogTouch.find;
import static app.dialog.DialogTouch.startEngine;
import static app.dialog.DialogTouch.tap;
import static app.dialog.DialogTouch.tapAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.engine.Sampler;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.widget.Button;
import com.solderia.coolbeat.widget.ToggleGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstrumentDialogTest {

    @Test
    public void glideButtonsOnTheLastPageSetOneGlideMode() {
        Activity activity = caller();
        startEngine(activity);
        Sampler sampler = (Sampler) SoundEngine.getInstance().addTrack(0);
        InstrumentDialog dialog = new InstrumentDialog(activity);
        dialog.show();
        Button all = find(R.id.glideAllButton);
        Button legato = find(R.id.glideLegatoButton);
        assertEquals(View.GONE, all.getVisibility());

        ToggleGroup pages = find(R.id.modeGroup);
        // Tapping one pixel in from the group's right edge selects its last page, which makes the
        // glide buttons visible.
        tapAt(pages, pages.getWidth() - 1, 1);
        assertEquals(View.VISIBLE, all.getVisibility());
        tap(all);
        assertEquals(1f, sampler.getParameter(17), 0);
        // The second button overwrites the first one's value and unchecks it, so at most one glide
        // button is checked at a time.
        tap(legato);
        assertEquals(2f, sampler.getParameter(17), 0);
        assertFalse(all.isChecked());
    }
}
