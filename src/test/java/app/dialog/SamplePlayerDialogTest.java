/*
 * Checks the sample preview dialog against Robolectric's ShadowMediaPlayer. play starts playback
 * and shows the dialog, the play button pauses, and dismissing releases the player. Media info or
 * an exception is registered for each path first, and the create listener captures each player's
 * shadow so its state can be read. The main looper is idled after play and after dismiss, so
 * posted work has run before any state is checked.
 */
package app.dialog;

import static app.dialog.DialogTouch.caller;
import static app.dialog.DialogTouch.find;
import static app.dialog.DialogTouch.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SamplePlayerDialogTest {

    @Test
    public void playsPausesAndReleasesOnClose() {
        String path = "/sdcard/CoolBeat/我的音频片段/loop.wav";
        // Registers a clip of 4000 ms with no preparation delay, so the shadow player accepts this
        // path as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(4000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        SamplePlayerDialog dialog = new SamplePlayerDialog(caller());
        dialog.play(path);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer player = players.get(0);
        Button playButton = find(R.id.playButton);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // The play button is checked while the player is started.
        assertTrue(playButton.isChecked());

        tap(playButton);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // END is the state after release, so closing the dialog frees the player.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void aFileThatCannotBeOpenedIsNotPlayed() {
        String path = "/sdcard/CoolBeat/我的音频片段/gone.wav";
        // Setting this path as the data source throws the registered IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("gone"));
        new SamplePlayerDialog(caller()).play(path);
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog was ever shown, so the failure is handled before show.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
