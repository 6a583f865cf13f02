/*
 * Mirrors one track of the native sound engine. The handle field names the native track, and
 * nearly every setter and getter passes it straight to a private native method, so volume, pan,
 * effects and meter values are read back from the engine rather than cached here. Sections are
 * created and deleted in the engine first, then kept in the sections list, which getMaxLayer
 * scans. Each automation lane gets its native handle only when refreshAutomationHandles runs, so
 * that call has to follow any change to handle.
 */
package com.solderia.coolbeat.engine;

import android.support.annotation.Nullable;

import com.solderia.coolbeat.UiResources;

import java.util.ArrayList;

public class Track {
    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
    public static final int STATE_3 = 3;

    public static final int LEVEL_0 = 0;
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;

    public long handle;
    public String name;
    public boolean showingAutomation;
    public ArrayList<Section> sections;

    public int colour;
    public int loadResult;
    /**
     * Holds the full state code passed to setMuted, while the engine only learns whether the track
     * is muted or not.
     */
    public int muted;
    public boolean soloed;

    public Track sidechainTrack = null;
    /** Sidechain source's index in the track list while a project loads; -1 for none. */
    public int sidechainTrackIndex = -1;

    public Automation[] automations;
    public int automationIndex;

    /**
     * Read by createSection: 1 or 2 makes sections of that same type, and any other value,
     * including the default -1, makes type 0.
     */
    public int type = -1;
    public int parentIndex = -1;

    public Track() {
        // assign each track a color(0-4)
        colour = (int) (Math.random() * 5);
        // Math.random() is below 1, so the cast already gives 0..4 (0.999 times 5 is 4.995, cast
        // to 4); the clamp keeps that range explicit.
        colour = Math.max(0, Math.min(4, colour));

        sections = new ArrayList<>();
        // One automation lane per AUTOMATION_NAMES entry, with the same indexing. getAutoHandle and
        // automationIndex rely on that order.
        automations = new Automation[UiResources.AUTOMATION_NAMES.length];
        for (int i = 0; i < UiResources.AUTOMATION_NAMES.length; i++) {
            final Automation autom = new Automation();
            autom.track = this;
            // Lane value ranges by index: 0 spans 0..200, 1 spans -100..100, 4 spans 20..20000, 9
            // and 10 span -1..1, and every other lane 0..100.
            if (i == 0) {
                autom.setRange(0, 200);
            } else if (i == 1) {
                autom.setRange(-100, 100);
            }else if (i == 9 || i == 10) {
                autom.setRange(-1, 1);
            } else if (i == 4) {
                autom.setRange(20, 20000);
            } else {
                autom.setRange(0, 100);
            }

            automations[i] = autom;
        }

    }

    public Section createSection(int start, int length, boolean copy) {
        int secType = 0;
        if (type == 2) {
            secType = 2;
        }
        else if (type == 1) {
            secType = 1;
        }
        Section section = new Section(start, length, secType);
        // The engine section is created before any notes are copied in, using the start and end
        // the Section constructor set.
        section.handle = addSection(handle, section.start, section.end);
        section.track = this;

        // Copying with nothing selected leaves an empty section; otherwise the notes, name and
        // fades come from the selected section, and pushChanges runs once after all of them are
        // set.
        if (copy && SoundEngine.selectedSection != null) {
            Section copied = SoundEngine.selectedSection;
            for (int n = 0; n < copied.notes.size(); n++) {
                Note note = copied.notes.get(n);
                section.createNote(note.start, note.getLength(), note.row, note.velocity);
            }

            section.name = copied.name;
            section.fadeIn = copied.fadeIn;
            section.fadeOut = copied.fadeOut;
            section.pushChanges();
        }
        sections.add(section);
        return section;
    }

    public void removeSection(Section section) {
        // Deletes in the engine before dropping the Java object, using the handle the section got
        // in createSection.
        deleteSection(handle, section.handle);
        sections.remove(section);
    }

    /**
     * Lane i asks the engine for automation i of this track, matching the order the constructor
     * built the array in.
     */
    void refreshAutomationHandles() {
        for (int i = 0; i < UiResources.AUTOMATION_NAMES.length; i++) {
            automations[i].handle = getAutoHandle(this.handle, i);
        }
    }

    /**
     * automationIndex must lie in 0..AUTOMATION_NAMES.length-1 or this throws.
     */
    public Automation getCurrentAutomation() {
        return automations[automationIndex];
    }

    public void setMuted(int stateCode) {
        muted = stateCode;
        // Every code other than STATE_0, not just STATE_1, mutes the engine track.
        boolean isMuted = (stateCode != STATE_0);
        setMute(handle, isMuted);

    }

    public void setVolumeLevel(float value) {
        setVolume(handle, value);
    }

    public float getVolumeLevel() {
        return getVolume(handle);
    }

    public void setPanValue(float balance) {
        setPan(handle, balance);
    }

    public float getPanValue() {
        return getPan(handle);
    }

    public float getMeterLevel(int channel) {
        return getOutputLevel(handle, channel);
    }

    public void setFxEnabled(int fxIndex, boolean enable) {
        setFXState(handle, fxIndex, enable);
    }

    public boolean isFxEnabled(int fxIndex) {
        return getFXState(handle, fxIndex);
    }

    public void setFxParamValue(int fxIndex, float value, int paramIndex) {
        setFXParam(handle, fxIndex, value, paramIndex);
    }

    public float getFxParamValue(int fxIndex, int paramIndex) {
        return getFXParam(handle, fxIndex, paramIndex);
    }

    public void assignSidechain(@Nullable Track src) {
        // A null source sends handle 0 to the engine, which clears the sidechain, and the Java
        // reference is cleared to match.
        if (src != null) {
            setSidechainTrack(handle, src.handle);
            sidechainTrack = src;
        } else {
            // disable sidechain
            setSidechainTrack(handle, 0);
            sidechainTrack = null;
        }

    }

    public int getMaxLayer() {
        // Returns the largest section end, or 0 with no sections; sections ending at 16 and 48
        // give 48.
        int maxEnd = 0;
        for (int i = 0; i < sections.size(); i++) {
            Section sec = sections.get(i);
            if (sec.end > maxEnd) {
                maxEnd = sec.end;
            }
        }
        return maxEnd;
    }

    private static native long addSection(long track, int start, int end);
    private static native void deleteSection(long track, long section);
    private static native void setPan(long track, float bal);
    private native static float getPan(long track);
    private static native void setVolume(long track, float level);
    private native static float getVolume(long track);
    private static native long getAutoHandle(long track, int autoIndex);
    private static native void setMute(long track, boolean mute);
    private static native float getOutputLevel(long track, int outputIndex);
    private static native void setFXState(long track, int fxIndex, boolean on);
    private static native boolean getFXState(long track, int fxIndex);
    private static native void setFXParam(long track, int fxIndex, float value, int paramIndex);
    private static native float getFXParam(long track, int fxIndex, int paramIndex);
    private static native void setSidechainTrack(long track, long rtDestTrack);
}
