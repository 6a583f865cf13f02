/*
 * Checks SoundEngine's project state rather than its sound. It covers per-track mix and FX
 * settings, master automation lanes across an engine restart, tap tempo, loading and trimming user
 * clips, loading samples for drum channels and samplers, listing SoundFont presets, and recording.
 * Tests create tracks with engine.addTrack and cast each one to the class its Section type
 * returns. chunk and concat build a minimal SoundFont file in memory for the preset test.
 */
package com.solderia.coolbeat.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.project.StoragePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineTest extends EngineTestBase {

  @Test
  public void trackMixAndFxSettingsAreKeptPerTrack() {
    Track track = engine.addTrack(Section.TYPE_AUDIO);
    Track other = engine.addTrack(Section.TYPE_DRUM_ROLL);
    // New tracks start at volume 0.5.
    assertEquals(0.5f, track.getVolumeLevel(), 0);
    track.setVolumeLevel(0.8f);
    track.setPanValue(0.2f);
    // EQ parameters 13..16 keep a value per band; other FX ignore the band FXPanel passes.
    track.setFxParamValue(14, 0.9f, 2);
    track.setFxParamValue(5, 0.7f, 3);
    assertEquals(0.8f, track.getVolumeLevel(), 0);
    assertEquals(0.2f, track.getPanValue(), 0);
    assertEquals(0.9f, track.getFxParamValue(14, 2), 0);
    // Band 0 of parameter 14 keeps its 0.5 default. Parameter 5 reads back 0.7 from band 0 even
    // though it was set with band 3, because it ignores the band.
    assertEquals(0.5f, track.getFxParamValue(14, 0), 0);
    assertEquals(0.7f, track.getFxParamValue(5, 0), 0);
    assertEquals(0.5f, other.getVolumeLevel(), 0);
    // Each track owns its own automation lanes, with separate handles.
    assertNotEquals(track.automations[0].handle, other.automations[0].handle);
  }

  @Test
  public void masterLanesKeepTheirHandlesAcrossEngineRelease() {
    Automation tempoLane = engine.automations[0];
    tempoLane.createSection(0, 1920, false).insertNote(0, 0, 0.5f);
    // Restarts the engine with the same init-then-create order as the base setup. The existing
    // lane object must still match master handle 0 and still be able to create sections.
    SoundEngine.releaseEngine();
    engine.init(RuntimeEnvironment.getApplication().getAssets());
    SoundEngine.createEngine();
    assertEquals(tempoLane.handle, SoundEngine.getMasterAutoHandle(0));
    assertNotEquals(0, tempoLane.createSection(0, 1920, false).handle);
  }

  @Test
  public void tapTempoNeedsTwoTaps() throws Exception {
    // A first tap has no earlier tap to measure from, so it returns 0 or less. A second tap 600 ms
    // later gives 60000/600 = 100 BPM, within 5 to allow for timing of the sleep.
    assertTrue(SoundEngine.tapTempo() <= 0);
    Thread.sleep(600);
    assertEquals(100, SoundEngine.tapTempo(), 5);
  }

  @Test
  public void userClipLoadsFromItsWavAndSavesARangeAndFades() throws Exception {
    // One second of mono audio: 960 ticks at 120 BPM.
    short[] mono = new short[RATE];
    Arrays.fill(mono, (short) 8000);
    writeWav(StoragePaths.clipDir + "loop.wav", RATE, 1, mono);
    Audio audio = (Audio) engine.addTrack(Section.TYPE_AUDIO);
    assertTrue(audio.loadFile(USER, "loop"));
    // RATE frames divided by about 45.94 frames per tick is 960 ticks.
    assertEquals(960, audio.getLength());
    // Ticks 240..720 cover 480 ticks (half a second). Reloading that export proves the range was
    // saved.
    audio.exportRange(240, 720, StoragePaths.tempAudioDataPath);
    audio.loadPath(StoragePaths.tempAudioDataPath);
    assertTrue(audio.loaded);
    assertEquals(480, audio.getLength());
    // The fade-out button passes true.
    audio.fadeAudio(true, 0, 480);
    audio.exportRange(0, 480, StoragePaths.tempAudioDataPath);
    short[] faded = readRaw(StoragePaths.tempAudioDataPath, 0);
    // After the fade-out, the first sample keeps 8000 and the last is close to 0.
    assertEquals(8000, faded[0]);
    assertTrue(Math.abs(faded[faded.length - 1]) < 10);
    // A failed load clears the loaded flag.
    audio.loadPath(StoragePaths.audioDataDir + "missing");
    assertFalse(audio.loaded);
  }

  @Test
  public void samplesLoadForDrumChannelsAndSamplersAndBadFilesFail() throws Exception {
    // The kick is a 22050 Hz stereo WAV, which is not the engine rate.
    writeWav(StoragePaths.soundPackDir + "Pack/kick.wav", 22050, 2, tone(2205, 100, 9000));
    writeRaw(StoragePaths.audioDataDir + "lead", tone(4410, 440, 9000));
    Drum drum = (Drum) engine.addTrack(Section.TYPE_DRUM_ROLL);
    DrumChannel channel = drum.addChannel();
    assertTrue(channel.loadFile("Pack", "kick.wav"));
    assertFalse(channel.loadFile("Pack", "missing"));
    // After the failed load, loadResult is still above zero.
    assertTrue(channel.loadResult > 0);
    Sampler sampler = (Sampler) engine.addTrack(Section.TYPE_PIANO_ROLL);
    assertTrue(sampler.loadSampleFile(USER, "lead"));
    // A RIFF/WAVE header followed by junk makes decodeWav return below 1.
    Files.write(new File(StoragePaths.clipDir + "bad.wav").toPath(), "RIFF0000WAVEjunk".getBytes());
    assertTrue(SoundEngine.decodeWav(StoragePaths.clipDir + "bad.wav", StoragePaths.tempAudioDataPath) < 1);
  }

  @Test
  public void soundFontPresetNamesComeFromTheFile() throws Exception {
    // Each preset header record is 38 bytes, with the name zero-padded. The last record, named
    // EOP, is left out of the list.
    ByteArrayOutputStream phdr = new ByteArrayOutputStream();
    for (String name : new String[]{"Grand Piano", "Strings", "EOP"})
      phdr.write(Arrays.copyOf(name.getBytes(), 38));
    // Builds a RIFF of form sfbk holding an INFO list with a 4-byte ifil chunk and a pdta list
    // holding only phdr.
    byte[] pdta = chunk("LIST", concat("pdta".getBytes(), chunk("phdr", phdr.toByteArray())));
    byte[] info = chunk("LIST", concat("INFO".getBytes(), chunk("ifil", new byte[4])));
    String path = tmp.getRoot() + "/tiny.sf2";
    Files.write(new File(path).toPath(), chunk("RIFF", concat("sfbk".getBytes(), concat(info, pdta))));
    SoundFontPlayer player = (SoundFontPlayer) engine.addTrack(Section.TYPE_AUTOMATION);
    assertTrue(player.loadSoundFont(path));
    assertEquals(Arrays.asList("Grand Piano", "Strings"), player.listPresets());
    SoundFontPlayer bad = (SoundFontPlayer) engine.addTrack(Section.TYPE_AUTOMATION);
    // Nothing has been written at the temp path in this test, so the load fails and the preset
    // list is empty.
    assertFalse(bad.loadSoundFont(StoragePaths.tempAudioDataPath));
    assertTrue(bad.listPresets().isEmpty());
  }

  @Test
  public void recordingLoadsTheTake() {
    Audio audio = (Audio) engine.addTrack(Section.TYPE_AUDIO);
    // Even an immediate stop leaves a loaded take with a length above zero.
    audio.startRecording();
    audio.stopRecording();
    assertTrue(audio.loaded);
    assertTrue(audio.getLength() > 0);
  }

  private static byte[] chunk(String id, byte[] data) {
    // A chunk is a 4-byte id, a little-endian 32-bit data length, then the data.
    return ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN).put(id.getBytes()).putInt(data.length)
            .put(data).array();
  }

  private static byte[] concat(byte[] a, byte[] b) {
    // copyOf keeps a and pads the rest with zeros; arraycopy then fills that rest with b.
    byte[] c = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, c, a.length, b.length);
    return c;
  }
}
