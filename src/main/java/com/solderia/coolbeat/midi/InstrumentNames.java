/*
 * Reads and writes Standard MIDI Files and holds the General MIDI program names. readFile loads
 * the header and each MTrk chunk into a NoteSequence of channel events with absolute ticks,
 * skipping meta and SysEx data. addNotes builds a track from editor notes instead. writeFile
 * serializes ticksPerBeat, format, the tempo from setTempo and every track's notes. ticksPerBeat,
 * format, tracks and the tempo are shared instance state, so tempo and division must be set before
 * writeFile is called.
 */
package com.solderia.coolbeat.midi;

import com.solderia.coolbeat.engine.Note;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A Standard MIDI File: its header values and one NoteSequence per track, read with readFile or
 * built with addNotes and written with writeFile. Also holds the General MIDI program names.
 */
public class InstrumentNames {
    /** General MIDI programs 0..127, then 128 for the percussion channel (NoteSequence). */
    public static String[] INSTRUMENT_NAMES = new String[]{
            "Acoustic Grand Piano", "Bright Acoustic Piano", "Electric Grand Piano", "Honky-tonk Piano",
            "Electric Piano 1", "Electric Piano 2", "Harpsichord", "Clavinet",
            "Celesta", "Glockenspiel", "Music Box", "Vibraphone",
            "Marimba", "Xylophone", "Tubular Bells", "Dulcimer",
            "Drawbar Organ", "Percussive Organ", "Rock Organ", "Church Organ",
            "Reed Organ", "Accordion", "Harmonica", "Tango Accordion",
            "Acoustic Guitar (nylon)", "Acoustic Guitar (steel)", "Electric Guitar (jazz)", "Electric Guitar (clean)",
            "Electric Guitar (muted)", "Overdriven Guitar", "Distortion Guitar", "Guitar Harmonics",
            "Acoustic Bass", "Electric Bass (finger)", "Electric Bass (pick)", "Fretless Bass",
            "Slap Bass 1", "Slap Bass 2", "Synth Bass 1", "Synth Bass 2",
            "Violin", "Viola", "Cello", "Contrabass",
            "Tremolo Strings", "Pizzicato Strings", "Orchestral Harp", "Timpani",
            "String Ensemble 1", "String Ensemble 2", "Synth Strings 1", "Synth Strings 2",
            "Choir Aahs", "Voice Oohs", "Synth Voice", "Orchestra Hit",
            "Trumpet", "Trombone", "Tuba", "Muted Trumpet",
            "French Horn", "Brass Section", "Synth Brass 1", "Synth Brass 2",
            "Soprano Sax", "Alto Sax", "Tenor Sax", "Baritone Sax",
            "Oboe", "English Horn", "Bassoon", "Clarinet",
            "Piccolo", "Flute", "Recorder", "Pan Flute",
            "Blown Bottle", "Shakuhachi", "Whistle", "Ocarina",
            "Lead 1 (square)", "Lead 2 (sawtooth)", "Lead 3 (calliope)", "Lead 4 (chiff)",
            "Lead 5 (charang)", "Lead 6 (voice)", "Lead 7 (fifths)", "Lead 8 (bass + lead)",
            "Pad 1 (new age)", "Pad 2 (warm)", "Pad 3 (polysynth)", "Pad 4 (choir)",
            "Pad 5 (bowed)", "Pad 6 (metallic)", "Pad 7 (halo)", "Pad 8 (sweep)",
            "FX 1 (rain)", "FX 2 (soundtrack)", "FX 3 (crystal)", "FX 4 (atmosphere)",
            "FX 5 (brightness)", "FX 6 (goblins)", "FX 7 (echoes)", "FX 8 (sci-fi)",
            "Sitar", "Banjo", "Shamisen", "Koto",
            "Kalimba", "Bagpipe", "Fiddle", "Shanai",
            "Tinkle Bell", "Agogo", "Steel Drums", "Woodblock",
            "Taiko Drum", "Melodic Tom", "Synth Drum", "Reverse Cymbal",
            "Guitar Fret Noise", "Breath Noise", "Seashore", "Bird Tweet",
            "Telephone Ring", "Helicopter", "Applause", "Gunshot",
            "Percussion",
    };

    /**
     * Division from the header, which readFile accepts only when nonzero and without the SMPTE
     * bit; writeFile writes it unchanged as two bytes.
     */
    public int ticksPerBeat;
    /**
     * Header format word, not checked on read and written back as it stands.
     */
    public int format;
    /**
     * One entry per MTrk chunk read, or one per addNotes call; readFile clears it first.
     */
    public ArrayList<NoteSequence> tracks = new ArrayList<>();
    /** Microseconds per quarter note; 500000 is 120 BPM. */
    private int microsPerBeat = 500000;

    /**
     * Integer division truncates: 120 gives 500000, 90 gives 666666. A bpm of 0 throws
     * ArithmeticException.
     */
    public void setTempo(int bpm) {
        microsPerBeat = 60000000 / bpm;
    }

    /**
     * Adds one track holding a copy of the notes: key = row + 24, velocity 0..1 scaled to 0..127.
     * Tracks take channels in order, skipping channel 9 (percussion).
     */
    public void addNotes(ArrayList<Note> notes) {
        // The sequence is given the number of tracks already present, so each new track gets the
        // next index.
        NoteSequence seq = new NoteSequence(tracks.size());
        // index % 15 gives 0..14, and 9..14 are moved up to 10..15, so channel 9 is never used.
        // Index 9 maps to 10, index 14 to 15, and index 15 wraps to channel 0.
        int channel = seq.index % 15;
        if (channel >= 9)
            channel++;
        // Row 36 becomes key 60. Velocity 0.5 gives 63.5, which Math.round turns into 64.
        for (Note note : notes)
            seq.addNote(new NoteEvent(note.start, note.getLength(), note.row + 24,
                    Math.round(note.velocity * 127), channel));
        tracks.add(seq);
    }

    /** Parses MThd and every MTrk; bad or missing data throws MidiFileException. */
    public void readFile(String path) {
        MidiFileReader reader = new MidiFileReader(path);
        // Any file must begin with an MThd chunk; the error is reported at offset 0.
        if (!reader.readChunkId().equals("MThd"))
            throw new MidiFileException("Not a MIDI file", 0);
        // The header length, format, track count and division are read in the order the format
        // lays them out.
        int headerLength = reader.readInt();
        format = reader.readShort();
        int trackCount = reader.readShort();
        ticksPerBeat = reader.readShort();
        // Division with the top bit set counts SMPTE frames, not ticks per beat.
        if (headerLength < 6 || ticksPerBeat == 0 || (ticksPerBeat & 0x8000) != 0)
            throw new MidiFileException("Unsupported header", 4);
        // A header longer than 6 bytes has its extra bytes skipped, so the next read starts at the
        // first track chunk.
        reader.readBytes(headerLength - 6);
        tracks.clear();

        // Only MTrk chunks count toward trackCount, so chunks of other kinds do not shorten the
        // list.
        while (tracks.size() < trackCount) {
            String id = reader.readChunkId();
            int length = reader.readInt();
            // The declared length is checked against the loaded data before end is computed from
            // it.
            if (length < 0 || reader.position + length > reader.data.length)
                throw new MidiFileException("File is truncated", reader.position);
            int end = reader.position + length;
            // Chunks of other kinds are skipped, as the format asks.
            if (!id.equals("MTrk")) {
                reader.position = end;
                continue;
            }
            // readEvents can stop at End of Track before the chunk ends. Resetting position to end
            // skips any bytes left in the chunk.
            tracks.add(new NoteSequence(readEvents(reader, end), tracks.size()));
            reader.position = end;
        }
    }

    /** Events of one track with absolute ticks; status holds the high nibble, channel the low. */
    private static ArrayList<MidiEvent> readEvents(MidiFileReader reader, int end) {
        ArrayList<MidiEvent> events = new ArrayList<>();
        int tick = 0;
        int running = 0;
        // Each event's delta time is added to the running tick, so events store absolute ticks.
        while (reader.position < end) {
            tick += reader.readVarLength();
            // A byte with the top bit set is a new status byte and is consumed. A data byte means
            // running status, reusing the previous channel status, which must exist.
            int status = reader.peekByte() & 0xFF;
            if (status >= 0x80)
                reader.readByte();
            else if (running == 0)
                throw new MidiFileException("Missing status byte", reader.position);
            else
                status = running;

            // A meta event is a type byte and a length-prefixed body, both skipped. It clears
            // running status, and type 0x2F (End of Track) ends the track.
            if (status == 0xFF) {
                int type = reader.readByte();
                reader.readBytes(reader.readVarLength());
                running = 0;
                if (type == 0x2F)
                    break;
            } else if (status == 0xF0 || status == 0xF7) {
                // SysEx bodies are length-prefixed and skipped; they also clear running status.
                reader.readBytes(reader.readVarLength());
                running = 0;
            } else {
                // Only channel messages can be repeated through running status.
                running = status;
                MidiEvent event = new MidiEvent();
                event.status = (byte) (status & 0xF0);
                event.channel = (byte) (status & 0x0F);
                event.tick = tick;
                int kind = status & 0xF0;
                // Program change (0xC0) and channel pressure (0xD0) carry one data byte. All other
                // kinds read two, stored as key and velocity.
                if (kind == 0xC0)
                    event.program = reader.readByte();
                else if (kind == 0xD0)
                    event.aftertouch = reader.readByte();
                else {
                    event.key = reader.readByte();
                    event.velocity = reader.readByte();
                }
                events.add(event);
            }
        }
        // A last event whose bytes ran beyond end is rejected.
        if (reader.position > end)
            throw new MidiFileException("Track runs past its chunk", end);
        return events;
    }

    /** Writes a file of type format: the tempo, then each track's notes. Errors are only logged. */
    public void writeFile(String path) {
        // The whole file is built in memory and then written in one call.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeChars(out, "MThd");
        writeNumber(out, 6, 4);
        writeNumber(out, format, 2);
        // At least one track is always declared, matching the loop below, so an empty instance
        // still yields a file with a tempo track.
        writeNumber(out, Math.max(1, tracks.size()), 2);
        writeNumber(out, ticksPerBeat, 2);
        for (int t = 0; t < Math.max(1, tracks.size()); t++) {
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            // The tempo goes in the first track at delta 0 as FF 51 03 plus three bytes; 500000 is
            // written as 07 A1 20.
            if (t == 0) {
                track.write(0);
                track.write(0xFF);
                track.write(0x51);
                track.write(3);
                writeNumber(track, microsPerBeat, 3);
            }
            if (t < tracks.size())
                writeNotes(track, tracks.get(t));
            // Every track ends with End of Track (delta 0, FF 2F 00).
            track.write(0);
            track.write(0xFF);
            track.write(0x2F);
            track.write(0);
            // The chunk length is known only after the track is buffered, which is why each track
            // gets its own buffer.
            writeChars(out, "MTrk");
            writeNumber(out, track.size(), 4);
            out.write(track.toByteArray(), 0, track.size());
        }
        // An IOException is printed and not rethrown, so the caller gets no sign that writing
        // failed.
        try {
            FileOutputStream file = new FileOutputStream(path);
            file.write(out.toByteArray());
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Note-on and note-off events in tick order; at one tick note-offs go first. */
    private static void writeNotes(ByteArrayOutputStream track, NoteSequence seq) {
        ArrayList<int[]> events = new ArrayList<>();
        for (NoteEvent note : seq.notes) {
            // Each note yields a note-on at its start and a note-off (0x80, velocity 0) at start +
            // length.
            events.add(new int[]{note.tick, 0x90 | note.channel, note.key, note.velocity});
            events.add(new int[]{note.tick + note.length, 0x80 | note.channel, note.key, 0});
        }
        Collections.sort(events, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                // Events are sorted by tick, then by status byte. Any 0x8n is below any 0x9n, so
                // at one tick every note-off comes before every note-on. A note ending at 96 is
                // therefore closed before a note of the same key that starts at 96.
                return a[0] != b[0] ? a[0] - b[0] : a[1] - b[1];
            }
        });
        int last = 0;
        for (int[] e : events) {
            // Deltas are measured from the previous event, and the first one from tick 0. The full
            // status byte is written every time, with no running status.
            writeVarLength(track, e[0] - last);
            last = e[0];
            track.write(e[1]);
            track.write(e[2]);
            track.write(e[3]);
        }
    }

    /**
     * Only the low byte of each char is written, so the ids must be ASCII.
     */
    private static void writeChars(ByteArrayOutputStream out, String id) {
        for (int i = 0; i < id.length(); i++)
            out.write(id.charAt(i));
    }

    /**
     * Writes the low `bytes` bytes big-endian, most significant first; writing 6 in 4 bytes gives
     * 00 00 00 06.
     */
    private static void writeNumber(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--)
            out.write(value >> (8 * i));
    }

    /**
     * Writes 7 bits per byte, most significant group first, with 0x80 set on every byte but the
     * last. Starting at shift 21 covers up to four bytes (28 bits). For 200, the loop stops at
     * shift 7 and writes 0x81, then 0x48. For 0, only 0x00 is written.
     */
    private static void writeVarLength(ByteArrayOutputStream out, int value) {
        int shift = 21;
        while (shift > 0 && (value >> shift) == 0)
            shift -= 7;
        for (; shift > 0; shift -= 7)
            out.write(0x80 | ((value >> shift) & 0x7F));
        out.write(value & 0x7F);
    }
}
