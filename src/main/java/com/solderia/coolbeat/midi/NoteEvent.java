/*
 * Holds one note with its start tick and length. compare ignores the receiver and orders two notes
 * by tick, then key, so any instance can serve as a comparator.
 */
package com.solderia.coolbeat.midi;

import java.util.Comparator;

public class NoteEvent implements Comparator {
    public int tick, length, channel, key, velocity;

    @Override
    public int compare(Object o1, Object o2) {
        return compareByTickAndKey((NoteEvent) o1, (NoteEvent) o2);
    }

    NoteEvent(int tick, int length, int key, int velocity, int channel) {
        this.tick = tick;
        this.channel = channel;
        this.key = key;
        this.length = length;
        this.velocity = velocity;
    }

    /**
     * A note on at tick 96 and off at tick 144 give length 48.
     */
    void setEndTick(int tickOff) {
        length = tickOff - tick;
    }

    public int compareByTickAndKey(NoteEvent o1, NoteEvent o2) {
        if (o1.tick == o2.tick) {
            return o1.key - o2.key;
        }
        return o1.tick - o2.tick;
    }
}
