/*
 * Turns one MIDI track's events into a note list plus one program. A note on opens a NoteEvent
 * with length 0, and a later off closes the newest open note with the same channel and key. The
 * last program change wins, but program 128 replaces it when the first note is on channel 9,
 * judged by that note alone.
 */
package com.solderia.coolbeat.midi;

import java.util.ArrayList;

// note list and instrument of each midi track
public class NoteSequence {
    public ArrayList<NoteEvent> notes;
    public int program;
    int index;

    NoteSequence(int idx) {
        notes = new ArrayList<>(20);
        program = 0;
        index = idx;
    }

    // parse notes from midi event data
    NoteSequence(ArrayList<MidiEvent> events, int idx) {
        notes = new ArrayList<>(events.size());
        program = 0;
        index = idx;

        for (MidiEvent e : events) {
            // Status 0x90 with velocity 0 counts as a note off, as MIDI allows.
            if (e.status == ((byte) 0x90) && e.velocity > 0) { // note on
                addNote(new NoteEvent(e.tick, 0, e.key, e.velocity, e.channel));
            } else if (e.status == ((byte) 0x90) && e.velocity == 0) { // note off
                endNote(e.channel, e.key, e.tick);
            } else if (e.status == ((byte) 0x80)) { // note off
                endNote(e.channel, e.key, e.tick);
            } else if (e.status == ((byte) 0xC0)) { // program change
                program = e.program;
            }
        }

        // overwrite program
        if (notes.size() > 0 && notes.get(0).channel == 9) {
            // percussion
            program = 128;
        }
    }

    public void addNote(NoteEvent note) {
        notes.add(note);
    }

    public String getInstrumentName() {
        // Any program at or past the table length gives "Unknown Instrument".
        return program < InstrumentNames.INSTRUMENT_NAMES.length
                ? InstrumentNames.INSTRUMENT_NAMES[program] : "Unknown Instrument";
    }

    // find note begin event and update its length
    private void endNote(int channel, int key, int tickOff) {
        // Searching backwards closes the latest matching note still at length 0: with key 60 on at
        // ticks 0 and 10, an off at 20 closes the note that started at 10.
        for (int n = notes.size() - 1; n >= 0; n--) {
            NoteEvent note = notes.get(n);
            if (note.channel == channel && note.key == key && note.length == 0) {
                note.setEndTick(tickOff);
                return;
            }
        }
    }
}
