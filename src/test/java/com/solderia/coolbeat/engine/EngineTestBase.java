/*
 * Prepares each engine test. It points every StoragePaths folder into a fresh TemporaryFolder,
 * creates those folders, fills the UiResources name tables, and restarts the engine, so state from
 * one test does not carry into the next. Helpers write and read little-endian 16-bit PCM as raw
 * files or minimal WAVs, make test tones, and measure peaks. Raw data is interleaved, two shorts
 * per frame, so frame f starts at index 2*f.
 */
package com.solderia.coolbeat.engine;

import app.project.StoragePaths;

import com.solderia.coolbeat.UiResources;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

/** Starts the engine as MainActivity does, on folders in a temp dir; raw audio is 16-bit stereo at 44100. */
public abstract class EngineTestBase {
  /**
   * Sample rate shared by tone() and by the length and pitch checks in the tests.
   */
  static final int RATE = 44100;
  /**
   * Name of the user clip source, as passed to loadFile and loadSampleFile.
   */
  static final String USER = "用户素材";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  SoundEngine engine;

  @Before
  public void startEngine() {
    // The root ends with a slash so that folder and file names can simply be appended.
    String root = tmp.getRoot().getAbsolutePath() + "/";
    StoragePaths.cacheDir = root + "缓存/";
    StoragePaths.tempAudioDataPath = StoragePaths.cacheDir + "tempAudioData";
    StoragePaths.audioDataDir = StoragePaths.cacheDir + "AudioData/";
    StoragePaths.clipDir = root + "我的音频片段/";
    StoragePaths.soundPackDir = root + "音色库/";
    StoragePaths.exportAudioDir = root + "导出的音频/";
    // audioDataDir also creates cacheDir, its parent, so the tempAudioData file there can be
    // written.
    for (String d : new String[]{StoragePaths.audioDataDir, StoragePaths.clipDir, StoragePaths.soundPackDir + "Pack",
            StoragePaths.exportAudioDir})
      new File(d).mkdirs();
    // Four track type names and eleven automation lane names.
    UiResources.TRACK_TYPE_NAMES = new String[]{"采样器", "鼓", "音频", "SoundFont"};
    UiResources.AUTOMATION_NAMES = new String[11];
    Arrays.fill(UiResources.AUTOMATION_NAMES, "lane");
    // Releasing first drops any engine left from an earlier test. init with the assets then runs
    // before createEngine.
    SoundEngine.releaseEngine();
    engine = SoundEngine.getInstance();
    engine.init(RuntimeEnvironment.getApplication().getAssets());
    SoundEngine.createEngine();
  }

  /** Stereo sine (0 Hz gives a constant) of the given length. */
  static short[] tone(int frames, double hz, int amp) {
    // frames*2 shorts, with both channels given the same value. For example, tone(RATE, 440,
    // 10000) is one second of 440 Hz peaking at 10000.
    short[] s = new short[frames * 2];
    for (int i = 0; i < frames; i++)
      s[2 * i] = s[2 * i + 1] = (short) Math.round(hz == 0 ? amp : amp * Math.sin(2 * Math.PI * hz * i / RATE));
    return s;
  }

  static void writeRaw(String path, short[] pcm) throws IOException {
    ByteBuffer b = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
    // The short view starts at position 0, so the samples fill the whole byte array.
    b.asShortBuffer().put(pcm);
    Files.write(new File(path).toPath(), b.array());
  }

  static short[] readRaw(String path, int skip) throws IOException {
    byte[] bytes = Files.readAllBytes(new File(path).toPath());
    // skip drops leading bytes, such as the 44-byte header of the WAVs written by export.
    short[] s = new short[(bytes.length - skip) / 2];
    ByteBuffer.wrap(bytes, skip, bytes.length - skip).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
    return s;
  }

  /** A 16-bit PCM WAV of interleaved samples. */
  static void writeWav(String path, int rate, int channels, short[] pcm) throws IOException {
    ByteBuffer b = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
    // RIFF size is 36 plus the data. The fmt chunk is 16 bytes: format 1 (PCM), channels, rate,
    // byte rate rate*channels*2, block align channels*2, and 16 bits.
    b.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
            .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(pcm.length * 2);
    // After the header the position is 44, and asShortBuffer starts its view there, so the samples
    // follow the header.
    b.asShortBuffer().put(pcm);
    Files.write(new File(path).toPath(), b.array());
  }

  /** Largest absolute sample over frames [from, to). */
  static int peak(short[] pcm, int from, int to) {
    int p = 0;
    // The range is clamped to the frames the array holds and covers both channels of each frame.
    for (int i = 2 * from; i < 2 * Math.min(to, pcm.length / 2); i++)
      p = Math.max(p, Math.abs(pcm[i]));
    return p;
  }
}
