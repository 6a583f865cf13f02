/*
 * Java handle to one native automation lane. It keeps its Section list in step with native add and
 * delete calls, and maps int values to and from 0..1 using the range set by setRange.
 * SoundEngine.init builds three of these from the master automation handles.
 */
package com.solderia.coolbeat.engine;

import java.util.ArrayList;

public class Automation {

  public long handle;
  public ArrayList<Section> sections = new ArrayList();
  public Track track = null;
  public int minValue;
  public int maxValue;
  public boolean enabled;

  public void setEnabled(boolean enable) {
    enabled = enable;
    setState(handle, enabled);
  }

  public void setRange(int min, int max) {
    minValue = min;
    maxValue = max;
  }

  public int getMidValue() {
    return fromNormalized(0.5F);
  }

  public float toNormalized(int value) {
    // Linear map: on range 50..300, the value 175 gives 125/250 = 0.5. If min equals max, the
    // float division yields NaN or infinity.
    return (float)(value - minValue) / (float)(maxValue - minValue);
  }

  public int fromNormalized(float normalized) {
    // Truncates toward zero before adding min: 0.5 on 0..200 gives 100, and on -100..100 gives 0.
    return (int)(normalized * (float)(maxValue - minValue)) + minValue;
  }

  public Section createSection(int start, int length, boolean fromCurrentSection) {
    Section section = new Section(start, length, Section.TYPE_AUTOMATION);
    section.automation = this;
    section.handle = addSection(handle, section.start, section.end);
    // Copies the selected section's notes as nodes, keeping only start and velocity, in order, so
    // node i here matches note i there.
    if (fromCurrentSection && SoundEngine.selectedSection != null) {
      Note nodeSrc;
      for(int i = 0; i < SoundEngine.selectedSection.notes.size(); ++i) {
        nodeSrc = SoundEngine.selectedSection.notes.get(i);
        section.insertNote(i, nodeSrc.start, nodeSrc.velocity);
      }
      section.name = SoundEngine.selectedSection.name;
    }
    sections.add(section);
    return section;
  }

  public void removeSection(Section section) {
    // The native delete runs first, while the section's handle is still known to the lane.
    deleteSection(handle, section.handle);
    sections.remove(section);
  }

  private static native long addSection(long handle, int start, int end);

  private static native void deleteSection(long handle, long sectionHandle);

  private static native void setState(long handle, boolean enabled);
}
