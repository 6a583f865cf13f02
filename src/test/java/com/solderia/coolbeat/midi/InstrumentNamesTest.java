package com.solderia.coolbeat.midi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solderia.coolbeat.engine.Note;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstrumentNamesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private String file(String name, int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (byte) bytes[i];
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), data);
        return f.getPath();
    }

    private static void assertNote(NoteEvent n, int tick, int length, int key, int velocity) {
        assertEquals(tick, n.tick);
        assertEquals(length, n.length);
        assertEquals(key, n.key);
        assertEquals(velocity, n.velocity);
    }

    @Test
    public void readFileGivesTracksProgramsAndNotes() throws Exception {
        String path = file("a.mid",
                'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 2, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 28,
                0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20,      // tempo
                0, 0xC2, 40,                              // program 40 on channel 2
                0, 0x92, 60, 100,
                0, 64, 90,                                // running status
                96, 60, 0,                                // velocity 0 ends key 60
                96, 0x82, 64, 0,
                0, 0xFF, 0x2F, 0,
                'M', 'T', 'r', 'k', 0, 0, 0, 18,
                0, 0xF0, 2, 0x7E, 0xF7,                   // sysex
                0, 0x99, 36, 127,
                0x81, 0x00, 0x89, 36, 64,                 // delta 128
                0, 0xFF, 0x2F, 0);

        InstrumentNames midi = new InstrumentNames();
        midi.readFile(path);

        assertEquals(96, midi.ticksPerBeat);
        assertEquals(1, midi.format);
        assertEquals(2, midi.tracks.size());
        NoteSequence strings = midi.tracks.get(0);
        assertEquals("Violin", strings.getInstrumentName());
        assertEquals(2, strings.notes.size());
        assertNote(strings.notes.get(0), 0, 96, 60, 100);
        assertNote(strings.notes.get(1), 0, 192, 64, 90);
        assertEquals(2, strings.notes.get(1).channel);
        NoteSequence drums = midi.tracks.get(1);
        assertEquals(128, drums.program);
        assertEquals("Percussion", drums.getInstrumentName());
        assertNote(drums.notes.get(0), 0, 128, 36, 127);
    }

    @Test
    public void writtenSectionReadsBackWithTheSameNotes() throws Exception {
        InstrumentNames out = new InstrumentNames();
        out.ticksPerBeat = 480;
        out.format = 1;
        out.setTempo(90);
        ArrayList<Note> notes = new ArrayList<>();
        notes.add(new Note(0, 480, 36, 1f));
        notes.add(new Note(480, 480, 36, 0.5f));   // same key starting where the first ends
        notes.add(new Note(20000, 240, 40, 0.25f));
        out.addNotes(notes);
        notes.clear();
        notes.add(new Note(960, 120, 12, 0.8f));
        out.addNotes(notes);
        String path = new File(tmp.getRoot(), "out.mid").getPath();
        out.writeFile(path);

        InstrumentNames in = new InstrumentNames();
        in.readFile(path);

        assertEquals(480, in.ticksPerBeat);
        assertEquals(1, in.format);
        assertEquals(2, in.tracks.size());
        ArrayList<NoteEvent> first = in.tracks.get(0).notes;
        assertEquals(3, first.size());
        assertNote(first.get(0), 0, 480, 60, 127);
        assertNote(first.get(1), 480, 480, 60, 64);
        assertNote(first.get(2), 20000, 240, 64, 32);
        assertEquals(1, in.tracks.get(1).notes.size());
        assertNote(in.tracks.get(1).notes.get(0), 960, 120, 36, 102);
        // 60000000 / 90 = 666666 = 0x0A2C2A microseconds per beat
        String bytes = new String(Files.readAllBytes(new File(path).toPath()), "ISO-8859-1");
        assertTrue(bytes.contains("\u00FF\u0051\u0003\n\u002C\u002A"));
    }

    @Test
    public void badOrMissingFileThrowsMidiFileException() throws Exception {
        String[] paths = {
                new File(tmp.getRoot(), "none.mid").getPath(),
                file("riff.mid", 'R', 'I', 'F', 'F', 0, 0, 0, 6, 0, 1, 0, 1, 0, 96),
                file("short.mid", 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 1, 0, 96,
                        'M', 'T', 'r', 'k', 0, 0, 0, 40, 0, 0x90, 60),
                file("nostatus.mid", 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                        'M', 'T', 'r', 'k', 0, 0, 0, 3, 0, 60, 100),
        };
        for (String path : paths) {
            try {
                new InstrumentNames().readFile(path);
                fail(path);
            } catch (MidiFileException expected) {
            }
        }
    }
}
