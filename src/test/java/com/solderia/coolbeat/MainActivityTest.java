/*
 * Drives the editor screen through the EditorBase helpers and checks the results both on the views
 * and on the static state of SoundEngine and PrefsManager. Every test except the agreement one
 * calls startEditor. After startEditor, the first test shows the BasicSoundPack installed and its
 * demo open, with three tracks in the order Sampler, Drum, Audio. Later steps pick tracks and rows
 * by that index. Playback runs apart from the main looper, so steps that depend on it poll with
 * until or sleep. The 800x480 dp qualifier fixes the canvas size that the touch coordinates rely
 * on.
 */
package com.solderia.coolbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.files.PrefsManager;
import app.project.SoundPackManager;
import app.project.StoragePaths;

import com.solderia.coolbeat.engine.Audio;
import com.solderia.coolbeat.engine.Drum;
import com.solderia.coolbeat.engine.Sampler;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.engine.SoundFontPlayer;
import com.solderia.coolbeat.engine.Track;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The editor's project, track and transport jobs, on the demo project of a first run. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class MainActivityTest extends EditorBase {

    /**
     * Returns the engine singleton's live list, not a copy, so asserts made after later steps see
     * every addition and removal.
     */
    private List<Track> tracks() {
        return SoundEngine.getInstance().tracks;
    }

    /**
     * Reads the current text of the view with this id. It throws ClassCastException if the id
     * names a view that is not a TextView.
     */
    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void firstRunInstallsTheBasicPackAndOpensItsDemo() {
        startEditor();
        // The pack must be listed as installed, and its bundled SoundFont must also be unpacked
        // into the fonts directory.
        assertTrue(Arrays.asList(SoundPackManager.readNameList()).contains("BasicSoundPack"));
        assertTrue(new File(StoragePaths.soundFontDir + "TimGM6mb.sf2").exists());
        // The demo's name is remembered under lastProject; the agreement test expects this key to
        // stay null when storage is refused.
        assertEquals("BasicSoundPack-Demo", PrefsManager.getInstance().getString("lastProject", null));
        // Later tests rely on this order: index 0 is the piano Sampler, 1 the drum and 2 the audio
        // track.
        assertEquals(Arrays.asList(Sampler.class, Drum.class, Audio.class), Arrays.asList(tracks().get(0).getClass(), tracks().get(1).getClass(), tracks().get(2).getClass()));
        assertEquals(3, ((ViewGroup) view(R.id.trackList)).getChildCount());
        assertEquals("120 BPM", text(R.id.tempoLabel));
        assertEquals("4/4", text(R.id.timeSignatureLabel));
    }

    @Test
    public void disagreeingLeavesTheAppAndADeniedStoragePermissionLoadsNothing() {
        // After launch the agreement dialog is showing, so its buttons are reached through
        // dialogView.
        launch();
        tap(dialogView(R.id.disagreeButton));
        // Disagreeing finishes the whole activity rather than just closing the dialog.
        assertTrue(main.isFinishing());

        // Not agreed to, the agreement shows again at the next launch.
        launch();
        tap(dialogView(R.id.agreeButton));
        // Refusing storage gives a toast, then the storage explanation appears as the message of
        // the latest dialog.
        answerStoragePermission(false);
        untilToast(R.string.permission_grant_failed);
        assertEquals(app.getString(R.string.storage_perm_info),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Without storage no demo is loaded and no project name is stored.
        assertTrue(tracks().isEmpty());
        assertNull(PrefsManager.getInstance().getString("lastProject", null));
    }

    @Test
    public void playLoopMetronomeTempoAndTimeSignature() throws Exception {
        startEditor();
        // Play toggles: the first tap starts the transport, the poll waits until the playhead
        // leaves tick 0, and the second tap stops it.
        tap(R.id.playButton);
        until(() -> SoundEngine.getPlayhead() > 0);
        tap(R.id.playButton);
        int stopped = SoundEngine.getPlayhead();
        // The sleep gives any running playback time to move the playhead; an unchanged value shows
        // the transport really stopped.
        Thread.sleep(50);
        assertEquals(stopped, SoundEngine.getPlayhead());

        // A drag along the ruler sets the loop to the first beat; with loop on the playhead stays in it.
        touch(1, 5, 48, 5);
        // The loop is switched on only after the range is set; the flag is read straight from the
        // engine.
        tap(R.id.loopButton);
        assertTrue(SoundEngine.loopEnabled);
        tap(R.id.playButton);
        // 600 ms at 120 BPM is more than one 500 ms beat, and a beat is 480 ticks, as the MIDI
        // import scaling in the section editor test shows. A playhead still below 480 therefore
        // means it wrapped back into the loop.
        Thread.sleep(600);
        int looped = SoundEngine.getPlayhead();
        tap(R.id.playButton);
        // Loop is turned off again because the later steps play past the loop range.
        tap(R.id.loopButton);
        // If the assert fails, its message shows the actual playhead.
        assertTrue("" + looped, looped < 480);

        // From the playhead mark after the demo's sections, only the metronome sounds.
        touch(400, 5, 400, 5);
        // 3840 ticks is eight 480-tick beats, that is two 4/4 bars.
        assertEquals(3840, SoundEngine.playheadTick);
        tap(R.id.playButton);
        // Replay restarts from the mark. With nothing after tick 3840 and the metronome off, the
        // master level is exactly 0.
        tap(R.id.replayButton);
        assertEquals(0f, SoundEngine.getMasterOutputLevel(0), 0f);
        tap(R.id.metronomeButton);
        // The level is polled because it rises only once the engine has rendered with the
        // metronome on.
        until(() -> SoundEngine.getMasterOutputLevel(0) > 0);
        tap(R.id.playButton);

        // Tempo and time signature share one dialog: plus raises the tempo by one BPM, and a touch
        // at the right edge of the signature group picks its last choice.
        tap(R.id.tempoLayout);
        tap(dialogView(R.id.plusTempoButton));
        View signature = dialogView(R.id.timeSignatureGroup);
        touch(signature, signature.getWidth() - 1, 1, signature.getWidth() - 1, 1);
        assertEquals(121, SoundEngine.tempo);
        assertEquals("121 BPM", text(R.id.tempoLabel));
        assertEquals("6/8", text(R.id.timeSignatureLabel));
        // A 6/8 bar is six eighth notes of 240 ticks each: 6 × 240 = 1440.
        assertEquals(1440, SoundEngine.barTicks);
    }

    @Test
    public void newTrackOfEachTypeAndLoadingASoundIntoIt() {
        startEditor();
        // A drum loads its sounds into channels in its editor: a tap on its row makes a section, a
        // second tap opens it, and the add button under the channels opens the loader.
        tap(R.id.newTrackButton);
        // In the new-track list, option 0 is a Sampler, 1 a drum, 2 audio and 3 a SoundFont
        // player, as the casts show. Each new track is appended and becomes the selected one, so
        // the drum lands at index 3 after the three demo tracks.
        pick(R.id.optionList, 1);
        Drum drum = (Drum) SoundEngine.selectedTrack;
        assertEquals(3, tracks().indexOf(drum));
        touch(20, rowY(3), 20, rowY(3));
        touch(20, rowY(3), 20, rowY(3));
        ViewGroup channels = view(R.id.drumChannelList);
        // The add button is the last child of the channel list, so it is reached by count minus
        // one.
        tap(channels.getChildAt(channels.getChildCount() - 1));
        pickPackSound("Kick");
        back();
        // The picked sound fills the first channel; the same loadResult 0 is expected for the
        // Sampler below.
        assertEquals(Arrays.asList("Kick", 0, 1), Arrays.asList(drum.channels.get(0).fileName, drum.channels.get(0).loadResult, drum.channels.get(0).slot));
        tap(R.id.closeButton);
        // Closing the drum editor and selecting track 0 brings back the track list before the next
        // new track.
        selectTrack(0);

        // A Sampler opens the loader at once.
        tap(R.id.newTrackButton);
        pick(R.id.optionList, 0);
        pickPackSound("Piano");
        back();
        // The new Sampler takes the picked sound's name as its track name.
        assertEquals(0, SoundEngine.selectedTrack.loadResult);
        assertEquals("Piano", text(R.id.trackNameLabel));

        // An audio track opens the file importer; the loader has the pack's loop.
        tap(R.id.newTrackButton);
        pick(R.id.optionList, 2);
        // The audio importer shows first. Back dismisses it and leaves an empty audio track
        // selected, which the load button then fills from the pack.
        assertEquals(app.getString(R.string.import_audio_title), ((TextView) dialogView(R.id.importTitleLabel)).getText().toString());
        back();
        Audio audio = (Audio) SoundEngine.selectedTrack;
        tap(R.id.loadSoundButton);
        pickPackSound("Loop");
        // The label is polled because the audio file finishes loading later.
        until(() -> "Loop".equals(text(R.id.trackNameLabel)));
        back();
        assertTrue(audio.loaded);
        assertEquals(120, audio.sourceTempo);

        // A SoundFont player opens the importer in the fonts folder, then offers the font's presets.
        tap(R.id.newTrackButton);
        pick(R.id.optionList, 3);
        // The font is chosen from the asset list. The option list then offers its presets, and the
        // chosen index 1 becomes both presetIndex and the track name.
        pickNamed(R.id.assetList, "TimGM6mb.sf2");
        pick(R.id.optionList, 1);
        SoundFontPlayer player = (SoundFontPlayer) SoundEngine.selectedTrack;
        assertEquals(1, player.presetIndex);
        assertEquals(player.listPresets().get(1), text(R.id.trackNameLabel));
        // Three demo tracks plus four new ones.
        assertEquals(7, tracks().size());
    }

    @Test
    public void renameAndDeleteATrack() {
        startEditor();
        Track piano = tracks().get(0);
        selectTrack(0);
        // Renaming accepts non-ASCII text and updates both the model and the label.
        tap(R.id.renameButton);
        type("主旋律");
        assertEquals("主旋律", piano.name);
        assertEquals("主旋律", text(R.id.trackNameLabel));
        tap(R.id.renameButton);
        // An empty name is refused with a toast and keeps the old name.
        type("");
        untilToast(R.string.request_name);
        assertEquals("主旋律", piano.name);
        tap(R.id.deleteButton);
        // Delete asks first. The positive button confirms it, the row goes, and no track stays
        // selected, which blanks the name label.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(tracks().contains(piano));
        assertEquals(2, ((ViewGroup) view(R.id.trackList)).getChildCount());
        assertNull(SoundEngine.selectedTrack);
        assertEquals("", text(R.id.trackNameLabel));
    }

    @Test
    public void newProjectEmptiesTheEditor() {
        startEditor();
        // The tempo is raised first so that the reset to 120 BPM by the new project can be seen.
        tap(R.id.tempoLayout);
        tap(dialogView(R.id.plusTempoButton));
        back();
        tap(R.id.newProjectButton);
        // After confirming, the editor has no tracks and no rows, the default tempo, and the
        // new-track button in view.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(tracks().isEmpty());
        assertEquals(0, ((ViewGroup) view(R.id.trackList)).getChildCount());
        assertEquals("120 BPM", text(R.id.tempoLabel));
        assertTrue(view(R.id.newTrackButton).isShown());
    }

    @Test
    public void mixerMasterTrackKeyboardAndSoloOnlyToggles() {
        startEditor();
        // The first row's mute button stands for the per-row controls that the mixer view hides.
        View mute = ((ViewGroup) view(R.id.trackList)).getChildAt(0).findViewById(R.id.muteButton);
        assertTrue(mute.isShown());
        tap(R.id.mixerButton);
        assertFalse(mute.isShown());
        assertTrue(view(R.id.masterVolumeKnob).isShown());
        // The master track button hides the master volume knob again.
        tap(R.id.masterTrackButton);
        assertFalse(view(R.id.masterVolumeKnob).isShown());

        // The on-screen keyboard plays the selected track while a key is held.
        Track piano = tracks().get(0), drum = tracks().get(1);
        selectTrack(0);
        tap(R.id.keyboardButton);
        View keys = view(R.id.keyboardView);
        assertTrue(keys.isShown());
        // The meter is checked between press and release, with no wait, near the bottom left of
        // the keyboard view.
        send(keys, android.view.MotionEvent.ACTION_DOWN, 10, keys.getHeight() - 5);
        assertTrue(piano.getMeterLevel(0) > 0);
        send(keys, android.view.MotionEvent.ACTION_UP, 10, keys.getHeight() - 5);
        // Release silences the track at once, so the level is exactly zero.
        assertEquals(0f, piano.getMeterLevel(0), 0f);
        tap(R.id.keyboardButton);
        assertFalse(keys.isShown());

        // In the piano section's editor only that track plays, until solo-only is turned off.
        touch(20, rowY(0), 20, rowY(0));
        touch(20, rowY(0), 20, rowY(0));
        // The drum level is polled after solo-only goes off, because output only changes as the
        // engine renders.
        tap(R.id.playButton);
        assertTrue(piano.getMeterLevel(0) > 0);
        assertEquals(0f, drum.getMeterLevel(0), 0f);
        tap(R.id.onlyPlaySoloButton);
        until(() -> drum.getMeterLevel(0) > 0);
        // Stopping playback leaves the transport idle at the end of the test.
        tap(R.id.playButton);
    }

    @Test
    public void aRowsLaneSelectorListsTheLanesOfThatRowsTrack() {
        startEditor();
        Track drum = tracks().get(1);
        selectTrack(1);
        // The auto button brings up each row's lane selector.
        tap(R.id.autoButton);
        // The drum row's selector is kept so it can be tapped while other tracks, or none, are
        // selected.
        View lanes = ((ViewGroup) view(R.id.trackList)).getChildAt(1).findViewById(R.id.autoSelectButton);
        // With the piano track selected, the drum row offers no pitch bend.
        selectTrack(0);
        tap(lanes);
        assertEquals(9, ((ListView) dialogView(R.id.optionList)).getAdapter().getCount());
        // Picking option 3 sets the drum's automationIndex even though the piano track is
        // selected.
        pick(R.id.optionList, 3);
        assertEquals(3, drum.automationIndex);
        // With a section selected, no track is.
        touch(20, rowY(0), 20, rowY(0));
        assertNull(SoundEngine.selectedTrack);
        tap(lanes);
        // The count follows the row's own track, not the selection, so it stays 9 with no track
        // selected.
        assertEquals(9, ((ListView) dialogView(R.id.optionList)).getAdapter().getCount());
    }

    @Test
    public void midiDeviceKeysPlayTheSelectedTrack() {
        startEditor();
        // The activity's private midiManager field is read by reflection, so the test can call it
        // directly.
        com.solderia.coolbeat.midi.MidiDeviceAdapter device = org.robolectric.util.ReflectionHelpers.getField(main, "midiManager");
        ca.b_2 port = new ca.b_2();
        device.a(port);
        untilToast(R.string.midi_attached);
        Track piano = tracks().get(0);
        selectTrack(0);
        device.d(port, 0, 0, 60, 100);
        assertTrue(piano.getMeterLevel(0) > 0);
        device.c(port, 0, 0, 60, 0);
        assertEquals(0f, piano.getMeterLevel(0), 0f);
        device.b(port);
        untilToast(R.string.midi_detached);
    }

    @Test
    public void saveProjectAndExportAudioNeedPro() {
        // The user signed in with QQ earlier; the account is not pro.
        LoginActivity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login.findViewById(R.id.agreeCheckBox));
        tap(login.findViewById(R.id.loginQQButton));
        until(() -> org.robolectric.Shadows.shadowOf(app).getNextStartedActivity() != null);
        int id = PrefsManager.getInstance().getInt("id", -1);
        startEditor();

        tap(R.id.saveProjectButton);
        // Without pro, both save and export open the buy-pro dialog instead of acting.
        assertTrue(dialogView(R.id.buyProButton).isShown());
        back();
        tap(R.id.exportAudioButton);
        assertTrue(dialogView(R.id.buyProButton).isShown());
        back();

        // The server marks the account as pro, but the app only learns this after the refresh in
        // the service dialog.
        server.setPro(id, true);
        tap(R.id.serviceButton);
        tap(dialogView(R.id.refreshProButton));
        untilToast(R.string.refreshing_pro_finish);

        tap(R.id.saveProjectButton);
        // The typed name becomes a .mlp file in the project folder.
        type("我的歌");
        untilToast(R.string.save_success);
        assertTrue(new File(StoragePaths.projectDir + "我的歌.mlp").exists());

        tap(R.id.exportAudioButton);
        tap(dialogView(R.id.exportButton));
        // Exporting before a name is typed is refused with the request-name toast.
        untilToast(R.string.request_name);
        ((TextView) dialogView(R.id.nameInputBar)).setText("混音");
        View format = dialogView(R.id.exportFormatGroup);
        // A touch at the middle of the format group picks a format, and the file checked below has
        // the .wav extension.
        touch(format, format.getWidth() / 2f, 1, format.getWidth() / 2f, 1);
        tap(dialogView(R.id.exportButton));
        // The expected size is a 44-byte WAV header plus 4 s × 44100 frames × 4 bytes per 16-bit
        // stereo frame, which is 705644 bytes.
        untilToast(R.string.export_success);
        // The loop was set over the whole song, two bars at 120 BPM: 4 s of 16-bit stereo.
        assertEquals(44 + 4 * 44100 * 4, new File(StoragePaths.exportAudioDir + "混音.wav").length());
    }
}
