/*
 * Drives the MIDI import browser under Robolectric. It builds a small tree under the MIDI
 * directory and opens the dialog. It then checks the listing's filter and order, stepping into a
 * folder, the path handed to the file-select listener, and the back button.
 */
package app.dialog;

import static app.dialog.DialogTouch.caller;
import static app.dialog.DialogTouch.find;
import static app.dialog.DialogTouch.latestShowing;
import static app.dialog.DialogTouch.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.solderia.coolbeat.R;

import app.project.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImportDialogTest {

    /**
     * Collects the names of the File items the adapter holds, in adapter order, so a whole listing
     * can be compared in one assertion.
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((File) list.getAdapter().getItem(i)).getName());
        return names;
    }

    @Test
    public void browsesFoldersAndReportsThePickedMidiFile() throws Exception {
        Activity activity = caller();
        // The storage directories are prepared before midiDir is used to build the fixture.
        StoragePaths.initDirectories(activity);
        File folder = new File(StoragePaths.midiDir, "歌曲");
        folder.mkdirs();
        File song = new File(folder, "a.mid");
        song.createNewFile();
        // The wav file inside the subfolder and the dot-prefixed file at the top level are the
        // entries the listing must leave out.
        new File(folder, "b.wav").createNewFile();
        new File(StoragePaths.midiDir, "z.mid").createNewFile();
        new File(StoragePaths.midiDir, ".hidden.mid").createNewFile();

        List<String> picked = new ArrayList<>();
        ImportDialog dialog = new ImportDialog(activity);
        dialog.setFileSelectListener(picked::add);
        dialog.open(0, 2);

        ListView list = find(R.id.assetList);
        // Folders first, then the files the MIDI import takes; hidden ones are left out.
        assertEquals(List.of("歌曲", "z.mid"), rows(list));
        // Clicking row 0, the folder, descends into it: the label switches to the folder's name
        // and only the MIDI file inside remains.
        shadowOf(list).performItemClick(0);
        assertEquals("歌曲", ((TextView) find(R.id.currentFolderLabel)).getText().toString());
        assertEquals(List.of("a.mid"), rows(list));
        // Clicking a file row reports its absolute path exactly once, and the dialog is still
        // showing afterwards.
        shadowOf(list).performItemClick(0);
        assertEquals(List.of(song.getAbsolutePath()), picked);
        assertTrue(latestShowing());

        // Back returns to the parent listing, in the same order as before.
        tap(find(R.id.backButton));
        assertEquals(List.of("歌曲", "z.mid"), rows(list));
    }
}
