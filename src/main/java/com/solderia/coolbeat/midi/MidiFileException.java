/*
 * Unchecked MIDI read error whose message ends with the byte offset, for example "File is
 * truncated at offset 12".
 */
package com.solderia.coolbeat.midi;

public class MidiFileException extends RuntimeException {
    MidiFileException(String msg, int position) {
        super(msg + " at offset " + position);
    }
}
