/*
 * Java side of an audio-clip track, where each method forwards to a native call keyed by the
 * handle inherited from Track. Loading turns a folder and file pair into a path. User files live
 * in StoragePaths.audioDataDir and are decoded from a .wav in clipDir the first time they are
 * needed, while pack files come from soundPackDir. Recording writes to audioDataDir under a
 * timestamped name, and stopRecording reloads that file through loadFile, so startRecording has to
 * run first.
 */
package com.solderia.coolbeat.engine;

import app.files.FileUtils;
import app.project.StoragePaths;

import java.io.File;
import java.util.Iterator;

/**
 * Audio-clip track. loadResult and loaded record whether the last native load returned 0.
 */
public class Audio extends Track {

  public boolean loaded;
  public int sourceTempo;
  public String fileName;
  public String folder;
  private String recordingName;

  Audio() {
    type = Section.TYPE_AUDIO;
  }

  public boolean loadFile(String folderName, String fileName) {
    // A null folder counts as the user folder, the same tag as UiResources.CUSTOM_SOURCE_TAG.
    folder = folderName == null ? "用户素材" : folderName;
    this.fileName = fileName;
    // Cleared first so that a missing or failed file leaves the track marked as not loaded.
    loaded = false;
    if (folder.equals("用户素材")) {
      String audioDir = StoragePaths.audioDataDir;
      String path = audioDir + fileName;
      // When the decoded file is absent, a .wav of the same name in clipDir is decoded into the
      // expected path, and the later load status decides the result. If neither file exists, the
      // method returns false and leaves loadResult unchanged.
      if (!new File(path).exists()) {
        String wavPath = StoragePaths.clipDir + fileName + ".wav";
        if (new File(wavPath).exists())
          SoundEngine.decodeWav(wavPath, path);
        else
        return false;

      }
      loadResult = load(handle, path);
    } else
      loadResult = load(handle, StoragePaths.soundPackDir + folder + "/" + fileName);

    loaded = loadResult == 0;
    return loaded;
  }

  public void loadPath(String path) {
    loaded = false;
    loadResult = load(handle, path);
    loaded = loadResult == 0;
  }

  public int exportRange(int startTick, int endTick, String path) {
    return save(handle, startTick, endTick, path);
  }

  public void playAudio() {
    try {
      // Blocks the caller for 100 ms before playing. An interrupt only prints the trace, and
      // playback still starts.
      Thread.sleep(100L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    play(handle);
  }

  public void stopAudio() {
    stop(handle);
  }

  public void startRecording() {
    recordingName = "录音" + FileUtils.getTimestamp();
    startRecord(handle, StoragePaths.audioDataDir + recordingName);
  }

  public void stopRecording() {
    stopRecord();
    // Reloads the finished recording from the user folder under the name chosen by the last
    // startRecording on this track.
    loadFile("用户素材", recordingName);
  }

  /**
   * Forwards the view window and the caller's buffer to native code, which fills wave; the
   * returned int is the native result.
   */
  public int getWaveform(int left, int windowSize, float tickPerWindow, float[] wave) {
    return getGraphData(handle, left, windowSize, tickPerWindow, wave);
  }

  public int getLength() {
    return getEndTick(handle);
  }

  public void fadeAudio(boolean fadeOut, int startTick, int endTick) {
    fade(handle, fadeOut, startTick, endTick);
  }

  public int detectTempo() {
    return detectBPM(handle);
  }

  /**
   * Zeroes both fades on every section and pushes each one so the native sections match the Java
   * fields.
   */
  public void resetSectionFades() {
    Iterator<Section> iterator = this.sections.iterator();

    while(iterator.hasNext()) {
      Section section = iterator.next();
      section.fadeIn = 0;
      section.fadeOut = 0;
      section.pushChanges();
    }
  }

  private static native int load(long handle, String path);

  private static native int getGraphData(long handle, int left, int windowSize, float tickPerWindow, float[] wave);

  private static native int getEndTick(long handle);

  private static native int save(long handle, int start, int end, String path);

  private static native void play(long handle);

  private static native void stop(long handle);

  private static native void fade(long handle, boolean fadeOut, int start, int end);

  private static native void startRecord(long handle, String path);

  private static native void stopRecord();

  private static native int detectBPM(long handle);
}
