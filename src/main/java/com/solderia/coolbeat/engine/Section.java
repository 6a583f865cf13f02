/*
 * A clip on a track or automation lane, mirrored by a native object through handle. Note edits go
 * to native code first, then to the Java list, then through refreshLength. refreshLength
 * recomputes the clip length in whole bars from SoundEngine.barTicks. For piano and drum rolls it
 * also rebuilds sortedPitches and pitchRowMap, which map each used row to a compact display index.
 * quantize snaps notes to a beat subdivision and pushes each change.
 */
package com.solderia.coolbeat.engine;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Section extends TimeSpan {

  public long handle;
  public int fadeIn;
  public int fadeOut;
  public ArrayList<Note> notes = new ArrayList();
  public Track track = null;
  public Automation automation = null;
  /**
   * Length of the note content in whole bars, never below 1; set by refreshLength, not derived
   * from start and end.
   */
  public int lengthBars = 1;
  public String name = null;
  /**
   * pitches, pitchRowMap and sortedPitches are only created for piano and drum rolls and stay null
   * for audio and automation sections.
   */
  private Set<Integer> pitches = null;
  public SparseIntArray pitchRowMap = null;
  public Integer[] sortedPitches = null;
  public int type;
  public static final int TYPE_PIANO_ROLL = 0;
  public static final int TYPE_DRUM_ROLL = 1;
  public static final int TYPE_AUDIO = 2;
  public static final int TYPE_AUTOMATION = 3;

  public Section(int start, int length, int type) {
    this.start = start;
    this.end = start + length;
    this.type = type;
    if (this.type == TYPE_PIANO_ROLL || this.type == TYPE_DRUM_ROLL) {
      this.pitches = new HashSet();
      this.pitchRowMap = new SparseIntArray();
    }
  }

  public void pushChanges() {
    modify(handle, start, end, fadeIn, fadeOut);
  }

  public Note createNote(int start, int length, int row, float velocity) {
    Note note = new Note(start, length, row, velocity);
    // The native note is created before the Java note joins the list, so both sides gain the note
    // together.
    note.handle = addNote(handle, note.start, note.end, note.row, note.velocity);
    note.section = this;
    notes.add(note);
    refreshLength();
    return note;
  }

  public Note insertNote(int index, int start, float velocity) {
    Note note = new Note(start, 0, 0, velocity);
    note.section = this;
    note.handle = insertNode(handle, index, start, velocity);
    // An index at or past the end appends, so the list never throws here; native code receives the
    // index unchanged.
    if (index >= notes.size()) {
      notes.add(note);
    } else {
      notes.add(index, note);
    }
    refreshLength();
    return note;
  }

  public void removeNote(Note note) {
    deleteNote(handle, note.handle);
    notes.remove(note);
    refreshLength();
  }

  public void clearNotes() {
    Iterator<Note> iterator = notes.iterator();

    while(iterator.hasNext()) {
      Note note = iterator.next();
      deleteNote(handle, note.handle);
    }

    notes.clear();
    refreshLength();
  }

  void refreshLength() {
    // Starts at one bar, so an empty section still spans one bar.
    int end = SoundEngine.barTicks;

    for (Note note : notes) {
      if (note.end > end)
        end = note.end;
    }

    // Ceiling division: with barTicks 1920, a last note ending at 2000 gives 2000/1920 + 1 = 2
    // bars, and one ending exactly at 3840 also gives 2.
    if (end % SoundEngine.barTicks != 0)
      lengthBars = end / SoundEngine.barTicks + 1;
    else
      lengthBars = end / SoundEngine.barTicks;

    updateLoopFlag(handle, lengthBars);
      if (type == TYPE_PIANO_ROLL || type == TYPE_DRUM_ROLL) {
          this.pitches.clear();
          Iterator<Note> iterator = this.notes.iterator();

          while(iterator.hasNext()) {
              Note note = iterator.next();
              this.pitches.add(note.row);
          }

          // When no notes remain, sortedPitches and pitchRowMap keep their previous contents,
          // because they are rebuilt only inside this branch.
          if (this.pitches.size() > 0) {
              this.sortedPitches = new Integer[this.pitches.size()];
              this.pitches.toArray(this.sortedPitches);
              Arrays.sort(this.sortedPitches);
              this.pitchRowMap.clear();

              for(int i = 0; i < this.sortedPitches.length; ++i) {
                  // Maps each row value to its rank: rows {36, 38, 42} become 36→0, 38→1, 42→2.
                  this.pitchRowMap.put(this.sortedPitches[i], i);
              }
          }
      }
  }

  /** Snaps note start and end ticks to the grid given by unit; 0 leaves notes untouched. */
  public void quantize(int unit) {
    if (unit != 0) {
      // The grid step is TICKS_PER_BEAT / 2^(unit+1): unit 1 gives 480/4 = 120 ticks, and unit 2
      // gives 60. A unit of 8 or more makes div 0, and the modulo below then divides by zero.
      int div = SoundEngine.TICKS_PER_BEAT / (int)Math.pow(2.0, unit + 1);

      for(int i = 0; i < notes.size(); ++i) {
        int start;
        Note note = notes.get(i);
        // Rounds half-way values up: with div 120, tick 170 (remainder 50, below 60) goes to 120,
        // and tick 190 goes to 240.
        if (note.start % div < div / 2) {
          start = note.start / div * div;
        } else {
          start = note.start / div + 1;
          start = start * div;
        }
        int end;
        if (note.end % div < div / 2) {
          end = note.end / div * div;
        } else {
          end = note.end / div + 1;
          end = end * div;
        }
        // A note shorter than one step after rounding is stretched to exactly one step from its
        // new start.
        if (end - start < div) {
          end = start + div;
        }
        note.start = start;
        note.end = end;
        note.pushChanges();
      }
    }
  }

  private static native void modify(long handle, int start, int end, int fadeIn, int fadeOut);

  private static native long addNote(long handle, int start, int end, int row, float velocity);

  private static native void deleteNote(long handle, long noteHandle);

  private static native void updateLoopFlag(long handle, int bars);

  private static native long insertNode(long handle, int index, int start, float value);
}
