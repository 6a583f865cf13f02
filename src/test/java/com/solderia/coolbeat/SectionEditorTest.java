/*
 * Tests the note editors opened from the demo's first two rows, using EditorBase's touch and tap
 * helpers on the main canvas. openSection selects the section at the start of a row, presses the
 * edit button and returns the section the engine marks as selected. pianoRowY maps a row number to
 * a canvas y that is only correct after scrollToMiddleC, so every test that uses it scrolls first.
 * The demo's piano section holds eight notes, and the note counts below build on that.
 */
package com.solderia.coolbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import app.project.StoragePaths;

import com.solderia.coolbeat.engine.Automation;
import com.solderia.coolbeat.engine.Note;
import com.solderia.coolbeat.engine.Section;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.midi.InstrumentNames;
import com.solderia.coolbeat.midi.NoteEvent;
import com.solderia.coolbeat.widget.VerticalScroller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The note editors of the demo's piano and drum sections. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class SectionEditorTest extends EditorBase {

    /** Selects the section under the start of track row i and opens its editor. */
    private Section openSection(int i) {
        touch(20, rowY(i), 20, rowY(i));
        tap(R.id.editSectionButton);
        return SoundEngine.selectedSection;
    }

    /** Canvas y of a piano row once the side keyboard is scrolled down to row 36. */
    private float pianoRowY(int row) {
        // Row 83 is at the top. Each lower row adds KEY_HEIGHT + KEY_GAP below the ruler; 2300
        // removes the scroll, and 10 moves the point down off the row's top edge.
        return LayoutConstants.rulerHeight + (83 - row) * (LayoutConstants.KEY_HEIGHT + LayoutConstants.KEY_GAP) - 2300 + 10;
    }

    /**
     * Scrolls the side keyboard to y 2300, the offset pianoRowY assumes.
     */
    private void scrollToMiddleC() {
        ((VerticalScroller) view(R.id.sideViewScroller)).scrollTo(0, 2300);
    }

    @Test
    public void sectionEditorsOpenAndClose() {
        startEditor();
        Section piano = openSection(0);
        // Type 0 is the piano section. Its editor shows the side keyboard and quantize button and
        // hides the action bar.
        assertEquals(0, piano.type);
        assertTrue(view(R.id.sideKeyboardView).isShown());
        assertTrue(view(R.id.quantizeButton).isShown());
        assertFalse(view(R.id.actionLayout).isShown());
        tap(R.id.closeButton);
        // Close brings back the track list and hides itself.
        assertTrue(view(R.id.trackList).isShown());
        assertFalse(view(R.id.closeButton).isShown());

        // A second tap on the selected section opens it too.
        touch(20, rowY(1), 20, rowY(1));
        touch(20, rowY(1), 20, rowY(1));
        // The drum editor shows its channel list in place of the side keyboard.
        assertTrue(view(R.id.drumChannelList).isShown());
        assertFalse(view(R.id.sideKeyboardView).isShown());
        tap(R.id.closeButton);
        assertTrue(view(R.id.actionLayout).isShown());
    }

    @Test
    public void theBottomBandIsTheChosenMasterLane() {
        startEditor();
        // Option 1 is chosen and the engine's selected lane is read back; the band half a track
        // height above the canvas bottom belongs to that lane.
        tap(R.id.masterAutoSelector);
        pick(R.id.optionList, 1);
        Automation volume = SoundEngine.getInstance().getSelectedAutomation();
        float band = canvas().getHeight() - LayoutConstants.trackHeight / 2f;
        // The first touch in the band makes a section in the lane and the second opens it. A touch
        // inside its editor then adds one note.
        touch(300, band, 300, band);
        Section section = SoundEngine.selectedSection;
        assertTrue(volume.sections.contains(section));
        touch(300, band, 300, band);
        assertTrue(view(R.id.sideRulerView).isShown());
        touch(100, 200, 100, 200);
        assertEquals(1, section.notes.size());
    }

    @Test
    public void eachViewStartsUnscrolled() {
        startEditor();
        // The piano section is selected, and a drag in the drum row scrolls the overview.
        touch(20, rowY(0), 20, rowY(0));
        // The first touch selects the piano section; the drag from x 300 to x 150 scrolls the
        // overview by 150.
        touch(300, rowY(1), 150, rowY(1));
        assertEquals(150, LayoutConstants.scrollX, 0);
        tap(R.id.editSectionButton);
        scrollToMiddleC();
        tap(R.id.snapGridButton);
        touch(100, pianoRowY(37), 100, pianoRowY(37));
        // With snap off, a touch at x 100 starts the note at tick 400. It is added as the ninth
        // note, after the demo's eight.
        assertEquals(400, SoundEngine.selectedSection.notes.get(8).start);
        tap(R.id.closeButton);
        // Leaving the editor resets scrollX to 0, even though the overview had been scrolled.
        assertEquals(0, LayoutConstants.scrollX, 0);
    }

    @Test
    public void deleteNotesAndQuantize() {
        startEditor();
        Section piano = openSection(0);
        scrollToMiddleC();
        Note first = piano.notes.get(0);
        // x 60 on row 36 hits the first note, which becomes the only selected note.
        touch(60, pianoRowY(36), 60, pianoRowY(36));
        assertEquals(Arrays.asList(first), SoundEngine.getInstance().selectedNotes);
        tap(R.id.deleteNoteButton);
        assertEquals(7, piano.notes.size());
        assertFalse(piano.notes.contains(first));

        // Off the grid, a tap puts a sixteenth at tick 520; quantizing to sixteenths moves it to 480.
        tap(R.id.snapGridButton);
        touch(130, pianoRowY(37), 130, pianoRowY(37));
        Note added = piano.notes.get(7);
        // x 130 gives start 520; a sixteenth is 480 / 4 = 120 ticks, so the end is 640.
        assertEquals(Arrays.asList(520, 640, 37), Arrays.asList(added.start, added.end, added.row));
        tap(R.id.quantizeButton);
        // Quantizing keeps the 120-tick length, so the end moves along to 600.
        pick(R.id.optionList, 0);
        assertEquals(Arrays.asList(480, 600), Arrays.asList(added.start, added.end));
    }

    @Test
    public void importMidiTrackIntoPianoSectionAndExportTheSectionAsMidi() {
        startEditor();
        Section piano = openSection(0);
        tap(R.id.importMidiButton);
        pickNamed(R.id.assetList, "Melody.mid");
        untilToast(R.string.import_success);
        // After the import toast, option 0 picks the file's first track, and the imported notes
        // become the selection.
        pick(R.id.optionList, 0);
        InstrumentNames melody = new InstrumentNames();
        melody.readFile(StoragePaths.midiDir + "Melody.mid");
        List<NoteEvent> events = melody.tracks.get(0).notes;
        List<Note> imported = SoundEngine.getInstance().selectedNotes;
        assertEquals(8 + events.size(), piano.notes.size());
        assertEquals(events.size(), imported.size());
        // Keys are shifted down 24 to get rows, and ticks are rescaled from the file's
        // ticksPerBeat to 480 per beat. For example, at 96 per beat, tick 96 becomes 480.
        assertEquals(events.get(0).key - 24, imported.get(0).row);
        assertEquals(events.get(0).tick * 480 / melody.ticksPerBeat, imported.get(0).start);

        tap(R.id.exportMidiButton);
        // The export writes every note of the section, and row 36 comes back as key 36 + 24.
        type("段落");
        InstrumentNames written = new InstrumentNames();
        written.readFile(StoragePaths.midiDir + "段落.mid");
        List<Integer> keys = new ArrayList<>();
        for (NoteEvent event : written.tracks.get(0).notes)
            keys.add(event.key);
        assertEquals(piano.notes.size(), keys.size());
        assertTrue(keys.contains(36 + 24));
    }
}
