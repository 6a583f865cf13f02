/*
 * Checks that ProjectFile writes a project and reads it back into the SoundEngine singleton. In
 * each test, setUp points StoragePaths at a fresh temporary folder, fills the UiResources name
 * arrays and then initialises the engine with Robolectric's assets. The round-trip test sets
 * values that differ from the defaults, saves, calls resetEngine and loads again, so any field the
 * file drops fails an assertion. Other tests load handwritten JSON in the version 2 layout and
 * broken files, and check that removing a drum channel renumbers note rows. SoundPackManagerTest
 * also calls the static useTempDirs.
 */
package app.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solderia.coolbeat.UiResources;
import com.solderia.coolbeat.engine.Audio;
import com.solderia.coolbeat.engine.Automation;
import com.solderia.coolbeat.engine.Drum;
import com.solderia.coolbeat.engine.DrumChannel;
import com.solderia.coolbeat.engine.Note;
import com.solderia.coolbeat.engine.Sampler;
import com.solderia.coolbeat.engine.Section;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.engine.SoundFontPlayer;
import com.solderia.coolbeat.engine.Track;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProjectFileTest {
    /**
     * JUnit creates a new TemporaryFolder for each test and deletes it afterwards, so files
     * written by one test are gone in the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private SoundEngine engine;

    /** Points StoragePaths at a temp folder and starts an empty engine, as MainActivity does. */
    static void useTempDirs(File root) {
        // r ends in a slash, and every folder path built from it also ends in one, so later code
        // such as writeProject can append a file name directly.
        String r = root.getAbsolutePath() + "/";
        StoragePaths.storageRoot = root.getAbsolutePath();
        // cacheDir is assigned before tempAudioDataPath and audioDataDir because both are built
        // from its value.
        StoragePaths.cacheDir = r + "缓存/";
        StoragePaths.tempAudioDataPath = StoragePaths.cacheDir + "tempAudioData";
        StoragePaths.projectDir = r + "我的工程/";
        StoragePaths.clipDir = r + "我的音频片段/";
        StoragePaths.audioDataDir = StoragePaths.cacheDir + "AudioData/";
        StoragePaths.midiDir = r + "midi文件/";
        StoragePaths.soundPackDir = r + "音色库/";
        StoragePaths.soundFontDir = r + "SoundFont/";
        StoragePaths.nameListPath = r + ".sdpklst";
        // Only these five folders are created; cacheDir comes into being as the parent of
        // audioDataDir, and soundFontDir is left uncreated.
        for (String d : new String[]{StoragePaths.audioDataDir, StoragePaths.projectDir, StoragePaths.clipDir,
                StoragePaths.midiDir, StoragePaths.soundPackDir})
            new File(d).mkdirs();
    }

    /**
     * Runs before every test in this order: paths first, then the UI name arrays, then engine
     * init.
     */
    @Before
    public void setUp() {
        useTempDirs(tmp.getRoot());
        // Four names, one for each track type the tests create through addTrack indices 0 to 3.
        UiResources.TRACK_TYPE_NAMES = new String[]{"采样器", "鼓", "音频", "SoundFont"};
        UiResources.AUTOMATION_NAMES = new String[]{"音量", "声像", "a", "b", "c", "d", "e", "f", "g", "h", "i"};
        // getInstance hands back the shared engine, so tempo, selection and tracks set in one test
        // live on the same object that the next call sees.
        engine = SoundEngine.getInstance();
        engine.init(RuntimeEnvironment.getApplication().getAssets());
    }

    /**
     * Writes the text as UTF-8 to projectDir/name.mlp, the same file that loadProject(name) opens,
     * so tests can load project text they wrote by hand.
     */
    private void writeProject(String name, String json) throws Exception {
        Files.write(new File(StoragePaths.projectDir + name + ".mlp").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Velocity is compared with a delta of zero, so the float must come back exactly as it was
     * saved.
     */
    private static void assertNote(Note n, int start, int length, int row, float velocity) {
        assertEquals(start, n.start);
        assertEquals(length, n.getLength());
        assertEquals(row, n.row);
        assertEquals(velocity, n.velocity, 0f);
    }

    @Test
    public void savedProjectLoadsBackIntoAFreshEngine() {
        SoundEngine.tempo = 96;
        SoundEngine.timeSignatureIndex = 1;
        // Recomputes the tick counts for the new time signature; after loading, index 1 must give
        // barTicks 1440.
        SoundEngine.updateEngineTicks();
        SoundEngine.setMasterVolume(0.8f);
        SoundEngine.setMasterPan(0.3f);
        // Master automation lane 0: one section starting at tick 0 and 1440 ticks long, with
        // points at ticks 0 and 960.
        Section master = engine.automations[0].createSection(0, 1440, false);
        master.insertNote(0, 0, 0.2f);
        master.insertNote(1, 960, 0.9f);

        Sampler s = (Sampler) engine.addTrack(0);
        s.name = "钢琴";
        s.loadSampleFile("Pack", "piano");
        s.setParameter(3, 0.25f);
        s.setVolumeLevel(0.7f);
        s.setPanValue(0.2f);
        s.setMuted(1);
        s.showingAutomation = true;
        s.automationIndex = 2;
        // Each call takes a parameter index, a value and a third argument, and getFxParamValue
        // reads back with the same pair, so all three pairs must survive separately.
        s.setFxParamValue(2, 0.4f, 0);
        s.setFxParamValue(14, 0.6f, 2);
        s.setFxParamValue(35, 0.3f, 0);
        // Only effect 3 is enabled; after loading, effect 4 is checked to be off, so the flags are
        // not all set at once.
        s.setFxEnabled(3, true);
        Section sec = s.createSection(1440, 2880, false);
        sec.fadeIn = 10;
        sec.fadeOut = 20;
        sec.name = "A段";
        sec.pushChanges();
        // Arguments are start, length, row and velocity, in the order that assertNote checks them.
        sec.createNote(0, 240, 36, 0.5f);
        sec.createNote(480, 120, 40, 1f);
        // Only lane 1 is switched on; after loading, lane 0 must still be off.
        s.automations[1].setEnabled(true);
        s.automations[1].createSection(0, 1440, false).insertNote(0, 100, 0.75f);

        Drum d = (Drum) engine.addTrack(1);
        // The first channel gets no file, and after loading its fileName must be null.
        d.addChannel();
        DrumChannel kick = d.addChannel();
        kick.loadFile("Pack", "kick");
        kick.setChannelVolume(0.6f);
        kick.setChannelPan(0.4f);
        kick.slot = 4;
        d.createSection(0, 1440, false).createNote(0, 120, 1, 0.8f);
        d.soloed = true;
        // The sidechain points at another track; after loading, assertSame requires the sampler to
        // reference the newly loaded Drum object itself, not a copy.
        s.assignSidechain(d);

        Audio a = (Audio) engine.addTrack(2);
        a.sourceTempo = 128;
        a.loadFile("Pack", "loop");
        SoundFontPlayer sf = (SoundFontPlayer) engine.addTrack(3);
        // The .sf2 file is never written; only the stored path and the bend range are checked.
        sf.loadSoundFont(StoragePaths.soundFontDir + "gm.sf2");
        sf.setBendRange(12);

        assertTrue(ProjectFile.saveProject("我的歌"));
        assertTrue(new File(StoragePaths.projectDir + "我的歌.mlp").isFile());

        // Before loading, the track list must be empty and tempo back at 120, so the values
        // checked afterwards can only have come from the file.
        engine.resetEngine();
        assertEquals(0, engine.tracks.size());
        assertEquals(120, SoundEngine.tempo);
        assertTrue(ProjectFile.loadProject("我的歌"));

        assertEquals(96, SoundEngine.tempo);
        assertEquals(1, SoundEngine.timeSignatureIndex);
        assertEquals(1440, SoundEngine.barTicks);
        assertEquals(0.8f, SoundEngine.getMasterVolume(), 0f);
        assertEquals(0.3f, SoundEngine.getMasterPan(), 0f);
        Section m = engine.automations[0].sections.get(0);
        assertEquals(1440, m.getLength());
        assertEquals(960, m.notes.get(1).start);
        assertEquals(0.9f, m.notes.get(1).velocity, 0f);

        assertEquals(4, engine.tracks.size());
        Sampler s2 = (Sampler) engine.tracks.get(0);
        Drum d2 = (Drum) engine.tracks.get(1);
        assertEquals("钢琴", s2.name);
        assertEquals("piano", s2.fileName);
        assertEquals("Pack", s2.folder);
        assertTrue(s2.loaded);
        assertEquals(0.25f, s2.getParameter(3), 0f);
        assertEquals(0.7f, s2.getVolumeLevel(), 0f);
        assertEquals(0.2f, s2.getPanValue(), 0f);
        assertEquals(1, s2.muted);
        assertFalse(s2.soloed);
        assertTrue(s2.showingAutomation);
        assertEquals(2, s2.automationIndex);
        assertSame(d2, s2.sidechainTrack);
        assertEquals(0.4f, s2.getFxParamValue(2, 0), 0f);
        assertEquals(0.6f, s2.getFxParamValue(14, 2), 0f);
        assertEquals(0.3f, s2.getFxParamValue(35, 0), 0f);
        assertTrue(s2.isFxEnabled(3));
        assertFalse(s2.isFxEnabled(4));
        Section sec2 = s2.sections.get(0);
        assertEquals(1440, sec2.start);
        assertEquals(2880, sec2.getLength());
        assertEquals(10, sec2.fadeIn);
        assertEquals(20, sec2.fadeOut);
        assertEquals("A段", sec2.name);
        assertEquals(2, sec2.notes.size());
        assertNote(sec2.notes.get(0), 0, 240, 36, 0.5f);
        assertNote(sec2.notes.get(1), 480, 120, 40, 1f);
        Automation lane = s2.automations[1];
        assertTrue(lane.enabled);
        assertFalse(s2.automations[0].enabled);
        assertEquals(100, lane.sections.get(0).notes.get(0).start);
        assertEquals(0.75f, lane.sections.get(0).notes.get(0).velocity, 0f);

        assertTrue(d2.soloed);
        assertEquals(2, d2.channels.size());
        assertNull(d2.channels.get(0).fileName);
        DrumChannel kick2 = d2.channels.get(1);
        assertEquals("kick", kick2.fileName);
        assertEquals("Pack", kick2.folder);
        assertEquals(0.6f, kick2.getChannelVolume(), 0f);
        assertEquals(4, kick2.slot);
        assertEquals(0.4f, kick2.getChannelPan(), 0f);
        assertNote(d2.sections.get(0).notes.get(0), 0, 120, 1, 0.8f);
        assertNull(d2.sidechainTrack);

        Audio a2 = (Audio) engine.tracks.get(2);
        assertEquals("loop", a2.fileName);
        assertEquals(128, a2.sourceTempo);
        SoundFontPlayer sf2 = (SoundFontPlayer) engine.tracks.get(3);
        assertEquals(StoragePaths.soundFontDir + "gm.sf2", sf2.soundFontPath);
        assertEquals(12, sf2.getBendRange());
    }

    /**
     * A version 2 file uses slots, and loading converts them to ticks at 30 ticks per slot:
     * startSlot 4 becomes tick 120 and lengthSlot 8 becomes 240 ticks. Note 60 ends up on row 36,
     * category 2 becomes channel slot 2, and an external file lands in the "用户素材" folder.
     */
    @Test
    public void versionTwoProjectLoads() throws Exception {
        writeProject("旧工程", "{\"version\":2,\"tempo\":100,\"tracks\":["
                + "{\"type\":2,\"loaded\":true,\"isExternal\":false,\"soundPackName\":\"Pack\",\"fileName\":\"bell\","
                + "\"notes\":[{\"startSlot\":4,\"lengthSlot\":8,\"note\":60,\"volume\":0.5}],"
                + "\"volume\":0.7,\"pan\":0.4,\"label\":\"铃\"},"
                + "{\"type\":1,\"loaded\":true,\"channels\":[{\"loaded\":false,\"volume\":1,\"beats\":[]},"
                + "{\"loaded\":true,\"isExternal\":true,\"fileName\":\"kick\",\"category\":2,\"volume\":0.9,"
                + "\"beats\":[{\"positionSlot\":8,\"volume\":1.0},{\"positionSlot\":70,\"volume\":0.5}]}],"
                + "\"volume\":0.5,\"pan\":0.5},"
                + "{\"type\":3,\"loaded\":true,\"isExternal\":true,\"fileName\":\"loop\",\"tempo\":90,\"volume\":0.5,\"pan\":0.5}]}");
        // 0.6 s of raw audio: one beat at 100 BPM.
        Files.write(new File(StoragePaths.audioDataDir + "loop").toPath(), new byte[26460 * 4]);

        // Sections of the old tracks come back one bar long, 1920 ticks, unless a note lies past
        // the bar.
        assertTrue(ProjectFile.loadProject("旧工程"));

        assertEquals(100, SoundEngine.tempo);
        assertEquals(3, engine.tracks.size());
        Sampler s = (Sampler) engine.tracks.get(0);
        assertEquals("铃", s.name);
        assertEquals("bell", s.fileName);
        assertEquals("Pack", s.folder);
        assertTrue(s.loaded);
        assertEquals(0.7f, s.getVolumeLevel(), 0f);
        assertEquals(0.4f, s.getPanValue(), 0f);
        Section sec = s.sections.get(0);
        assertEquals(0, sec.start);
        assertEquals(1920, sec.getLength());
        assertNote(sec.notes.get(0), 120, 240, 36, 0.5f);

        Drum d = (Drum) engine.tracks.get(1);
        assertEquals(2, d.channels.size());
        DrumChannel kick = d.channels.get(1);
        assertEquals("kick", kick.fileName);
        assertEquals("用户素材", kick.folder);
        assertEquals(2, kick.slot);
        assertEquals(0.9f, kick.getChannelVolume(), 0f);
        Section beats = d.sections.get(0);
        // positionSlot 8 times 30 gives tick 240; the second beat, positionSlot 70, gives tick
        // 2100, which is past 1920, so the section grows to two bars, 3840 ticks.
        assertNote(beats.notes.get(0), 240, 120, 1, 1f);
        // A beat in the second bar makes the section two bars long.
        assertEquals(3840, beats.getLength());

        Audio a = (Audio) engine.tracks.get(2);
        assertEquals(90, a.sourceTempo);
        assertEquals("loop", a.fileName);
        assertEquals(1920, a.sections.get(0).getLength());
        // The engine measures the clip at the project's tempo, not the default 120 BPM.
        assertTrue(a.loaded);
        // 26460 frames of 4 bytes at 44100 Hz last 0.6 s, which at 100 BPM is one beat of 480
        // ticks; measured at 120 BPM the same data would give 576.
        assertEquals(480, a.getLength());
    }

    @Test
    public void missingOrBrokenProjectFailsWithoutCrash() throws Exception {
        // Four ways to fail: a project that does not exist, truncated JSON, valid JSON with no
        // tracks, and a save into a missing folder. Each returns false and throws nothing.
        assertFalse(ProjectFile.loadProject("不存在"));
        writeProject("坏", "{\"version\":4,\"tem");
        assertFalse(ProjectFile.loadProject("坏"));
        writeProject("缺键", "{\"version\":4,\"tempo\":100}");
        assertFalse(ProjectFile.loadProject("缺键"));
        // The save folder is gone: the write fails and reports it.
        StoragePaths.projectDir = tmp.getRoot() + "/无/";
        // projectDir is left pointing at the missing folder; the next test's setUp sets it again.
        assertFalse(ProjectFile.saveProject("x"));
    }

    /**
     * Three channels, each with one note on its own row in two sections. With the middle channel
     * selected, removeChannel must drop the row 1 notes and move row 2 down to row 1 in both
     * sections, not only in the selected one.
     */
    @Test
    public void removingADrumChannelRenumbersEverySection() {
        Drum d = (Drum) engine.addTrack(1);
        d.addChannel();
        DrumChannel snare = d.addChannel();
        d.addChannel();
        Section first = d.createSection(0, 1920, false);
        Section second = d.createSection(1920, 1920, false);
        for (Section sec : new Section[]{first, second})
            for (int row = 0; row < 3; row++)
                sec.createNote(row * 120, 120, row, 1f);
        // Only the first section is selected, so the assertions on the second one show that the
        // renumbering reaches every section.
        SoundEngine.selectedSection = first;
        SoundEngine.selectedDrumChannel = snare;

        // removeChannel takes no argument; the assertions show that it removes
        // SoundEngine.selectedDrumChannel, the channel at index 1.
        d.removeChannel();

        assertEquals(2, d.channels.size());
        for (Section sec : new Section[]{first, second}) {
            assertEquals(2, sec.notes.size());
            assertNote(sec.notes.get(0), 0, 120, 0, 1f);
            assertNote(sec.notes.get(1), 240, 120, 1, 1f);
        }
    }
}
