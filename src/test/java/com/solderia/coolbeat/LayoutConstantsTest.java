/*
 * Drives the editor canvas hosted in a libGDX activity by sending touch events and command calls,
 * then checks the engine's tracks, sections, notes, playhead and loop, plus the listener callbacks
 * it fires. setUp resets the engine and the static layout flags, since they outlive a test, then
 * builds the host and records every listener call as a string in events. Each test picks a view:
 * the overview by itself, or an editor through openEditor, which selects a section, sends command
 * 8 with the mode and clears events so that only the test's own callbacks are counted. Positions
 * follow the sizes in the class comment, so a pixel offset maps to a fixed tick count.
 */
package com.solderia.coolbeat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.solderia.coolbeat.engine.Audio;
import com.solderia.coolbeat.engine.Automation;
import com.solderia.coolbeat.engine.Drum;
import com.solderia.coolbeat.engine.Note;
import com.solderia.coolbeat.engine.Section;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.engine.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import graphics.TextImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The canvas hosted by the libGDX stand-in, touched as a finger would. Sizes: ruler 40 px, track
 * rows 100 px, drum rows 60 px; a tick is 0.1 px in the overview and 0.25 px in the editors.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutConstantsTest {

    /**
     * A bare libGDX activity whose whole content is the canvas view, so dispatched touches and
     * draws reach LayoutConstants directly.
     */
    public static class CanvasHost extends AndroidApplication {
        final LayoutConstants canvas = new LayoutConstants();
        View view;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The view is kept because touch events and draw calls are sent to it, not to the
            // activity.
            view = initializeForView(canvas, new AndroidApplicationConfiguration());
            setContentView(view);
        }
    }

    private final List<String> events = new ArrayList<>();
    private SoundEngine engine;
    private CanvasHost host;

    @Before
    public void setUp() {
        // The canvas draws track and automation names from these arrays; 11 entries are filled so
        // no name lookup finds a null.
        UiResources.TRACK_TYPE_NAMES = new String[]{"采样器", "鼓", "音频", "SoundFont"};
        UiResources.AUTOMATION_NAMES = new String[11];
        Arrays.fill(UiResources.AUTOMATION_NAMES, "自动");
        // The engine is released before getInstance so each test starts from a new engine with no
        // tracks left from another.
        SoundEngine.releaseEngine();
        engine = SoundEngine.getInstance();
        engine.init(RuntimeEnvironment.getApplication().getAssets());
        SoundEngine.createEngine();
        // These static sizes and flags carry over between tests, so each one is reset here to
        // match the pixel sums the tests rely on.
        LayoutConstants.trackHeight = 100;
        LayoutConstants.rulerHeight = 40;
        LayoutConstants.sideButtonHeight = 60;
        LayoutConstants.snapGridEnabled = true;
        LayoutConstants.tripletEnabled = LayoutConstants.boxSelectEnabled = LayoutConstants.multiSelectEnabled = false;
        LayoutConstants.cloneNoteEnabled = LayoutConstants.cloneSectionEnabled = false;
        LayoutConstants.scrollOffset = 0;
        LayoutConstants.scrollX = LayoutConstants.scrollY = 0;
        host = Robolectric.buildActivity(CanvasHost.class).setup().get();
        // Each callback is recorded by name, with the command number appended for transport
        // commands, so a test can assert their order.
        host.canvas.setEngineListener(new LayoutConstants.EngineListener() {
            public void onProjectChanged() { events.add("project"); }
            public void onSectionChanged() { events.add("section"); }
            public void onSelectionChanged() { events.add("selection"); }
            public void onTrackDataChanged() { events.add("trackData"); }
            public void onTransportCommand(int command) { events.add("cmd" + command); }
        });
        // Records each text image the canvas asks for together with its text size, then returns an
        // image built from the text bytes.
        host.canvas.setProjectListener((text, style) -> {
            events.add("image " + text + " " + style.textSize);
            return new TextImage(text.getBytes(), 0, text.length());
        });
    }

    private void touch(int action, float x, float y) {
        // Down and event times are both 0; the canvas only sees the action and the position.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        host.view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    private void openEditor(Section section, int mode) {
        SoundEngine.selectedSection = section;
        // The selected section is set before the command, which opens the editor on it in the
        // given mode.
        host.canvas.sendCommand(8, mode);
        // Clearing events here means the editor's own opening callbacks are left out of each
        // test's assertions.
        events.clear();
    }

    @Test
    public void overviewCreatesSelectsOpensAndMovesSectionsAndRulerSetsPlayheadAndLoop() {
        Track track = engine.addTrack(0);
        track.showingAutomation = true;
        host.canvas.sendCommand(8, 1);
        events.clear();

        // 100 px is 1000 ticks at 0.1 px per tick and the section starts at 960; y 90 lies in the
        // first track row, from 40 to 140.
        tap(100, 90);
        Section section = track.sections.get(0);
        assertEquals(960, section.start);
        assertEquals(1920, section.getLength());
        assertSame(section, SoundEngine.selectedSection);
        assertNull(SoundEngine.selectedTrack);
        tap(150, 90);
        assertEquals(Arrays.asList("project", "selection"), events);

        // A 48 px drag is 480 ticks, which moves the section from 960 to 1440.
        drag(150, 90, 198, 90);
        assertEquals(1440, section.start);
        LayoutConstants.cloneSectionEnabled = true;
        // With cloning on, the same 48 px drag leaves the original at 1440 and creates a selected
        // copy at 1920.
        drag(160, 90, 208, 90);
        assertEquals(2, track.sections.size());
        assertEquals(1440, section.start);
        assertEquals(1920, SoundEngine.selectedSection.start);
        // Where the copy lies over the original, the selected copy is grabbed.
        LayoutConstants.cloneSectionEnabled = false;
        // The original spans 144 to 336 px and the copy 192 to 384, so x 250 hits both.
        drag(250, 90, 298, 90);
        assertEquals(1440, section.start);
        assertEquals(2400, SoundEngine.selectedSection.start);

        // The automation lane of the track showing it is the second row.
        tap(20, 190);
        // y 190 lies in the second row, from 140 to 240, which belongs to the automation lane.
        assertEquals(0, track.getCurrentAutomation().sections.get(0).start);

        // A tap on the ruler (y below 40) at 100 px puts the playhead at 960.
        tap(100, 10);
        assertEquals(960, SoundEngine.playheadTick);
        assertEquals(960, SoundEngine.getPlayhead());
        // The drag runs right to left, from 3000 to 1000 ticks, yet the loop comes out as 960 to
        // 2880, so the start is always the smaller end.
        drag(300, 10, 100, 10);
        assertEquals(960, SoundEngine.loopStart);
        assertEquals(2880, SoundEngine.loopEnd);
    }

    @Test
    public void pianoEditorAddsSelectsMovesClonesAndBoxSelectsNotes() {
        Section section = engine.addTrack(0).createSection(0, 1920, false);
        openEditor(section, 2);

        // At 0.25 px per tick, x 130 is 520 ticks, and the note starts at 480; y 60 gives key 83
        // and y 110, 50 px lower, gives key 82.
        tap(130, 60);
        LayoutConstants.tripletEnabled = true;
        tap(130, 110);
        LayoutConstants.tripletEnabled = false;
        Note first = section.notes.get(0), second = section.notes.get(1);
        // The plain note is 120 ticks long, while the triplet note is 80.
        assertEquals(Arrays.asList(480, 120, 83), Arrays.asList(first.start, first.getLength(), first.row));
        assertEquals(Arrays.asList(480, 80, 82), Arrays.asList(second.start, second.getLength(), second.row));

        tap(130, 60);
        LayoutConstants.multiSelectEnabled = true;
        // With multi-select on, the second tap adds to the selection instead of replacing it, and
        // each tap fires one section callback.
        tap(130, 110);
        LayoutConstants.multiSelectEnabled = false;
        assertEquals(Arrays.asList(first, second), engine.selectedNotes);
        assertEquals(Arrays.asList("section", "section"), events);

        // Both move a sixteenth pair later and a key lower.
        drag(130, 60, 190, 110);
        // 60 px is 240 ticks (480 to 720), and 50 px down is one key lower, so both notes move
        // together.
        assertEquals(Arrays.asList(720, 82, 720, 81), Arrays.asList(first.start, first.row, second.start, second.row));
        LayoutConstants.cloneNoteEnabled = true;
        // Cloning leaves the originals at 720 and selects copies placed 240 ticks later, at 960.
        drag(190, 110, 250, 110);
        assertEquals(4, section.notes.size());
        assertEquals(720, first.start);
        assertEquals(960, engine.selectedNotes.get(0).start);

        events.clear();
        LayoutConstants.boxSelectEnabled = true;
        // The box spans 680 to 800 ticks, which holds the two originals at 720 but not the copies
        // at 960.
        drag(170, 100, 200, 150);
        assertEquals(Arrays.asList(first, second), engine.selectedNotes);
        // Box selection turns itself off after one box.
        assertEquals(false, LayoutConstants.boxSelectEnabled);
        assertEquals(Arrays.asList("trackData", "section"), events);
    }

    @Test
    public void drumEditorUsesChannelRowsAndCommandOneRemovesTheChannel() {
        Drum drum = (Drum) engine.addTrack(1);
        drum.addChannel();
        drum.addChannel();
        Section section = drum.createSection(0, 1920, false);
        openEditor(section, 3);

        tap(10, 40);
        tap(130, 110);
        // Taps 60 px apart, one drum row, land on consecutive channel rows, 0 and 1.
        tap(130, 170);
        assertEquals(2, section.notes.size());
        assertEquals(Arrays.asList(0, 1), Arrays.asList(section.notes.get(0).row, section.notes.get(1).row));

        SoundEngine.selectedDrumChannel = drum.channels.get(0);
        // With channel 0 selected, command 1 removes the channel and its note, and the note from
        // the next channel moves down to row 0.
        host.canvas.sendCommand(1, 0);
        assertEquals(1, drum.channels.size());
        assertEquals(1, section.notes.size());
        assertEquals(0, section.notes.get(0).row);
        assertEquals(Arrays.asList("cmd1"), events);
    }

    @Test
    public void automationEditorAddsNodesAtRulerValuesInOrderAndDragsTheirValue() {
        Automation lane = engine.addTrack(0).getCurrentAutomation();
        Section section = lane.createSection(0, 1920, false);
        openEditor(section, 4);

        // The ruler's top tick is one segment (48 px) below the ruler, ten steps of 50 px above the bottom one.
        tap(120, 88);
        // The taps come out of order in time, yet the notes are stored sorted by start: 60 px
        // gives 240, 120 px gives 480 and 240 px gives 960.
        tap(240, 338);
        tap(60, 588);
        assertEquals(Arrays.asList(240, 480, 960), Arrays.asList(section.notes.get(0).start, section.notes.get(1).start, section.notes.get(2).start));
        // y 88 is the top tick, value 1; y 588, 500 px lower, is 0; y 338 halfway is 0.5.
        assertEquals(Arrays.asList(0f, 1f, 0.5f), Arrays.asList(section.notes.get(0).velocity, section.notes.get(1).velocity, section.notes.get(2).velocity));

        // The drag grabs the node at 960 ticks (x 240) and moves it down 100 px, two 0.1 steps, so
        // 0.5 becomes 0.3.
        drag(242, 340, 242, 440);
        assertEquals(Arrays.asList(section.notes.get(2)), engine.selectedNotes);
        assertEquals(0.3f, section.notes.get(2).velocity, 1e-5);
    }

    @Test
    public void audioEditorDragsOnTheClipEndsSetTheTrims() throws IOException {
        Audio audio = (Audio) engine.addTrack(2);
        // Half a second of 16-bit stereo silence: 480 ticks at 120 BPM.
        File raw = File.createTempFile("clip", "");
        try (FileOutputStream out = new FileOutputStream(raw)) {
            // 22050 frames of 4 bytes each, one 16-bit sample per channel.
            out.write(new byte[22050 * 4]);
        }
        audio.loadPath(raw.getPath());
        assertEquals(480, audio.getLength());
        Section section = audio.createSection(0, 1920, false);
        openEditor(section, 5);

        // Dragging from the clip start 60 px inward sets a 240-tick fade in.
        drag(0, 100, 60, 100);
        // The 480-tick clip ends at 120 px, so dragging back 30 px sets a 120-tick fade out.
        drag(120, 100, 90, 100);
        assertEquals(240, section.fadeIn);
        assertEquals(120, section.fadeOut);
    }

    @Test
    public void renderDrawsAddedNamesAndTurnsPlayedKeysIntoRecordedNotes() {
        host.canvas.sendCommand(8, 1);
        host.canvas.addName("鼓组");
        Track track = engine.addTrack(0);
        // A zero-length section at 960 is set as the copied section, where the draws record the
        // played keys.
        Section take = track.createSection(960, 0, false);
        SoundEngine.copiedSection = take;
        Canvas screen = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

        // The note held while the playhead is at 1200 fixes where the recorded note starts and how
        // loud it is.
        SoundEngine.setPlayhead(1200);
        engine.draggedNotes.add(new Note(0, 0, 60, 0.5f));
        host.view.draw(screen);
        SoundEngine.setPlayhead(1440);
        // The note at 1440 closes it: the start is 1200 minus 960, or 240, and the length is 1440
        // minus 1200, also 240, taking velocity 0.5 from the first note.
        engine.tempNotes.add(new Note(0, 0, 60, 0));
        host.view.draw(screen);

        assertTrue(events.contains("image 鼓组 25"));
        Note note = take.notes.get(0);
        assertEquals(Arrays.asList(240, 240, 60), Arrays.asList(note.start, note.getLength(), note.row));
        assertEquals(0.5f, note.velocity, 0f);
        assertEquals(1440, take.end);
        // The draws also empty both note lists, so a played key is recorded just once.
        assertTrue(engine.draggedNotes.isEmpty() && engine.tempNotes.isEmpty());
    }

    @Test
    public void commandsEditTheEngineThenAnswer() {
        Track first = engine.addTrack(0);
        Track second = engine.addTrack(0);
        Section section = first.createSection(0, 1920, false);
        Note deleted = section.createNote(0, 120, 10, 0.5f);
        Note kept = section.createNote(120, 120, 10, 0.5f);
        openEditor(section, 2);

        engine.selectedNotes.add(deleted);
        // Command 3 deletes the selected notes.
        host.canvas.sendCommand(3, 0);
        assertEquals(Arrays.asList(kept), section.notes);
        engine.copiedNotes.add(new Note(480, 240, 20, 0.7f));
        host.canvas.sendCommand(4, 0);
        // After commands 4 and 5 the copied note is in the section and is the only one selected.
        host.canvas.sendCommand(5, 0);
        Note imported = section.notes.get(1);
        assertEquals(Arrays.asList(480, 240, 20), Arrays.asList(imported.start, imported.getLength(), imported.row));
        assertEquals(Arrays.asList(imported), engine.selectedNotes);

        host.canvas.sendCommand(8, 1);
        // Back in the overview, command 6 clears the section selection, 2 deletes the selected
        // section, 0 deletes the selected track, and 7 removes the remaining tracks.
        host.canvas.sendCommand(6, 0);
        assertNull(SoundEngine.selectedSection);
        SoundEngine.selectedSection = section;
        host.canvas.sendCommand(2, 0);
        assertTrue(first.sections.isEmpty());
        assertNull(SoundEngine.selectedSection);
        SoundEngine.selectedTrack = second;
        host.canvas.sendCommand(0, 0);
        assertEquals(Arrays.asList(first), engine.tracks);
        host.canvas.sendCommand(7, 0);
        assertTrue(engine.tracks.isEmpty());
        // Every command is answered through onTransportCommand, and two of them, 3 and 5, also
        // fire a section callback.
        assertEquals(Arrays.asList("section", "cmd3", "cmd4", "section", "cmd5", "cmd8", "cmd6", "cmd2", "cmd0", "cmd7"), events);
    }
}
