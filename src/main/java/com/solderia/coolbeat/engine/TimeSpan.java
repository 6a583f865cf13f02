/*
 * Holds a start and end position; setLength moves only end, keeping start, and getLength returns
 * end minus start.
 */
package com.solderia.coolbeat.engine;

public abstract class TimeSpan {
    public int start;
    public int end;

    public void setLength(int len) {
        end = start + len;
    }

    public int getLength() {
        return end - start;
    }
}
