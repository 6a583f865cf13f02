/*
 * Holds one parsed MIDI event; compareTo orders events by tick, then status, then key, so sorting
 * a list of them puts them in playback order.
 */
package com.solderia.coolbeat.midi;

public class MidiEvent implements Comparable {
    public byte status;
    public byte key;
    public byte velocity;
    public byte channel;
    public short dataLength;
    public byte[] payload;
    public int size;
    public int tick;
    public byte controller;
    public byte controlValue;
    public byte program;
    public byte aftertouch;
    public byte pitchBend;
    public byte sysexId;
    public byte flags;
    public byte checksum;
    public boolean enabled;
    public int trackIndex;

    public int position;

    @Override
    public int compareTo(Object o) {
        return compareByTick((MidiEvent) o);
    }

    /**
     * Bytes compare signed: at equal ticks, status 0x80 (-128) minus 0x90 (-112) gives -16, so
     * 0x80 sorts first.
     */
    public int compareByTick(MidiEvent evt) {
        if (tick == evt.tick) {
            if (status == evt.status) {
                return key - evt.key;
            }
            return status - evt.status;
        }
        return tick - evt.tick;
    }
}
