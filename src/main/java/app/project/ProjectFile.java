/*
 * Saves and restores the whole sound engine state as a JSON project file at projectDir + name +
 * ".mlp". saveProject reads the static SoundEngine fields and the engine's tracks and automations,
 * and writes version 4 of the layout: each track gets its type-specific source, sections with
 * notes, automation nodes, FX parameters and FX switches. loadProject reads the file back and adds
 * tracks through addTrack, then rebuilds their content through createSection, createNote and
 * insertNote. Version 3 and later files use the current layout, and older files go through a
 * slot-based conversion. Both methods return false on any exception.
 */
package app.project;

import app.files.JsonFiles;

import com.solderia.coolbeat.engine.Audio;
import com.solderia.coolbeat.engine.Automation;
import com.solderia.coolbeat.engine.Drum;
import com.solderia.coolbeat.engine.DrumChannel;
import com.solderia.coolbeat.engine.Note;
import com.solderia.coolbeat.engine.Sampler;
import com.solderia.coolbeat.engine.Section;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.engine.SoundFontPlayer;
import com.solderia.coolbeat.engine.Track;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/** 工程文件 */
public class ProjectFile
{
	/** 保存工程 */
	public static boolean saveProject(String name) 
	{
		// json is the root object; jarry gathers one object per track and is attached under
		// "tracks" only after the track loop ends.
		JSONObject json = new JSONObject();
		JSONArray jarry = new JSONArray();
		try {
			// The loader takes every version above 2 down the current-layout branch, so this
			// number must stay above 2 while the layout below is written.
			json.put("version", 4);//版本号
			json.put("tempo", SoundEngine.tempo);//速度
			// The time signature is stored as an index; on load it is set before updateEngineTicks
			// runs.
			json.put("timeSigType", SoundEngine.timeSignatureIndex);//时间拍号
			json.put("masterVolume", SoundEngine.getMasterVolume());//主音量
			json.put("masterPan", SoundEngine.getMasterPan());//主声像
			
			///主自动化
			{
				JSONArray autoArry = new JSONArray();
				// Master automations are written in engine array order, and the loader maps JSON
				// entry i back to automations[i], so the order must be kept.
				for(Automation auto : SoundEngine.getInstance().automations)
				{
					JSONObject autoJson = new JSONObject();
					// Master automations always save true here; the loader does not read "state"
					// for them, only for track automations.
					autoJson.put("state", true);
					
					JSONArray sectionsArry = new JSONArray();
					for(Section section : auto.sections)
					{
						JSONObject sectionJson = new JSONObject();
						sectionJson.put("startTick", section.start);
						sectionJson.put("length", section.getLength());
						
						
						JSONArray nodesArry = new JSONArray();
						for(Note note : section.notes)
						{
							JSONObject noteJson = new JSONObject();
							// Automation nodes reuse Note: start is stored as position and
							// velocity as value. The loader restores them by array position through
							// insertNote.
							noteJson.put("position", note.start);
							noteJson.put("value", note.velocity);
							nodesArry.put(noteJson);
						}
						
						sectionJson.put("nodes", nodesArry);
						sectionsArry.put(sectionJson);
					}
					autoJson.put("sections", sectionsArry);
					autoArry.put(autoJson);
				}
				
				json.put("masterAutos", autoArry);
			}
			
			
			
			//轨道列表
			for(Track track : SoundEngine.getInstance().tracks)
			{
				JSONObject trackJson = new JSONObject();
				// Type codes: 0 sampler, 1 drum, 2 audio, 3 sound font; each cast below assumes
				// the type matches the object's class, and a mismatch throws, making the save
				// return false.
				trackJson.put("type", track.type);
				trackJson.put("label", track.name);
				trackJson.put("volume", track.getVolumeLevel());
				trackJson.put("pan", track.getPanValue());
				trackJson.put("muteState", track.muted);
				trackJson.put("solo", track.soloed);
				trackJson.put("showingAuto", track.showingAutomation);
				trackJson.put("currentAutoIndex", track.automationIndex);
				// The sidechain is stored as its index in the tracks list, with -1 meaning none;
				// indexOf also yields -1 when the track is not in the list, and that loads as no
				// sidechain.
				if(track.sidechainTrack != null)
				{
					int index = SoundEngine.getInstance().tracks.indexOf(track.sidechainTrack);
					trackJson.put("scTrackIndex", index);
				}
				else
					trackJson.put("scTrackIndex", -1);
				
				
				//采样
				if(track.type == 0)
				{
					Sampler s = (Sampler)track;
					// A sampler with no file chosen writes none of these keys; the loader checks
					// for "fileName" and skips the whole block, parameters included.
					if(s.fileName != null)
					{
						
						trackJson.put("fileName", s.fileName);
						trackJson.put("soundPack", s.folder);
						trackJson.put("isSample", s.loaded);
						JSONArray adsrArry = new JSONArray();
						// Exactly 18 parameters are written, and the loader reads back exactly 18
						// from "param".
						for(int paramIndex = 0; paramIndex < 18; ++paramIndex)
							adsrArry.put(s.getParameter(paramIndex));
						trackJson.put("param", adsrArry);
					}
				}
				//打击
				else if(track.type == 1)
				{
					Drum d = (Drum)track;
					JSONArray channelArry = new JSONArray();
					// Every channel gets an entry, an empty object when it has no file, so the
					// loader's addChannel calls recreate the same channel count and order.
					for(DrumChannel dc : d.channels)
					{
						JSONObject dcJson = new JSONObject();
						if(dc.fileName != null)
						{
							dcJson.put("fileName", dc.fileName);
							dcJson.put("soundPack", dc.folder);
							dcJson.put("volume", dc.getChannelVolume());
							dcJson.put("pan", dc.getChannelPan());
							// Stored as "category"; on load optInt falls back to the channel's
							// current slot when the key is absent.
							dcJson.put("category", dc.slot);
						}
						channelArry.put(dcJson);
					}
					trackJson.put("channels", channelArry);
				}
				//音频
				else if(track.type == 2)
				{
					Audio a = (Audio)track;
					if(a.fileName != null)
					{
						trackJson.put("fileName", a.fileName);
						trackJson.put("soundPack", a.folder);
						trackJson.put("tempo", a.sourceTempo);
					}
				}
				//midi
				else if(track.type == 3)
				{
					SoundFontPlayer m = (SoundFontPlayer)track;
					if(m.soundFontPath != null)
					{
						trackJson.put("filePath", m.soundFontPath);
						trackJson.put("presetIndex", m.presetIndex);
						trackJson.put("pitchRange", m.getBendRange());
					}
				}
				
				JSONArray sectionsArry = new JSONArray();
				for(Section section : track.sections)
				{
					JSONObject sectionJson = new JSONObject();
					sectionJson.put("startTick", section.start);
					sectionJson.put("length", section.getLength());
					// Section fades are stored as start and end offsets in ticks and are set on
					// the new section before pushChanges on load.
					sectionJson.put("startOffsetTick", section.fadeIn);
					sectionJson.put("endOffsetTick", section.fadeOut);
					// The label is optional; the loader reads it only when the key is present.
					if(section.name != null)
						sectionJson.put("label", section.name);
					
					JSONArray notesArry = new JSONArray();
					for(Note note : section.notes)
					{
						JSONObject noteJson = new JSONObject();
						noteJson.put("startTick", note.start);
						noteJson.put("length", note.getLength());
						noteJson.put("key", note.row);
						// The note's velocity is saved under volume and comes back as the last
						// argument of createNote.
						noteJson.put("volume", note.velocity);
						notesArry.put(noteJson);
					}
					sectionJson.put("notes", notesArry);
					
					sectionsArry.put(sectionJson);
				}
				trackJson.put("sections", sectionsArry);
				
				//自动化
				JSONArray autoArry = new JSONArray();
				for(Automation auto : track.automations)
				{
					JSONObject autoJson = new JSONObject();
					// Track automations store their real enabled flag, unlike the master ones
					// above.
					autoJson.put("state", auto.enabled);
					
					
					JSONArray autoSectionsArry = new JSONArray();
					for(Section section : auto.sections)
					{
						JSONObject sectionJson = new JSONObject();
						sectionJson.put("startTick", section.start);
						sectionJson.put("length", section.getLength());
						
						
						JSONArray nodesArry = new JSONArray();
						for(Note note : section.notes)
						{
							JSONObject noteJson = new JSONObject();
							noteJson.put("position", note.start);
							noteJson.put("value", note.velocity);
							nodesArry.put(noteJson);
						}
						
						sectionJson.put("nodes", nodesArry);
						autoSectionsArry.put(sectionJson);
					}
					autoJson.put("sections", autoSectionsArry);
					autoArry.put(autoJson);
				}
				trackJson.put("autos", autoArry);
				
				//FX
				JSONArray fxArry = new JSONArray();
				// Layout shared with the loader: 36 slots, where slots 13 to 16 are nested arrays
				// of 4 params and every other slot is a single number. Changing a count or that
				// range breaks reading of saved files.
				for(int fxIndex = 0; fxIndex < 36; ++fxIndex)
				{
					if(fxIndex >= 13 && fxIndex < 17)
					{
						JSONArray multiParamArry = new JSONArray();
						for(int pIndex = 0; pIndex < 4; ++pIndex)
							multiParamArry.put(track.getFxParamValue(fxIndex, pIndex));
						fxArry.put(multiParamArry);
					}
					else
						fxArry.put(track.getFxParamValue(fxIndex, 0));
				}
					
				trackJson.put("fx", fxArry);
				
				//FX状态
				JSONArray fxStateArry = new JSONArray();
				// Eight FX switches are written; the loader restores as many as the array holds.
				for(int i = 0; i < 8; ++i)
					fxStateArry.put(track.isFxEnabled(i));
				trackJson.put("fxState", fxStateArry);
				
				jarry.put(trackJson);
			}
			json.put("tracks", jarry);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// The file is written only after the whole object is built, so an exception while building
		// returns false without touching the file; otherwise the result of saveObject is returned.
		return JsonFiles.saveObject(json, StoragePaths.projectDir + name + ".mlp");
	}

	/** 读取工程 */
	public static boolean loadProject(String name)
	{
		// The same path rule as saveProject, so a name saved there loads here.
		String prjPath = StoragePaths.projectDir + name + ".mlp";
		// A missing file returns false before any engine state is changed.
		if(!new File(prjPath).exists())
			return false;
		
		try {
			JSONObject json = JsonFiles.loadObject(prjPath);
			// Any missing key throws and ends the load with false; engine changes made before that
			// point, such as tempo or tracks already added, are not undone here.
			int verID = json.getInt("version");
			SoundEngine.tempo = json.getInt("tempo");
			// Versions 3 and up share one layout, and 2 and below use the older slot-based layout
			// in the else branch. Tempo is read for both and sent to the engine in each branch.
			if(verID > 2)
			{
				SoundEngine.timeSignatureIndex = json.getInt("timeSigType");
				// Runs after both tempo and the time signature index are set, so it sees both
				// values.
				SoundEngine.updateEngineTicks();
				SoundEngine.setMasterVolume((float)json.getDouble("masterVolume"));//主音量
				SoundEngine.setMasterPan((float)json.getDouble("masterPan"));//主声像
				
				///主自动化
				{
					JSONArray autoArry = json.getJSONArray("masterAutos");
					for(int autoIndex = 0; autoIndex < autoArry.length(); ++autoIndex)
					{
						// JSON entry i fills engine automation i; more saved entries than array
						// slots throw and end the load.
						Automation auto = SoundEngine.getInstance().automations[autoIndex];
						JSONObject autoJson = autoArry.getJSONObject(autoIndex);
						
						//段落
						JSONArray sectionArry = autoJson.getJSONArray("sections");
						for(int sectionIndex = 0; sectionIndex < sectionArry.length(); ++sectionIndex)
						{
							JSONObject sectionJson = sectionArry.getJSONObject(sectionIndex);
							
							Section section = auto.createSection(sectionJson.getInt("startTick"), sectionJson.getInt("length"), false);
							
							
							//节点
							JSONArray nodeArry = sectionJson.getJSONArray("nodes");
							for(int nodeIndex = 0; nodeIndex < nodeArry.length(); ++nodeIndex)
							{
								JSONObject nodeJson = nodeArry.getJSONObject(nodeIndex);
								// Nodes are inserted at their saved index, so they come back in
								// the order they were written.
								section.insertNote(nodeIndex, nodeJson.getInt("position"), (float)nodeJson.getDouble("value"));
							}
						}
					}
				}
				
				
				
				
				JSONArray tracksJson = json.getJSONArray("tracks");
				for(int trackIndex = 0; trackIndex < tracksJson.length(); ++trackIndex)
				{
					JSONObject trackJson = tracksJson.getJSONObject(trackIndex);
					int type = trackJson.getInt("type");
					// Tracks are appended to whatever the engine already holds; nothing is cleared
					// here.
					Track track = SoundEngine.getInstance().addTrack(type);
					track.name = trackJson.getString("label");
					track.setVolumeLevel((float)trackJson.getDouble("volume"));
					track.setPanValue((float)trackJson.getDouble("pan"));
					track.setMuted(trackJson.getInt("muteState"));
					track.soloed = trackJson.getBoolean("solo");
					track.showingAutomation = trackJson.getBoolean("showingAuto");
					track.automationIndex = trackJson.getInt("currentAutoIndex");
					// Only the index is kept for now; the engine track is looked up after every
					// track exists.
					track.sidechainTrackIndex = trackJson.getInt("scTrackIndex");
					
					//采样
					if(type == 0)
					{
						Sampler s = (Sampler)track;
						if(trackJson.has("fileName"))
						{
							String fileName = trackJson.getString("fileName");
							String soundPack = trackJson.getString("soundPack");
							// The saved isSample flag picks between sample and instrument loading,
							// mirroring the save side.
							if(trackJson.getBoolean("isSample"))
								s.loadSampleFile(soundPack, fileName);
							else
								s.loadInstrumentFile(soundPack, fileName);
							
							
							JSONArray adsrArry = trackJson.getJSONArray("param");
							for(int paramIndex = 0; paramIndex < 18; ++paramIndex)
								s.setParameter(paramIndex, (float)adsrArry.getDouble(paramIndex));
						}
					}
					//打击
					else if(type == 1)
					{
						Drum d = (Drum)track;
						JSONArray channelArry = trackJson.getJSONArray("channels");
						for(int channelIndex = 0; channelIndex < channelArry.length(); ++channelIndex)
						{
							JSONObject channelJson = channelArry.getJSONObject(channelIndex);
							DrumChannel dc = d.addChannel();
							if(channelJson.has("fileName"))
							{
								String fileName = channelJson.getString("fileName");
								String soundPack = channelJson.getString("soundPack");
								dc.loadFile(soundPack, fileName);
								dc.setChannelVolume((float)channelJson.getDouble("volume"));
								dc.setChannelPan((float)channelJson.getDouble("pan"));
								dc.slot = channelJson.optInt("category", dc.slot);
							}
						}
					}
					else if(type == 2)
					{
						Audio a = (Audio)track;
						if(trackJson.has("fileName"))
						{
							String fileName = trackJson.getString("fileName");
							String soundPack = trackJson.getString("soundPack");
							// sourceTempo is assigned before loadFile runs, the same order the
							// old-layout branch uses.
							a.sourceTempo = trackJson.getInt("tempo");
							a.loadFile(soundPack, fileName);
						}
					}
					else if(type == 3)
					{
						SoundFontPlayer midi = (SoundFontPlayer)track;
						if(trackJson.has("filePath"))
						{
							String filePath = trackJson.getString("filePath");
							int presetIndex = trackJson.getInt("presetIndex");
							// The preset is selected only if the sound font loads, but the bend
							// range is applied either way.
							if(midi.loadSoundFont(filePath))
								midi.selectPreset(presetIndex, track.name);
							midi.setBendRange(trackJson.getInt("pitchRange"));
						}
					}
					
					
					
					//段落
					JSONArray sectionArry = trackJson.getJSONArray("sections");
					for(int sectionIndex = 0; sectionIndex < sectionArry.length(); ++sectionIndex)
					{
						JSONObject sectionJson = sectionArry.getJSONObject(sectionIndex);
						
						Section section = track.createSection(sectionJson.getInt("startTick"), sectionJson.getInt("length"), false);
						section.fadeIn = sectionJson.getInt("startOffsetTick");
						section.fadeOut = sectionJson.getInt("endOffsetTick");
						// pushChanges follows the fade assignments so the section is pushed with
						// both fades already set.
						section.pushChanges();
						if(sectionJson.has("label"))
							section.name = sectionJson.getString("label");
						
						//音符
						JSONArray nodeArry = sectionJson.getJSONArray("notes");
						for(int nodeIndex = 0; nodeIndex < nodeArry.length(); ++nodeIndex)
						{
							JSONObject noteJson = nodeArry.getJSONObject(nodeIndex);
							// Arguments are start tick, length, key (the saved row) and velocity.
							section.createNote(noteJson.getInt("startTick"), noteJson.getInt("length"), noteJson.getInt("key"),
									(float)noteJson.getDouble("volume"));
						}
					}
					
					//自动化
					{
						JSONArray autoArry = trackJson.getJSONArray("autos");
						for(int autoIndex = 0; autoIndex < autoArry.length(); ++autoIndex)
						{
							JSONObject autoJson = autoArry.getJSONObject(autoIndex);
							// Automation JSON entry i maps to the track's automations[i], so saved
							// order must match the track's automation order.
							Automation auto = track.automations[autoIndex];
							
							auto.setEnabled(autoJson.getBoolean("state"));
							
							//段落
							JSONArray autoSectionArry = autoJson.getJSONArray("sections");
							for(int sectionIndex = 0; sectionIndex < autoSectionArry.length(); ++sectionIndex)
							{
								JSONObject sectionJson = autoSectionArry.getJSONObject(sectionIndex);
								
								Section section = auto.createSection(sectionJson.getInt("startTick"), sectionJson.getInt("length"), false);
								
								
								//节点
								JSONArray nodeArry = sectionJson.getJSONArray("nodes");
								for(int nodeIndex = 0; nodeIndex < nodeArry.length(); ++nodeIndex)
								{
									JSONObject nodeJson = nodeArry.getJSONObject(nodeIndex);
									section.insertNote(nodeIndex, nodeJson.getInt("position"), (float)nodeJson.getDouble("value"));
								}
							}
						}
					}
					
					
					//FX
					JSONArray fxArry = trackJson.getJSONArray("fx");
					// Mirrors the save layout: slots 13 to 16 are arrays of 4 params, and all
					// others are a single number. Files written before slot 35 was saved hold 35.
					for(int fxIndex = 0; fxIndex < Math.min(36, fxArry.length()); ++fxIndex)
					{
						if(fxIndex >= 13 && fxIndex < 17)
						{
							JSONArray multiParamArry = fxArry.getJSONArray(fxIndex);
							for(int pIndex = 0; pIndex < 4; ++pIndex)
								track.setFxParamValue(fxIndex, (float)multiParamArry.getDouble(pIndex), pIndex);
						}
						else
							track.setFxParamValue(fxIndex, (float)fxArry.getDouble(fxIndex), 0);
					}
					
					//FX状态
					JSONArray fxStateArry = trackJson.getJSONArray("fxState");
					// The saved array's length sets how many switches are restored.
					for(int i = 0; i < fxStateArry.length(); ++i)
						track.setFxEnabled(i, fxStateArry.getBoolean(i));
				}
				
				//恢复侧链轨道
				for(Track track : SoundEngine.getInstance().tracks)
				{
					// Resolved in a second pass because a track can point at a track that comes
					// later in the list; the saved index is used directly as a position in the
					// engine's tracks list.
					if(track.sidechainTrackIndex != -1)
						track.assignSidechain(SoundEngine.getInstance().tracks.get(track.sidechainTrackIndex));
				}
			}
			else
			{
				// Old files carry no time signature, master settings or automations, so only the
				// tick update runs before tracks are rebuilt.
				SoundEngine.updateEngineTicks();
				JSONArray trackArry = json.getJSONArray("tracks");
				for(int trackIndex = 0; trackIndex < trackArry.length(); ++trackIndex)
				{
					JSONObject trackJson = trackArry.getJSONObject(trackIndex);
					int type = trackJson.getInt("type");
					// Old files mark whether a source file was chosen with "loaded" instead of the
					// presence of "fileName".
					boolean loaded = trackJson.getBoolean("loaded");
					Track track;
					//打击
					if(type == 1)
					{
						track = SoundEngine.getInstance().addTrack(1);
					}
					//音频
					else if(type == 3)
					{
						track = SoundEngine.getInstance().addTrack(2);
					}
					else
					{
						track = SoundEngine.getInstance().addTrack(0);
					}
					
					//采样
					if(track.type == 0)
					{
						Sampler s = (Sampler)track;
						if(loaded)
						{
							boolean isExternal = trackJson.getBoolean("isExternal");
							String fileName = trackJson.getString("fileName");
							String soundPack;
							if(isExternal)
								soundPack = "用户素材";
							else
								soundPack = trackJson.getString("soundPackName");
							// Within the sampler branch an old type of 2 loads its file as a
							// sample and any other as an instrument.
							if(type == 2)
								s.loadSampleFile(soundPack, fileName);
							else
								s.loadInstrumentFile(soundPack, fileName);
						}
						
						// One section at tick 0 with length 0 holds all notes; its length is set
						// after the notes are added.
						Section section = s.createSection(0, 0, false);//主段落
						
						JSONArray noteArry = trackJson.getJSONArray("notes");
						for(int noteIndex = 0; noteIndex < noteArry.length(); ++noteIndex)
						{
							JSONObject noteJson = noteArry.getJSONObject(noteIndex);
							// Old slots become ticks at 30 per slot and keys shift down by 24. For
							// example, startSlot 4, lengthSlot 2 and note 60 give start 120,
							// length 60, key 36.
							section.createNote(noteJson.getInt("startSlot") * 30,
									noteJson.getInt("lengthSlot") * 30,
									noteJson.getInt("note") - 24,
									(float)noteJson.getDouble("volume"));
						}
					
						// Length is set only after all notes are added, taken from
						// section.lengthBars. For example, 2 bars give 2 * 30 * 64 = 3840 ticks.
						section.setLength(section.lengthBars * 30 * 64);
						section.pushChanges();
					}
					//打击
					else if(track.type == 1)
					{
						Drum d = (Drum)track;
						Section section = d.createSection(0, 0, false);//主段落
						
						JSONArray channelArry = trackJson.getJSONArray("channels");
						for(int channelIndex = 0; channelIndex < channelArry.length(); ++channelIndex)
						{
							DrumChannel channel = d.addChannel();
							JSONObject channelJson = channelArry.getJSONObject(channelIndex);
							if(channelJson.getBoolean("loaded"))
							{
								boolean isExternal = channelJson.getBoolean("isExternal");
								String fileName = channelJson.getString("fileName");
								String soundPack;
								if(isExternal)
									soundPack = "用户素材";
								else
									soundPack = channelJson.getString("soundPackName");
								channel.slot = channelJson.getInt("category");
								channel.loadFile(soundPack, fileName);
							}
							
							channel.setChannelVolume((float)channelJson.getDouble("volume"));
							
							JSONArray beatArry = channelJson.getJSONArray("beats");
							for(int beatIndex = 0; beatIndex < beatArry.length(); ++beatIndex)
							{
								JSONObject beatJson = beatArry.getJSONObject(beatIndex);
								// Each old beat becomes a 120-tick note whose row is the channel
								// index. For example, positionSlot 8 starts at tick 240.
								section.createNote(beatJson.getInt("positionSlot") * 30, 120,
										channelIndex, (float)beatJson.getDouble("volume"));
							}
						}
						
						section.setLength(section.lengthBars * 30 * 64);
						section.pushChanges();
					}
					//音频
					else
					{
						Audio audio = (Audio)track;
						if(loaded)
						{
							boolean isExternal = trackJson.getBoolean("isExternal");
							String fileName = trackJson.getString("fileName");
							String soundPack;
							if(isExternal)
								soundPack = "用户素材";
							else
								soundPack = trackJson.getString("soundPackName");
							
							if(isExternal)
								audio.sourceTempo = trackJson.getInt("tempo");
							audio.loadFile(soundPack, fileName);
							// The audio section, 32 * 60 = 1920 ticks long, is created only when a
							// file was loaded.
							audio.createSection(0, 32 * 60, false);//主段落
						}
					}
					
					// Volume and pan are applied last, after the type-specific setup, for every
					// old track type.
					track.setVolumeLevel((float)trackJson.getDouble("volume"));
					track.setPanValue((float)trackJson.getDouble("pan"));
					
					if(trackJson.has("label"))
						track.name = trackJson.getString("label");
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// true is returned only when every step above ran without throwing.
		return true;
	}
}
