/*
 * One note, or one automation node, inside a Section, holding a tick range, row and velocity.
 * pushChanges sends edits to native code and then refreshes the owning section, so section must be
 * set before it is called.
 */
package com.solderia.coolbeat.engine;

public class Note extends TimeSpan {

  public int row;
  public float velocity;
  public long handle;
  public Section section;
  public boolean selected;

  public Note(int start, int length, int row, float velocity) {
    this.start = start;
    this.end = start + length;
    this.row = row;
    this.velocity = velocity;
  }

  public void pushChanges() {
    modify(handle, start, end, row, velocity);
    section.refreshLength();
  }

  private static native void modify(long handle, int start, int end, int row, float velocity);
}
