/*
 * Exercises the shared option list in each mode it serves, checking row counts, labels and what
 * its listener receives. open builds a dialog wired to the picked list, and pick asserts the row
 * count before clicking. Each step therefore checks both the list's size and, through the final
 * assertion, the reported value in call order.
 */
package app.dialog;

import static app.dialog.DialogTouch.caller;
import static app.dialog.DialogTouch.find;
import static app.dialog.DialogTouch.latestShowing;
import static app.dialog.DialogTouch.startEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.midi.InstrumentNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OptionDialogTest {
    /**
     * Every listener callback appends here, as "mode:index" or "midi program", so one assertion
     * can check all reports.
     */
    private final List<String> picked = new ArrayList<>();
    private OptionDialog dialog;

    private OptionDialog open(Activity activity) {
        dialog = new OptionDialog(activity);
        dialog.setListener(new OptionDialog.OptionListener() {
            public void onModeItemSelected(int mode, int index) { picked.add(mode + ":" + index); }
            public void onMidiItemSelected(InstrumentNames names, int index) { picked.add("midi " + names.tracks.get(index).program); }
        });
        return dialog;
    }

    /**
     * Fails before clicking if the list does not hold exactly rows entries.
     */
    private void pick(int row, int rows) {
        ListView list = find(R.id.optionList);
        assertEquals(rows, list.getAdapter().getCount());
        shadowOf(list).performItemClick(row);
    }

    @Test
    public void listsEachModeAndReportsTheRowsValue() {
        Activity activity = caller();
        startEngine(activity);
        // The row whose lane selector was tapped (TrackList sets it).
        SoundEngine.soloTrack = SoundEngine.getInstance().addTrack(0);
        open(activity);

        dialog.showModes(OptionDialog.MODE_DRUM_CHANNEL);
        // Row labels come from the drum_channel_option string array, index for index.
        assertEquals(activity.getResources().getStringArray(R.array.drum_channel_option)[2], dialog.getLabel(2));
        pick(2, 4);
        // A drum channel pick closes the dialog after reporting.
        assertFalse(latestShowing());
        // A Sampler's lanes: the nine shared ones and its own tenth.
        dialog.showModes(OptionDialog.MODE_AUTOMATION_TARGET);
        // With the Sampler set as soloTrack, the list has ten rows, and row 9 is reported with
        // index 9 unchanged.
        pick(9, 10);
        // Quantize levels report from 1.
        dialog.showModes(OptionDialog.MODE_QUANTIZE);
        pick(0, activity.getResources().getStringArray(R.array.quantize_level).length);
        dialog.showModes(OptionDialog.MODE_TRACK);
        // With the single Sampler track added above, the track list has one row.
        pick(0, 1);
        // SoundFont presets keep the list open for auditioning.
        dialog.showStrings(OptionDialog.MODE_KEEP_OPEN, new ArrayList<>(List.of("Piano", "Strings")));
        pick(1, 2);
        assertTrue(latestShowing());
        // The keep-open pick is still reported even though the dialog stays showing.
        assertEquals(List.of("1:2", "2:9", "6:1", "5:0", "7:1"), picked);
    }

    @Test
    public void midiListMustBeAnsweredAndReportsTheTrack() {
        // The MIDI list is built from an InstrumentNames with two tracks, the second given program
        // 40.
        Activity activity = caller();
        InstrumentNames names = new InstrumentNames();
        names.addNotes(new ArrayList<>());
        names.addNotes(new ArrayList<>());
        names.tracks.get(1).program = 40;
        open(activity).showMidi(names);
        // The dialog cannot be cancelled, so the user has to choose a track.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        // Each row's label is INSTRUMENT_NAMES indexed by that track's program.
        assertEquals(InstrumentNames.INSTRUMENT_NAMES[40], dialog.getLabel(1));
        pick(1, 2);
        // The listener gets the names object and the row index; the test's listener maps them back
        // to the track's program, here 40.
        assertEquals(List.of("midi 40"), picked);
    }
}
