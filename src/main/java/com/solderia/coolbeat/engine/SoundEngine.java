/*
 * Process-wide facade over the native engine library. A lazily created singleton holds tracks,
 * note selections and the three master automation lanes. Static fields hold tempo, time signature,
 * loop range, playhead and the current selections. init must run before the other instance
 * methods, because it creates the lists and automation objects they use. Most setters store a
 * value in Java and forward it to native code, so the Java fields mirror native state only while
 * changes go through these methods.
 */
package com.solderia.coolbeat.engine;

import android.content.res.AssetManager;

import com.solderia.coolbeat.UiResources;

import java.util.ArrayList;
import java.util.Iterator;

public class SoundEngine {

  public final static int TICKS_PER_BEAT = 480;
  public final static int MAX_TEMPO = 300;
  public final static int MIN_TEMPO = 50;
  /**
   * Each row holds beats per bar and beat unit; timeSignatureIndex selects a row, so it must be 0,
   * 1 or 2.
   */
  private final static int[][] TIME_SIGNATURES = new int[][]{
          {4, 4},
          {3, 4},
          {6, 8},
  };
  public static int timeSignatureIndex;
  public static int tempo;
  public static int automationIndex;
  /**
   * Ticks in one bar for the current signature, recomputed by updateEngineTicks.
   * Section.refreshLength divides by it, so it must be set before notes are edited.
   */
  public static int barTicks;
  public static boolean loopEnabled = false;
  public static int loopStart = 0;
  public static int loopEnd = 0;
  public static int playheadTick = 0;
  public static Track selectedTrack = null;
  public static Track soloTrack = null;
  public static Section selectedSection = null;
  public static Section copiedSection = null;
  public static DrumChannel selectedDrumChannel = null;
  /**
   * Instance lists stay null until init creates them.
   */
  public ArrayList<Note> selectedNotes;
  public ArrayList<Note> copiedNotes;
  public ArrayList<Note> draggedNotes;
  public ArrayList<Note> tempNotes;
  public ArrayList<Track> tracks;
  public Automation automations[];
  private static SoundEngine instance = null;

  static {
    // Loads the native library when the class first initializes, before any native method can run.
    System.loadLibrary("engine");
  }

  private SoundEngine() {

  }

  /**
   * The instance is created on the first call, without locking.
   */
  public static SoundEngine getInstance() {
    if (instance == null)
      instance = new SoundEngine();

    return instance;
  }

  public void init(AssetManager assetManager) {
    // The null checks make init repeatable: a second call keeps the existing objects, but
    // resetState then empties them.
    if (automations == null) {
      automations = new Automation[3];
      Automation auto = new Automation();
      // Lane 0 uses the tempo bounds 50..300, while lanes 1 and 2 get the ranges 0..200 and
      // -100..100.
      auto.handle = getMasterAutoHandle(0);
      auto.setRange(MIN_TEMPO, MAX_TEMPO);
      automations[0] = auto;
      auto = new Automation();
      auto.handle = getMasterAutoHandle(1);
      auto.setRange(0, 200);
      automations[1] = auto;
      auto = new Automation();
      auto.handle = getMasterAutoHandle(2);
      auto.setRange(-100, 100);
      automations[2] = auto;
    }

    if (tracks == null)
      tracks = new ArrayList();

    if (selectedNotes == null)
      selectedNotes = new ArrayList();

    if (copiedNotes == null)
      copiedNotes = new ArrayList();

    if (draggedNotes == null)
      draggedNotes = new ArrayList();

    if (tempNotes == null)
      tempNotes = new ArrayList();

    loadMetronome(assetManager);
    resetState();
  }

  public Track addTrack(int type) {
    Track track;
    switch(type) {
      case Section.TYPE_DRUM_ROLL:
        track = new Drum();
        break;
      case Section.TYPE_AUDIO:
        track = new Audio();
        break;
      // Type 3 creates a SoundFontPlayer, matching UiResources.TRACK_TYPE_SOUNDFONT, which is also
      // 3.
      case Section.TYPE_AUTOMATION:
        track = new SoundFontPlayer();
        break;
      case Section.TYPE_PIANO_ROLL:
        track = new Sampler();
        break;
      default:
        track = null;
    }

    if (track != null) {
      // The native track exists before the name lookup, and TRACK_TYPE_NAMES needs an entry for
      // every type 0 to 3.
      track.handle = createTrack(type);
      track.refreshAutomationHandles();
      track.name = UiResources.TRACK_TYPE_NAMES[type];
      // If any track is already soloed, the new track starts soloed as well.
      if (hasSoloTrack())
        track.soloed = true;

      int index = -1;
      if (selectedTrack != null)
        index = tracks.indexOf(selectedTrack);

      // Inserts at the selected track's index, just before it. With tracks [A,B,C] and B selected
      // at index 1, the result is [A,new,B,C]. With C selected, index 2 is not below 2, so the
      // track is appended, as it also is when nothing is selected.
      if (index < tracks.size() - 1 && index != -1)
        tracks.add(index, track);
      else
        tracks.add(track);

      selectedTrack = track;
    }

    return track;
  }

  public void removeSelectedTrack() {
    // Clears every sidechain that points at the track being removed before deleting it;
    // selectedTrack must not be null.
    for(int i = 0; i < tracks.size(); ++i) {
      Track track = tracks.get(i);
      if (track.sidechainTrack == selectedTrack)
        track.assignSidechain(null);
    }

    deleteTrack(selectedTrack.handle);
    tracks.remove(selectedTrack);
    selectedTrack = null;
  }

  public void resetEngine() {
    int i;
    // Deletes the native tracks only; resetState empties the Java list afterwards.
    for(i = 0; i < tracks.size(); ++i) {
      Track track = tracks.get(i);
      deleteTrack(track.handle);
    }

    for(i = 0; i < 3; ++i) {
      // Walk backwards because removeSection shrinks the list.
      for(int j = automations[i].sections.size() - 1; j >= 0; --j) {
        Section section = automations[i].sections.get(j);
        automations[i].removeSection(section);
      }
    }

    resetState();
  }

  /**
   * Restores tempo 120, the first signature, master volume and pan of 0.5 and loop off, and clears
   * all selections and lists. Tempo and signature are set before updateEngineTicks so that native
   * code receives the new values.
   */
  private void resetState() {
    tempo = 120;
    timeSignatureIndex = 0;
    automationIndex = 0;
    playheadTick = 0;
    updateEngineTicks();
    setPlayhead(0);
    setMasterVolume(0.5F);
    setMasterPan(0.5F);
    setLoopEnabled(false);
    selectedTrack = null;
    selectedSection = null;
    copiedSection = null;
    soloTrack = null;
    selectedDrumChannel = null;
    selectedNotes.clear();
    copiedNotes.clear();
    draggedNotes.clear();
    tempNotes.clear();
    tracks.clear();

    // Drops the Java references to lane sections without native deletes.
    for(int i = 0; i < 3; ++i) {
      automations[i].sections.clear();
    }
  }

  public Note getLastNote() {
    // Returns the last element of selectedNotes, or null when nothing is selected.
    return selectedNotes.size() > 0 ? selectedNotes.get(selectedNotes.size() - 1) : null;
  }

  public boolean hasSoloTrack() {
    for(int i = 0; i < tracks.size(); ++i) {
      Track track = tracks.get(i);
      if (track.soloed)
        return true;
    }

    return false;
  }

  public void setSelectedNotesVelocity(float velocity) {
    Iterator<Note> iterator = selectedNotes.iterator();

    while(iterator.hasNext()) {
      Note note = iterator.next();
      note.velocity = velocity;
      // Each note is pushed on its own, which also runs its section's refreshLength.
      note.pushChanges();
    }

  }

  public Automation getSelectedAutomation() {
    return automations[automationIndex];
  }

  public static int getBeatsPerBar() {
    return TIME_SIGNATURES[timeSignatureIndex][0];
  }

  public static int getBeatUnit() {
    return TIME_SIGNATURES[timeSignatureIndex][1];
  }

  public static void updateEngineTicks() {
    // Beat ticks depend on the beat unit: 4/4 and 3/4 give 480/(4/4) = 480, and 6/8 gives 480/2 =
    // 240. Bars are then 1920, 1440 and 1440 ticks. Integer division means a beat unit below 4
    // would divide by zero, and only 4 and 8 appear in the table.
    int beatTicks = TICKS_PER_BEAT / (getBeatUnit() / 4);
    barTicks = getBeatsPerBar() * beatTicks;
    setEngineTicks(tempo, beatTicks, barTicks);
  }

  public static void setLoopRange(int start, int end) {
    loopStart = start;
    loopEnd = end;
    updateLoopRange(start, end);
  }

  public static void setLoopEnabled(boolean enabled) {
    loopEnabled = enabled;
    setLoop(enabled);
  }

  public static native void createEngine();

  public static native void releaseEngine();

  public static native void loadMetronome(AssetManager assetManager);

  public static native void setMetronomeState(boolean enabled);

  public static native long createTrack(int type);

  public static native void deleteTrack(long handle);

  public static native float getMasterOutputLevel(int channel);

  public static native float getMasterVolume();

  public static native void setMasterVolume(float volume);

  public static native float getMasterPan();

  public static native void setMasterPan(float pan);

  public static native int getPlayhead();

  public static native void setPlayhead(int tick);

  public static native void setPlayState(boolean playing);

  private static native void setEngineTicks(int tempo, int beatTicks, int barTicks);

  private static native void setLoop(boolean enabled);

  private static native void updateLoopRange(int start, int end);

  public static native long getMasterAutoHandle(int index);

  public static native void setSoloMode(boolean enabled, long trackHandle, long channelHandle);

  public static native void setOnlyPlaySoloTrack(boolean enabled);

  public static native boolean exportAudio(String path, boolean mp3, boolean highQuality, boolean singleTrack, long trackHandle, long sidechainHandle);

  public static native int tapTempo();

  public static native void processAudio(String source, String target, float tempoFactor, float rateFactor, int semitones);

  public static native int resampleAudio(String source, String target, int sampleRate);

  public static native void reverseAudio(String source, String target);

  public static native void gainAudio(String source, String target, float gain);

  public static native int decodeWav(String source, String target);

  public static native void encodeWav(String source, String target);

  public static native int decodeMp3(String source, String target);

  public static native void encodeMp3(String source, String target);
}
