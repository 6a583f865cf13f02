package com.solderia.coolbeat;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.InputProcessor;
import com.solderia.coolbeat.engine.Audio;
import com.solderia.coolbeat.engine.Automation;
import com.solderia.coolbeat.engine.Drum;
import com.solderia.coolbeat.engine.Note;
import com.solderia.coolbeat.engine.Section;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.engine.Track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import files.ProjectEvents;
import files.TextStyle;
import graphics.ArgbColor;
import graphics.TextImage;

/**
 * The editor canvas (a libGDX listener) and the static sizes and flags the screen and the side
 * views share. A ruler rulerHeight tall runs along the top. The rows below it scroll with
 * scrollOffset (set by the side scrollers) plus scrollY, and time scrolls with scrollX. Overview
 * rows are those of TrackList: trackHeight per track, followed by its current automation lane
 * while its automation row shows; while the master row shows, the bottom trackHeight band is the
 * chosen master lane. Piano rows are those of SideKeyboardView (note 83 at the top),
 * drum rows those of DrumChannelList (one sideButtonHeight per channel), and automation values
 * follow SideRulerView's scale. In the editors ticks count from the section start.
 */
public class LayoutConstants implements ApplicationListener, InputProcessor {
    public static int trackHeight;
    public static int rulerHeight;
    public static int sideKeyHeight;
    public static int sideButtonHeight;
    public static int lineThin;
    public static int lineNormal;
    public static int lineBold;
    public static boolean tripletEnabled;
    public static boolean boxSelectEnabled;
    public static boolean multiSelectEnabled;
    public static boolean cloneNoteEnabled;
    public static boolean cloneSectionEnabled;
    public static boolean snapGridEnabled;
    public static int scrollOffset;
    public static float scrollX;
    public static float scrollY;
    // Side keyboard row, row gap and ruler segment in pixels, shared by the side views and the
    // canvas rows.
    public static final int KEY_HEIGHT = 48;
    public static final int KEY_GAP = 2;
    public static final int SEGMENT_HEIGHT = 48;

    // View modes set by command 8.
    private static final int MODE_OFF = 0;
    private static final int MODE_OVERVIEW = 1;
    private static final int MODE_PIANO = 2;
    private static final int MODE_DRUM = 3;
    private static final int MODE_AUTOMATION = 4;
    private static final int MODE_AUDIO = 5;
    private static final int DRAG_NONE = 0;
    private static final int DRAG_SCROLL = 1;
    private static final int DRAG_LOOP = 2;
    private static final int DRAG_SECTION = 3;
    private static final int DRAG_NOTES = 4;
    private static final int DRAG_BOX = 5;
    private static final int DRAG_TRIM_IN = 6;
    private static final int DRAG_TRIM_OUT = 7;
    private static final int TOUCH_SLOP = 12;
    private static final float NOTE_VELOCITY = 0.8f;

    private EngineListener engineListener;
    private ProjectEvents.ProjectListener projectListener;
    // addName is also called from worker threads; the names are drawn on the next frame.
    private final ConcurrentLinkedQueue<String> pendingNames = new ConcurrentLinkedQueue<>();
    private final HashMap<String, TextImage> nameImages = new HashMap<>();
    private TextStyle nameStyle;
    private int mode = MODE_OFF;
    private int height;
    private int beatTicks = SoundEngine.TICKS_PER_BEAT;
    private int barTicks = SoundEngine.TICKS_PER_BEAT * 4;
    private int downX, downY, dragKind;
    private float downScrollX;
    private int[] origStart, origRow;
    private float[] origValue;
    // Key-downs of the recording still waiting for their key-up, by row.
    private final HashMap<Integer, Note> heldNotes = new HashMap<>();

    public void setEngineListener(EngineListener listener) {
        engineListener = listener;
    }

    public void setProjectListener(ProjectEvents.ProjectListener listener) {
        projectListener = listener;
    }

    public void addName(String name) {
        pendingNames.add(name);
    }

    public void setLoop(boolean enabled) {
        SoundEngine.setLoopEnabled(enabled);
    }

    public void setScrollX(float x) {
        scrollX = x;
    }

    public void setScrollY(float y) {
        scrollY = y;
    }

    public void refreshTimeSignature() {
        barTicks = SoundEngine.barTicks;
        beatTicks = barTicks / SoundEngine.getBeatsPerBar();
    }

    /**
     * 0 deletes the selected track, 1 the selected drum channel, 2 the selected section and 3 the
     * selected notes. 4 and 5 begin and end a MIDI import, 5 putting copiedNotes into the selected
     * section as the new selection. 6 refreshes the panel: in the overview a track picked in the
     * list replaces the selected section. 7 clears the project, 8 sets the view mode. Every code
     * is answered with onTransportCommand.
     */
    public void sendCommand(int code, int value) {
        SoundEngine engine = SoundEngine.getInstance();
        Section section = SoundEngine.selectedSection;
        if (code == 0) {
            engine.removeSelectedTrack();
        } else if (code == 1) {
            ((Drum) section.track).removeChannel();
            SoundEngine.selectedDrumChannel = null;
        } else if (code == 2) {
            if (section.track != null)
                section.track.removeSection(section);
            else
                section.automation.removeSection(section);
            SoundEngine.selectedSection = null;
            engine.selectedNotes.clear();
        } else if (code == 3) {
            for (Note note : engine.selectedNotes)
                note.section.removeNote(note);
            engine.selectedNotes.clear();
            engineListener.onSectionChanged();
        } else if (code == 4) {
            engine.selectedNotes.clear();
        } else if (code == 5) {
            for (Note note : engine.copiedNotes)
                engine.selectedNotes.add(section.createNote(note.start, note.getLength(), note.row, note.velocity));
            engineListener.onSectionChanged();
        } else if (code == 6) {
            if (mode == MODE_OVERVIEW)
                SoundEngine.selectedSection = null;
        } else if (code == 7) {
            engine.resetEngine();
            heldNotes.clear();
        } else if (code == 8) {
            // Each view starts unscrolled.
            mode = value;
            scrollX = scrollY = 0;
            refreshTimeSignature();
        }
        engineListener.onTransportCommand(code);
    }

    @Override
    public void create() {
        nameStyle = new TextStyle();
        nameStyle.textSize = trackHeight / 4;
        nameStyle.color = new ArgbColor(1, 1, 1, 1);
    }

    @Override
    public void resize(int width, int height) {
        // Rows and ticks are placed from the top left corner; only the master lane keeps to the bottom.
        this.height = height;
    }

    /**
     * Each frame turns new names into images and, while recording, the played notes into notes
     * of the recorded section. Nothing is drawn.
     */
    @Override
    public void render() {
        if (mode == MODE_OFF)
            return;
        String name;
        while ((name = pendingNames.poll()) != null)
            if (!nameImages.containsKey(name))
                nameImages.put(name, projectListener.renderTextImage(name, nameStyle));
        if (SoundEngine.copiedSection != null)
            recordNotes(SoundEngine.copiedSection);
        else
            heldNotes.clear();
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
        nameImages.clear();
    }

    /**
     * Key-downs (draggedNotes) start at the playhead and key-ups (tempNotes) end them; the
     * section grows with the playhead.
     */
    private void recordNotes(Section section) {
        SoundEngine engine = SoundEngine.getInstance();
        int tick = SoundEngine.getPlayhead() - section.start;
        for (Note down : engine.draggedNotes) {
            down.start = tick;
            heldNotes.put(down.row, down);
        }
        engine.draggedNotes.clear();
        for (Note up : engine.tempNotes) {
            Note down = heldNotes.remove(up.row);
            if (down != null)
                section.createNote(down.start, Math.max(tick - down.start, 1), down.row, down.velocity);
        }
        engine.tempNotes.clear();
        if (section.start + tick > section.end) {
            section.end = section.start + tick;
            section.pushChanges();
        }
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        if (pointer != 0 || mode == MODE_OFF)
            return false;
        downX = x;
        downY = y;
        dragKind = DRAG_NONE;
        return true;
    }

    @Override
    public boolean touchDragged(int x, int y, int pointer) {
        if (pointer != 0 || mode == MODE_OFF)
            return false;
        if (dragKind == DRAG_NONE) {
            // Moves within the slop still count as a tap.
            if (Math.abs(x - downX) < TOUCH_SLOP && Math.abs(y - downY) < TOUCH_SLOP)
                return true;
            dragKind = startDrag();
        }
        drag(x, y);
        return true;
    }

    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {
        if (pointer != 0 || mode == MODE_OFF)
            return false;
        if (dragKind == DRAG_NONE)
            tap(x, y);
        else if (dragKind == DRAG_BOX)
            boxSelect(x, y);
        return true;
    }

    private void tap(int x, int y) {
        if (y < rulerHeight) {
            // 设置播放条
            SoundEngine.playheadTick = snap(tickAt(x));
            SoundEngine.setPlayhead(SoundEngine.playheadTick);
        } else if (mode == MODE_OVERVIEW) {
            Object row = rowAt(y);
            if (row == null)
                return;
            Section section = sectionAt(row, x);
            if (section == SoundEngine.selectedSection && section != null) {
                // A second tap opens the editor.
                engineListener.onSelectionChanged();
                return;
            }
            if (section == null) {
                int start = snap(tickAt(x));
                if (row instanceof Track)
                    section = ((Track) row).createSection(start, barTicks, false);
                else
                    section = ((Automation) row).createSection(start, barTicks, false);
            }
            selectSection(section);
        } else if (mode != MODE_AUDIO) {
            Note note = noteAt(x, y);
            if (note != null)
                selectNote(note);
            else
                addNote(x, y);
        }
    }

    private int startDrag() {
        downScrollX = scrollX;
        if (downY < rulerHeight)
            return DRAG_LOOP;
        Section section = SoundEngine.selectedSection;
        if (mode == MODE_OVERVIEW) {
            Object row = rowAt(downY);
            if (section == null || row == null || sectionAt(row, downX) != section)
                return DRAG_SCROLL;
            // The copy is made in place and dragged, leaving the original behind.
            if (cloneSectionEnabled) {
                if (section.track != null)
                    section = section.track.createSection(section.start, section.getLength(), true);
                else
                    section = section.automation.createSection(section.start, section.getLength(), true);
                selectSection(section);
            }
            origStart = new int[]{section.start};
            return DRAG_SECTION;
        }
        if (mode == MODE_AUDIO) {
            int length = ((Audio) section.track).getLength();
            if (Math.abs(downX - xOf(section.fadeIn)) < TOUCH_SLOP * 2)
                return DRAG_TRIM_IN;
            if (Math.abs(downX - xOf(length - section.fadeOut)) < TOUCH_SLOP * 2)
                return DRAG_TRIM_OUT;
            return DRAG_SCROLL;
        }
        if (boxSelectEnabled)
            return DRAG_BOX;
        Note note = noteAt(downX, downY);
        if (note == null)
            return DRAG_SCROLL;
        ArrayList<Note> selected = SoundEngine.getInstance().selectedNotes;
        if (!selected.contains(note))
            selectNote(note);
        if (cloneNoteEnabled && mode != MODE_AUTOMATION) {
            ArrayList<Note> copies = new ArrayList<>();
            for (Note n : selected)
                copies.add(n.section.createNote(n.start, n.getLength(), n.row, n.velocity));
            selected.clear();
            selected.addAll(copies);
        }
        origStart = new int[selected.size()];
        origRow = new int[selected.size()];
        origValue = new float[selected.size()];
        for (int i = 0; i < selected.size(); i++) {
            origStart[i] = selected.get(i).start;
            origRow[i] = selected.get(i).row;
            origValue[i] = selected.get(i).velocity;
        }
        return DRAG_NOTES;
    }

    private void drag(int x, int y) {
        Section section = SoundEngine.selectedSection;
        int dt = snapDelta(tickAt(x) - tickAt(downX));
        if (dragKind == DRAG_SCROLL) {
            setScrollX(Math.max(0, downScrollX - (x - downX)));
        } else if (dragKind == DRAG_LOOP) {
            int from = snap(tickAt(downX)), to = snap(tickAt(x));
            SoundEngine.setLoopRange(Math.min(from, to), Math.max(from, to));
        } else if (dragKind == DRAG_SECTION) {
            int length = section.getLength();
            section.start = Math.max(0, origStart[0] + dt);
            section.end = section.start + length;
            section.pushChanges();
        } else if (dragKind == DRAG_NOTES) {
            ArrayList<Note> notes = SoundEngine.getInstance().selectedNotes;
            int dy = contentY(y) - contentY(downY);
            for (int i = 0; i < notes.size(); i++) {
                Note note = notes.get(i);
                if (mode == MODE_AUTOMATION) {
                    // Nodes keep their order, so only their value moves.
                    note.velocity = Math.max(0f, Math.min(1f, origValue[i] - (float) dy / (10 * (SEGMENT_HEIGHT + KEY_GAP))));
                } else {
                    int length = note.getLength();
                    int rows = mode == MODE_PIANO ? -Math.round((float) dy / (KEY_HEIGHT + KEY_GAP)) : Math.round((float) dy / sideButtonHeight);
                    note.start = Math.max(0, origStart[i] + dt);
                    note.end = note.start + length;
                    note.row = Math.max(0, Math.min(maxRow(), origRow[i] + rows));
                }
                note.pushChanges();
            }
        } else if (dragKind == DRAG_TRIM_IN || dragKind == DRAG_TRIM_OUT) {
            int length = ((Audio) section.track).getLength();
            int tick = Math.max(0, Math.min(length, tickAt(x)));
            if (dragKind == DRAG_TRIM_IN)
                section.fadeIn = Math.min(tick, length - section.fadeOut);
            else
                section.fadeOut = Math.min(length - tick, length - section.fadeIn);
            section.pushChanges();
        }
    }

    private void boxSelect(int x, int y) {
        int left = Math.min(downX, x), right = Math.max(downX, x);
        int top = Math.min(contentY(downY), contentY(y)), bottom = Math.max(contentY(downY), contentY(y));
        ArrayList<Note> selected = SoundEngine.getInstance().selectedNotes;
        selected.clear();
        for (Note note : SoundEngine.selectedSection.notes)
            if (xOf(note.start) <= right && xOf(note.end) >= left && noteTop(note) <= bottom && noteTop(note) + rowHeight() >= top)
                selected.add(note);
        // The box select button turns itself off after one box.
        boxSelectEnabled = false;
        engineListener.onTrackDataChanged();
        engineListener.onSectionChanged();
    }

    private void selectSection(Section section) {
        SoundEngine.selectedSection = section;
        SoundEngine.selectedTrack = null;
        engineListener.onProjectChanged();
    }

    private void selectNote(Note note) {
        ArrayList<Note> selected = SoundEngine.getInstance().selectedNotes;
        if (!multiSelectEnabled)
            selected.clear();
        if (!selected.contains(note))
            selected.add(note);
        engineListener.onSectionChanged();
    }

    /**
     * A note one grid step long in the piano or drum row under the finger, or an automation node
     * at the value of its height.
     */
    private void addNote(int x, int y) {
        Section section = SoundEngine.selectedSection;
        int tick = snap(tickAt(x)), cy = contentY(y);
        if (mode == MODE_AUTOMATION) {
            int index = 0;
            while (index < section.notes.size() && section.notes.get(index).start <= tick)
                index++;
            section.insertNote(index, tick, Math.max(0f, Math.min(1f, 1f - (float) (cy - SEGMENT_HEIGHT) / (10 * (SEGMENT_HEIGHT + KEY_GAP)))));
            return;
        }
        int row = mode == MODE_PIANO ? 83 - cy / (KEY_HEIGHT + KEY_GAP) : cy / sideButtonHeight;
        if (cy >= 0 && row >= 0 && row <= maxRow())
            section.createNote(tick, gridStep(), row, NOTE_VELOCITY);
    }

    private Note noteAt(int x, int y) {
        int cy = contentY(y);
        // Automation nodes are points, so they are hit within half a segment.
        int pad = mode == MODE_AUTOMATION ? SEGMENT_HEIGHT / 2 : 0;
        for (Note note : SoundEngine.selectedSection.notes)
            if (x >= xOf(note.start) - pad && x < xOf(note.end) + pad && cy >= noteTop(note) - pad && cy < noteTop(note) + rowHeight() + pad)
                return note;
        return null;
    }

    private int noteTop(Note note) {
        if (mode == MODE_PIANO)
            return (83 - note.row) * (KEY_HEIGHT + KEY_GAP);
        if (mode == MODE_DRUM)
            return note.row * sideButtonHeight;
        // SideRulerView: the top tick (maximum) sits one segment down, the bottom one 10 steps below.
        return SEGMENT_HEIGHT + (int) ((1f - note.velocity) * 10 * (SEGMENT_HEIGHT + KEY_GAP));
    }

    private int rowHeight() {
        return mode == MODE_PIANO ? KEY_HEIGHT : mode == MODE_DRUM ? sideButtonHeight : 0;
    }

    private int maxRow() {
        return mode == MODE_PIANO ? 83 : ((Drum) SoundEngine.selectedSection.track).channels.size() - 1;
    }

    private Object rowAt(int y) {
        // With the master row shown, the bottom band is the master lane and the track rows end above it.
        if (MainActivity.showMasterTrack && y >= height - trackHeight)
            return SoundEngine.getInstance().getSelectedAutomation();
        ArrayList<Object> rows = new ArrayList<>();
        for (Track track : SoundEngine.getInstance().tracks) {
            rows.add(track);
            if (track.showingAutomation)
                rows.add(track.getCurrentAutomation());
        }
        int cy = contentY(y);
        return cy >= 0 && cy / trackHeight < rows.size() ? rows.get(cy / trackHeight) : null;
    }

    private Section sectionAt(Object row, int x) {
        int tick = tickAt(x);
        // Where sections overlap, the selected one is taken, else the first.
        Section found = null;
        for (Section section : row instanceof Track ? ((Track) row).sections : ((Automation) row).sections)
            if (tick >= section.start && tick < section.end && (found == null || section == SoundEngine.selectedSection))
                found = section;
        return found;
    }

    private float tickScale() {
        // Pixels per tick: a bar is 192 px wide in the overview and 480 px in the editors.
        return mode == MODE_OVERVIEW ? 0.1f : 0.25f;
    }

    private int tickAt(int x) {
        return (int) ((x + scrollX) / tickScale());
    }

    private int xOf(int tick) {
        return (int) (tick * tickScale() - scrollX);
    }

    private int contentY(int y) {
        return (int) (y - rulerHeight + scrollOffset + scrollY);
    }

    /**
     * A beat in the overview and a sixteenth in the editors, two thirds of that on the triplet grid.
     */
    private int gridStep() {
        int step = mode == MODE_OVERVIEW ? beatTicks : beatTicks / 4;
        return tripletEnabled ? step * 2 / 3 : step;
    }

    private int snap(int tick) {
        return snapGridEnabled ? tick / gridStep() * gridStep() : tick;
    }

    private int snapDelta(int ticks) {
        return snapGridEnabled ? Math.round((float) ticks / gridStep()) * gridStep() : ticks;
    }

    /**
     * Callbacks to the screen. They may come from the render thread.
     */
    public interface EngineListener {
        void onProjectChanged();

        void onSectionChanged();

        void onSelectionChanged();

        void onTrackDataChanged();

        void onTransportCommand(int command);
    }
}
