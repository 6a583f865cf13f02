package com.solderia.coolbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import app.project.StoragePaths;

import com.solderia.coolbeat.engine.Audio;
import com.solderia.coolbeat.engine.Section;
import com.solderia.coolbeat.engine.SoundEngine;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A WAV imported into the demo's audio track, then edited in the audio editor. The clip is one
 * second (960 ticks at 120 BPM): half a second of a 440 Hz tone, then half a second of silence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class AudioEditTest extends EditorBase {
    private static final int HALF = 22050 / 2;   // frames of the file, at 22050 Hz mono
    private Audio audio;
    private Section section;

    /** Writes the clip to the storage root, imports it and opens the audio section's editor. */
    private void importClip() throws IOException {
        ByteBuffer wav = ByteBuffer.allocate(44 + 4 * HALF).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 4 * HALF).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(22050).putInt(44100).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(4 * HALF);
        for (int i = 0; i < HALF; i++)
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 22050)));
        Files.write(new File(Environment.getExternalStorageDirectory(), "tone.wav").toPath(), wav.array());
        startEditor();
        selectTrack(2);
        audio = (Audio) SoundEngine.selectedTrack;
        tap(R.id.importAudioButton);
        pickNamed(R.id.assetList, "tone.wav");
        until(() -> "tone".equals(((android.widget.TextView) view(R.id.trackNameLabel)).getText().toString()));
        back();
    }

    private void openClip() {
        touch(20, rowY(2), 20, rowY(2));
        tap(R.id.editSectionButton);
        section = SoundEngine.selectedSection;
    }

    /** Presses an edit button and waits for its worker; an edit ends by enabling undo. */
    private void edit(int button) {
        tap(button);
        finished(button != R.id.undoButton);
    }

    private void finished(boolean edited) {
        untilIdle();
        if (edited)
            until(() -> view(R.id.undoButton).isEnabled());
    }

    /** Confirms the process dialog with its slider at the right end. */
    private void processAtMost(int button) {
        tap(button);
        View slider = dialogView(R.id.audioProcessSlider);
        touch(slider, slider.getWidth() - 1, slider.getHeight() / 2f, slider.getWidth() - 1, slider.getHeight() / 2f);
        tap(dialogView(R.id.audioProcessButton));
        finished(true);
    }

    /** Exports the selection and reads its raw 16-bit stereo samples at 44100 Hz. */
    private short[] exported(String name) throws IOException {
        tap(R.id.exportSelectionButton);
        type(name);
        assertTrue(new File(StoragePaths.clipDir + name + ".wav").exists());
        byte[] bytes = Files.readAllBytes(new File(StoragePaths.audioDataDir + name).toPath());
        short[] pcm = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        return pcm;
    }

    /** Largest left sample over frames [from, to). */
    private static int peak(short[] pcm, int from, int to) {
        int p = 0;
        for (int i = from; i < to; i++)
            p = Math.max(p, Math.abs(pcm[2 * i]));
        return p;
    }

    private static int crossings(short[] pcm) {
        int n = 0;
        for (int i = 1; i < pcm.length / 2; i++)
            if ((pcm[2 * i - 2] < 0) != (pcm[2 * i] < 0))
                n++;
        return n;
    }

    @Test
    public void importAWavFileAsAudio() throws IOException {
        importClip();
        assertEquals("用户素材", audio.folder);
        assertEquals("tone", audio.fileName);
        assertTrue(new File(StoragePaths.audioDataDir + "tone").exists());
        // Resampled to the engine's 44100 Hz, the clip keeps its one second.
        assertEquals(960, audio.getLength());
    }

    @Test
    public void cropReverseFadeOutFadeInUndoAndExportSelection() throws IOException {
        importClip();
        openClip();
        assertFalse(view(R.id.undoButton).isEnabled());
        // The clip's ends dragged a quarter of it inwards leave the end of the tone and the start of the silence.
        touch(0, 100, 60, 100);
        touch(240, 100, 180, 100);
        assertEquals(240, section.fadeIn);
        assertEquals(240, section.fadeOut);
        edit(R.id.cropAudioButton);
        assertEquals(480, audio.getLength());
        assertEquals(0, section.fadeIn + section.fadeOut);
        assertTrue(view(R.id.undoButton).isEnabled());
        short[] cropped = exported("cropped");
        assertTrue(peak(cropped, 0, HALF) > 7000);
        assertTrue(peak(cropped, HALF + 500, 2 * HALF) < 50);

        edit(R.id.reverseButton);
        short[] reversed = exported("reversed");
        assertTrue(peak(reversed, 0, HALF - 500) < 50);
        assertTrue(peak(reversed, HALF, 2 * HALF) > 7000);

        // Undone, the tone comes first again; a fade-out leaves its start loud.
        edit(R.id.undoButton);
        edit(R.id.fadeOutButton);
        short[] fadedOut = exported("fadedOut");
        assertTrue(peak(fadedOut, 0, 500) > 7000);
        assertTrue(peak(fadedOut, HALF - 500, HALF) < 4500);

        edit(R.id.undoButton);
        edit(R.id.fadeInButton);
        short[] fadedIn = exported("fadedIn");
        assertTrue(peak(fadedIn, 0, 500) < 500);
        assertTrue(peak(fadedIn, HALF - 500, HALF) > 3500);

        // Undoing every edit reloads the imported file with its trims.
        edit(R.id.undoButton);
        edit(R.id.undoButton);
        assertEquals(960, audio.getLength());
        assertEquals(240, section.fadeIn);
        assertEquals(240, section.fadeOut);
        assertFalse(view(R.id.undoButton).isEnabled());
    }

    @Test
    public void alignTempoKeepsAskingForATempoFrom20To400() throws IOException {
        importClip();
        openClip();
        tap(R.id.alignTempoButton);
        type("401");
        untilToast(R.string.invalid_bpm);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertFalse(view(R.id.undoButton).isEnabled());
    }

    @Test
    public void gainChangeRateAlignTempoAndTranspose() throws IOException {
        importClip();
        openClip();
        processAtMost(R.id.audioGainButton);
        int louder = peak(exported("louder"), 0, 2 * HALF);
        assertTrue("" + louder, louder > 15000);

        processAtMost(R.id.changeRateButton);
        assertEquals(960 / 5, audio.getLength(), 2);
        edit(R.id.undoButton);

        // A clip at 60 BPM aligned to the project's 120 plays twice as fast at the same pitch.
        tap(R.id.alignTempoButton);
        type("60");
        finished(true);
        assertEquals(480, audio.getLength(), 10);
        edit(R.id.undoButton);

        edit(R.id.undoButton);
        int before = crossings(exported("original"));
        processAtMost(R.id.transposeButton);
        assertEquals(960, audio.getLength(), 10);
        int after = crossings(exported("octaveUp"));
        assertTrue(before + " " + after, after > 1.8 * before && after < 2.2 * before);

        // Closing with edits keeps the edited clip under a new name.
        tap(R.id.closeButton);
        type("高八度");
        until(() -> view(R.id.trackList).isShown());
        assertEquals("高八度", audio.fileName);
        assertTrue(new File(StoragePaths.clipDir + "高八度.wav").exists());
        assertEquals(0, new File(StoragePaths.audioEditCacheDir).list().length);
    }
}
