/*
 * One sample slot of a drum track, driven by native calls keyed by handle; Drum.addChannel sets
 * handle and drum before any load. loadFile resolves paths like the other loaders: user files come
 * from audioDataDir and are decoded from a .wav in clipDir when missing, and pack files come from
 * soundPackDir/folder. Volume and pan are kept only in native code.
 */
package com.solderia.coolbeat.engine;

import android.support.annotation.NonNull;

import app.project.StoragePaths;

import java.io.File;

public class DrumChannel {

  public long handle;
  public int loadResult;
  public int slot;
  public String fileName;
  public String folder;
  public Drum drum;

  /**
   * folderName must not be null, because equals is called on it.
   */
  public boolean loadFile(@NonNull String folderName, String fileName) {
    this.fileName = fileName;
    folder = folderName;
    String path;
    if (folder.equals("用户素材")) {
      path = StoragePaths.audioDataDir + fileName;
      // If neither the decoded file nor its .wav exists, the method returns false and leaves
      // loadResult at its previous value.
      if (!new File(path).exists()) {
        String wavPath = StoragePaths.clipDir + this.fileName + ".wav";
        if (new File(wavPath).exists())
          SoundEngine.decodeWav(wavPath, path);
        else
          return false;

      }
      loadResult = load(handle, path);
    } else
      loadResult = load(handle, StoragePaths.soundPackDir + folderName + "/" + fileName);

    // Native status 0 means success; fileName and folder are stored even when loading fails.
    return loadResult == 0;
  }

  public void playChannel() {
    try {
      // Waits 100 ms before playing. An interrupt just prints the trace, and play still runs.
      Thread.sleep(100L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    play(handle);
  }

  public void stopChannel() {
    stop(handle);
  }

  public void setChannelVolume(float volume) {
    setVolume(handle, volume);
  }

  public float getChannelVolume() {
    return getVolume(handle);
  }

  public void setChannelPan(float pan) {
    setPan(handle, pan);
  }

  public float getChannelPan() {
    return getPan(handle);
  }

  private static native int load(long handle, String path);

  private static native void play(long handle);

  private static native void stop(long handle);

  private static native void setVolume(long handle, float volume);

  private static native float getVolume(long handle);

  private static native void setPan(long handle, float pan);

  private static native float getPan(long handle);
}
