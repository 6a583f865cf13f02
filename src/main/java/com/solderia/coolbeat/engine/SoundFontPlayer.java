package com.solderia.coolbeat.engine;

import java.util.ArrayList;

/**
 * SoundFont track. It uses Section.TYPE_AUTOMATION as its type, and addTrack creates it for that
 * type.
 */
public class SoundFontPlayer extends Track {

  public String soundFontPath;
  public int presetIndex;

  public SoundFontPlayer() {
    type = Section.TYPE_AUTOMATION;
  }

  /**
   * loadResult holds the native status, and 0 means the file loaded.
   */
  public boolean loadSoundFont(String path) {
    soundFontPath = path;
    loadResult = load(handle, path);
    return loadResult == 0;
  }

  /**
   * Also renames the track to the preset name.
   */
  public void selectPreset(int index, String name) {
    presetIndex = index;
    this.name = name;
    loadPreset(handle, index);
  }

  public ArrayList<String> listPresets() {
    return listPreset(handle);
  }

  public void playNote(int pitch, int velocity) {
    startNote(handle, pitch, velocity);
  }

  public void releaseNote(int pitch) {
    stopNote(handle, pitch);
  }

  /**
   * Plays pitch 48 at velocity 120 for 200 ms after a 100 ms wait, blocking the caller for about
   * 300 ms. An interrupt skips the remaining steps, but a started note is still released, and the
   * thread keeps its interrupt status.
   */
  public void playPreview() {
    try {
      Thread.sleep(100L);
      playNote(48, 120);
      try {
        Thread.sleep(200L);
      } finally {
        releaseNote(48);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

  }

  public void stopAllSounds() {
    stopAllNote(handle);
  }

  public void setPitchBendValue(float value) {
    setPitchBend(handle, value);
  }

  public void setBendRange(int range) {
    setPitchBendRange(handle, range);
  }

  public int getBendRange() {
    return getPitchBendRange(handle);
  }

  private static native int load(long handle, String path);

  private static native int getPitchBendRange(long handle);

  private static native void loadPreset(long handle, int index);

  private static native ArrayList<String> listPreset(long handle);

  private static native void startNote(long handle, int pitch, int velocity);

  private static native void stopNote(long handle, int pitch);

  private static native void stopAllNote(long handle);

  private static native void setPitchBend(long handle, float value);

  private static native void setPitchBendRange(long handle, int range);
}
