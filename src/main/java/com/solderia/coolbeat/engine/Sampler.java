/*
 * Melodic track backed by native code that plays either an instrument file or a single sample,
 * with note on and off and parameter access by handle. Instrument files always come from
 * soundPackDir/folder. Samples follow the same user-folder and .wav fallback rules as Audio and
 * DrumChannel. playPreview blocks its caller for about 300 ms.
 */
package com.solderia.coolbeat.engine;

import android.support.annotation.NonNull;

import app.project.StoragePaths;

import java.io.File;

/**
 * Melodic track that plays either an instrument or a single sample. loadResult holds the last
 * native load status, with 0 meaning success.
 */
public class Sampler extends Track {

  public boolean loaded;
  public String fileName;
  public String folder;
  
  Sampler() {
    type = Section.TYPE_PIANO_ROLL;
  }

  public boolean loadInstrumentFile(@NonNull String folderName, String fileName) {
    this.fileName = fileName;
    folder = folderName;
    // loaded ends false after an instrument load and true after any sample load attempt, whatever
    // the status. Use the return value or loadResult to tell whether a load succeeded.
    loaded = false;
    loadResult = loadInstrument(handle, StoragePaths.soundPackDir + folderName + "/" + fileName);
    return loadResult == 0;
  }

  public boolean loadSampleFile(@NonNull String folderName, String fileName) {
 
    this.fileName = fileName;
    folder = folderName;
    loaded = true;
    String path;
    if (folder.equals("用户素材")) {
      path = StoragePaths.audioDataDir + fileName;
      // A missing user file is decoded from the .wav of the same name in clipDir. With neither
      // file present, the method returns false before any native load.
      if (!new File(path).exists()) {
        String wavPath = StoragePaths.clipDir + fileName + ".wav";
        if (new File(wavPath).exists())
          SoundEngine.decodeWav(wavPath, path);
        else
          return false;

      }
      loadResult = loadSample(handle, path);
    } else
      loadResult = loadSample(handle, StoragePaths.soundPackDir + folderName + "/" + fileName);

    return loadResult == 0;
  }

  public void setParameter(int param, float value) {
    setParam(handle, param, value);
  }

  public float getParameter(int param) {
    return getParam(handle, param);
  }

  public void playNote(int pitch, int velocity) {
    startNote(handle, pitch, velocity);
  }

  public void releaseNote(int pitch) {
    stopNote(handle, pitch);
  }

  public void stopAllNotes() {
    stopAllNote(handle);
  }

  public void playPreview() {
    // Plays MIDI pitch 60 at velocity 120 for 200 ms after a 100 ms delay. An interrupt ends the
    // preview early and only prints the trace.
    try {
      Thread.sleep(100L);
      playNote(60, 120);
      Thread.sleep(200L);
      releaseNote(60);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

  }

  private static native int loadInstrument(long handle, String path);

  private static native int loadSample(long handle, String path);

  private static native float getParam(long handle, int param);

  private static native void setParam(long handle, int param, float value);

  private static native void startNote(long handle, int pitch, int velocity);

  private static native void stopNote(long handle, int pitch);

  private static native void stopAllNote(long handle);
}
