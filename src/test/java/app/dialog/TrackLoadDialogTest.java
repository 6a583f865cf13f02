/*
 * Tests the sound picker that lists installed packs and their sounds, once for a Sampler track and
 * once for a drum channel. installPack runs after initDirectories and writes one pack folder with
 * a manifest, plus a name list naming that folder. The listener records "pack/sound" strings, and
 * the test also checks the label, which sounds are listed and what a pick writes into engine
 * state.
 */
package app.dialog;

import static app.dialog.DialogTouch.caller;
import static app.dialog.DialogTouch.find;
import static app.dialog.DialogTouch.startEngine;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.UiResources;
import com.solderia.coolbeat.engine.Drum;
import com.solderia.coolbeat.engine.DrumChannel;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.view.SoundPackList;

import app.project.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackLoadDialogTest {

    /**
     * Reads the "name" value of each Map row in the adapter, in order.
     */
    private static List<String> sounds(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add((String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("name"));
        return names;
    }

    /** One installed pack, "鼓组", with an instrument, a drum sample of category 3 and a loop. */
    private static void installPack() throws Exception {
        File pack = new File(StoragePaths.soundPackDir, "鼓组");
        pack.mkdirs();
        // The manifest's asset array holds one entry each of types 0, 1 and 2; only the type 1
        // entry carries a category.
        Files.write(new File(pack, "manifest").toPath(), ("{\"asset\":["
                + "{\"type\":0,\"name\":\"钢琴\"},"
                + "{\"type\":1,\"name\":\"军鼓\",\"category\":3},"
                + "{\"type\":2,\"name\":\"鼓点\",\"tempo\":96}]}").getBytes(StandardCharsets.UTF_8));
        // The name list is a JSON array of installed pack folder names, here just the one written
        // above.
        Files.write(new File(StoragePaths.nameListPath).toPath(), "[\"鼓组\"]".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void listsInstalledPacksAndReportsTheChosenSound() throws Exception {
        Activity activity = caller();
        StoragePaths.initDirectories(activity);
        startEngine(activity);
        installPack();
        List<String> chosen = new ArrayList<>();
        TrackLoadDialog dialog = new TrackLoadDialog(activity);
        dialog.setListener((pack, sound) -> chosen.add(pack + "/" + sound));

        // A new Sampler has nothing loaded: no pack is selected and the list is empty.
        SoundEngine.getInstance().addTrack(0);
        dialog.show(0, 0);
        ListView list = find(R.id.soundList);
        assertEquals(List.of(), sounds(list));
        assertEquals(activity.getString(R.string.track_not_loaded), ((TextView) find(R.id.soundNameLabel)).getText().toString());
        SoundPackList packs = find(R.id.soundPackList);
        // Clicking the pack list's second child selects the installed pack and fills the list with
        // its three sounds in manifest order.
        packs.getChildAt(1).performClick();
        assertEquals(List.of("钢琴", "军鼓", "鼓点"), sounds(list));
        // Picking the first sound reports it to the listener as pack/sound.
        shadowOf(list).performItemClick(0);
        assertEquals(0, UiResources.selectedTrackIndex);
        dialog.hide();

        // A drum channel loaded from the pack opens on that pack, without the instrument; a
        // sample sets the channel's category.
        DrumChannel channel = ((Drum) SoundEngine.getInstance().addTrack(1)).addChannel();
        channel.folder = "鼓组";
        channel.fileName = "军鼓";
        SoundEngine.selectedDrumChannel = channel;
        // For the selected drum channel, the label reads folder/fileName and the type 0 entry is
        // left out of the list.
        dialog.show(2, 1);
        assertEquals("鼓组/军鼓", ((TextView) find(R.id.soundNameLabel)).getText().toString());
        assertEquals(List.of("军鼓", "鼓点"), sounds(list));
        shadowOf(list).performItemClick(0);
        // Picking the sample writes its manifest category, 3, into the channel's slot.
        assertEquals(3, channel.slot);
        // Both picks were reported in order, each as pack/sound.
        assertEquals(List.of("鼓组/钢琴", "鼓组/军鼓"), chosen);
    }
}
