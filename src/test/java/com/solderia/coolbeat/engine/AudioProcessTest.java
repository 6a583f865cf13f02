/*
 * Checks SoundEngine's audio operations on raw 16-bit stereo files: reverse, gain, rate, tempo and
 * transpose processing, WAV and MP3 import with resampling, tempo detection, and export of mixed
 * tracks. Each test writes input PCM with the base-class helpers, calls a static SoundEngine
 * operation or a track method, then reads the result back. It judges the result by its length in
 * frames, by pitch measured as zero crossings, or by peak level over a range of frames. Many calls
 * in one test share the same output file, so each result is read before the next call overwrites
 * it.
 */
package com.solderia.coolbeat.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.project.StoragePaths;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioProcessTest extends EngineTestBase {

  /**
   * Input file in the cache folder, which the base class recreates for every test.
   */
  private String src() {
    return StoragePaths.cacheDir + "cropData";
  }

  /**
   * Output file shared by every operation in a test, so each result must be read before the next
   * operation runs.
   */
  private String out() {
    return StoragePaths.tempAudioDataPath;
  }

  @Test
  public void reverseReversesAndGainScalesWithClipping() throws Exception {
    // Sample i holds 10*i, so values run 0..19990 and every position can be checked by value.
    short[] ramp = new short[2000];
    for (int i = 0; i < ramp.length; i++)
      ramp[i] = (short) (i * 10);
    writeRaw(src(), ramp);
    SoundEngine.reverseAudio(src(), out());
    short[] reversed = readRaw(out(), 0);
    // Reversal works frame by frame. Frame 999 (samples 1998 and 1999) becomes frame 0, and frame
    // 0 (samples 0 and 1) becomes the last frame, whose right sample is reversed[1999].
    assertEquals(ramp[1998], reversed[0]);
    assertEquals(ramp[1], reversed[1999]);
    SoundEngine.gainAudio(src(), out(), 2);
    short[] louder = readRaw(out(), 0);
    // Gain 2 turns 100 into 200. The last sample, 19990, would become 39980, which is beyond
    // 16-bit range, so it clips to 32767.
    assertEquals(200, louder[10]);
    assertEquals(32767, louder[1999]);
  }

  /** Frames and zero crossings per second of the left channel. */
  private static double[] lengthAndPitch(short[] pcm) {
    // Counts sign changes between consecutive left-channel samples, which sit at even indices. A
    // sine crosses zero twice per cycle, so the second result is twice the frequency: a 440 Hz
    // tone gives about 880.
    int frames = pcm.length / 2, crossings = 0;
    for (int i = 1; i < frames; i++)
      if ((pcm[2 * i - 2] < 0) != (pcm[2 * i] < 0))
        crossings++;
    return new double[]{frames, crossings * (double) RATE / frames};
  }

  @Test
  public void rateChangesLengthAndPitchWhileTransposeAndTempoKeepOneOfThem() throws Exception {
    writeRaw(src(), tone(RATE, 440, 10000));
    // The assertions below show how the arguments work: the third changes tempo only, the fourth
    // changes rate, and the fifth transposes by semitones.
    SoundEngine.processAudio(src(), out(), 1, 2, 0);
    double[] rate = lengthAndPitch(readRaw(out(), 0));
    SoundEngine.processAudio(src(), out(), 1, 1, 12);
    double[] transposed = lengthAndPitch(readRaw(out(), 0));
    SoundEngine.processAudio(src(), out(), 2, 1, 0);
    double[] tempo = lengthAndPitch(readRaw(out(), 0));
    // Rate 2 halves the length to 22050 frames and doubles the pitch to 880 Hz (1760 crossings/s).
    // Transposing by 12 semitones gives the same pitch but keeps the full second. Tempo 2 halves
    // the length but keeps the pitch at 440 Hz (880 crossings/s).
    assertEquals(RATE / 2, rate[0], RATE * 0.02);
    assertEquals(1760, rate[1], 60);
    assertEquals(RATE, transposed[0], RATE * 0.02);
    assertEquals(1760, transposed[1], 60);
    assertEquals(RATE / 2, tempo[0], RATE * 0.02);
    assertEquals(880, tempo[1], 60);
  }

  @Test
  public void importedWavAndMp3ComeToTheEngineRate() throws Exception {
    // As MainActivity imports a file: decode, then resample into the user folder.
    writeWav(StoragePaths.clipDir + "low.wav", 22050, 2, tone(22050, 440, 10000));
    // decodeWav writes the decoded PCM to out() and returns the file's sample rate, which the
    // resample call needs.
    int rate = SoundEngine.decodeWav(StoragePaths.clipDir + "low.wav", out());
    assertEquals(22050, rate);
    // A result of 0 means success. One second at 22050 Hz must come out as about RATE frames,
    // within 100 frames.
    assertEquals(0, SoundEngine.resampleAudio(out(), StoragePaths.audioDataDir + "low", rate));
    assertEquals(RATE, readRaw(StoragePaths.audioDataDir + "low", 0).length / 2, 100);
    String mp3 = StoragePaths.clipDir + "low.mp3";
    // MP3 round trip: the decoder reports RATE, the length stays within 50 frames of one second,
    // and the middle frames keep most of the 10000 amplitude.
    SoundEngine.encodeMp3(StoragePaths.audioDataDir + "low", mp3);
    assertEquals(RATE, SoundEngine.decodeMp3(mp3, out()));
    short[] decoded = readRaw(out(), 0);
    assertEquals(RATE, decoded.length / 2, 50);
    assertTrue(peak(decoded, 1000, 40000) > 8000);
    // Handing a WAV file to the MP3 decoder returns a value below 1.
    assertTrue(SoundEngine.decodeMp3(StoragePaths.clipDir + "low.wav", out()) < 1);
  }

  @Test
  public void detectBpmFindsTheBeatOfClicks() throws Exception {
    // Four seconds of stereo silence with eight 400-frame bursts of ±20000, one every RATE/2
    // frames (0.5 s), which is 120 beats per minute.
    short[] clicks = new short[RATE * 4 * 2];
    for (int beat = 0; beat < 8; beat++)
      for (int i = 0; i < 400; i++)
        clicks[2 * (beat * RATE / 2 + i)] = clicks[2 * (beat * RATE / 2 + i) + 1] = (short) (i % 2 == 0 ? 20000 : -20000);
    writeRaw(src(), clicks);
    Audio audio = (Audio) engine.addTrack(Section.TYPE_AUDIO);
    audio.loadPath(src());
    assertEquals(120, audio.detectTempo(), 1);
    // Pure silence has no beat, so detectTempo returns below 1.
    writeRaw(src(), new short[RATE * 4 * 2]);
    audio.loadPath(src());
    assertTrue(audio.detectTempo() < 1);
  }

  @Test
  public void exportMixesTheAudioClipAndTheDrumNote() throws Exception {
    // 120 BPM: a tick is 45.94 frames, a bar 1920 ticks (2 s). The clip sounds for its first
    // half second; the drum note is at 2.5 s (tick 2400).
    writeRaw(StoragePaths.audioDataDir + "clip", tone(RATE / 2, 440, 10000));
    // A 0.1 s mono square wave with a 50-sample period at ±12000.
    short[] kick = new short[4410];
    for (int i = 0; i < kick.length; i++)
      kick[i] = (short) (i % 50 < 25 ? 12000 : -12000);
    writeWav(StoragePaths.soundPackDir + "Pack/kick.wav", RATE, 1, kick);
    Audio audio = (Audio) engine.addTrack(Section.TYPE_AUDIO);
    assertTrue(audio.loadFile(USER, "clip"));
    audio.createSection(0, 1920, false);
    Drum drum = (Drum) engine.addTrack(Section.TYPE_DRUM_ROLL);
    assertTrue(drum.addChannel().loadFile("Pack", "kick.wav"));
    drum.createSection(0, 3840, false).createNote(2400, 120, 0, 1f);
    // 3840 ticks is two bars, or 4 s at 120 BPM, so the export holds 4*RATE frames, within 2.
    SoundEngine.setLoopRange(0, 3840);
    String path = StoragePaths.exportAudioDir + "song.wav";
    SoundEngine.exportAudio(path, false, false, false, 0, 0);
    // Skips the 44-byte WAV header of the export.
    short[] mix = readRaw(path, 44);
    assertEquals(4 * RATE, mix.length / 2, 2);
    // The clip sounds in the first half second. Then there is silence until the note at 2.5 s,
    // with 10-frame margins. The kick is loud for 4000 frames and silent again from 4500 frames
    // on, since it is 4410 frames long.
    assertTrue(peak(mix, 0, RATE / 2) > 9000);
    assertEquals(0, peak(mix, RATE / 2 + 10, RATE * 5 / 2 - 10));
    assertTrue(peak(mix, RATE * 5 / 2, RATE * 5 / 2 + 4000) > 11000);
    assertEquals(0, peak(mix, RATE * 5 / 2 + 4500, 4 * RATE));
    // A stem of the drum track alone.
    SoundEngine.exportAudio(path, false, false, true, drum.handle, 0);
    mix = readRaw(path, 44);
    assertEquals(0, peak(mix, 0, RATE * 5 / 2 - 10));
    assertTrue(peak(mix, RATE * 5 / 2, RATE * 5 / 2 + 4000) > 11000);
    // A sidechain source only keys the track's compressor: the stem holds the track alone.
    SoundEngine.exportAudio(path, false, false, true, drum.handle, audio.handle);
    assertEquals(0, peak(readRaw(path, 44), 0, RATE * 5 / 2 - 10));
  }

  @Test
  public void samplerNotesPlayTheSamplePitchedByRowForTheirLength() throws Exception {
    // One second of a 440 Hz tone serves as the sample.
    writeRaw(StoragePaths.audioDataDir + "lead", tone(RATE, 440, 10000));
    Sampler sampler = (Sampler) engine.addTrack(Section.TYPE_PIANO_ROLL);
    assertTrue(sampler.loadSampleFile(USER, "lead"));
    // Row 36 is key 60, the sample as recorded; row 48 is an octave up. 480 ticks = 0.5 s.
    sampler.createSection(0, 960, false).createNote(0, 480, 48, 1f);
    SoundEngine.setLoopRange(0, 960);
    String path = StoragePaths.exportAudioDir + "lead.wav";
    SoundEngine.exportAudio(path, false, false, false, 0, 0);
    short[] mix = readRaw(path, 44);
    // Copies RATE shorts, which is RATE/2 stereo frames: exactly the half-second note. An octave
    // above 440 Hz is 880 Hz, or about 1760 crossings/s. After the note ends the export must be
    // silent.
    short[] note = Arrays.copyOf(mix, RATE);
    assertEquals(1760, lengthAndPitch(note)[1], 60);
    assertEquals(0, peak(mix, RATE / 2 + 10, RATE));
  }
}
