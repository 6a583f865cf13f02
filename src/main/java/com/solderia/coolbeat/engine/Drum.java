package com.solderia.coolbeat.engine;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Drum track. Each channel's index in channels is the row its notes use.
 */
public class Drum extends Track {

  public ArrayList<DrumChannel> channels;

  Drum() {
    type = Section.TYPE_DRUM_ROLL;
    channels = new ArrayList<>();
  }

  public DrumChannel addChannel() {
    DrumChannel channel = new DrumChannel();
    channel.handle = addDrumChannel(handle);
    channel.drum = this;
    channels.add(channel);
    return channel;
  }

  /**
   * Removes SoundEngine.selectedDrumChannel by editing every section of this track. Notes on that
   * row are deleted and deselected. Notes on later rows move up one, so rows stay equal to channel
   * indices.
   */
  public void removeChannel() {
    DrumChannel channel = SoundEngine.selectedDrumChannel;
    int index = channels.indexOf(channel);

    // Walks backwards because removeNote shrinks the list.
    for (Section section : sections)
    for(int i = section.notes.size() - 1; i >= 0; --i) {
      Note note = section.notes.get(i);
      if (note.row == index) {
        section.removeNote(note);
        Iterator<Note> iterator = SoundEngine.getInstance().selectedNotes.iterator();

        while(iterator.hasNext()) {
          Note selectedNote = iterator.next();
          if (selectedNote == note) {
            SoundEngine.getInstance().selectedNotes.remove(note);
            break;
          }
        }
      } else if (note.row > index) {
        --note.row;
        note.pushChanges();
      }
    }

    // The row index was taken before renumbering, so the channel leaves the list only after its
    // notes are handled.
    deleteDrumChannel(handle, channel.handle);
    channels.remove(channel);
  }

  private static native long addDrumChannel(long handle);

  private static native void deleteDrumChannel(long handle, long channelHandle);
}
