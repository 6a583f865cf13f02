/*
 * Fills in the export dialog, exports twice through one shown dialog and checks both reported
 * option sets. After the second export the dialog is still showing.
 */
package app.dialog;

import static app.dialog.DialogTouch.caller;
import static app.dialog.DialogTouch.find;
import static app.dialog.DialogTouch.latestShowing;
import static app.dialog.DialogTouch.tap;
import static app.dialog.DialogTouch.tapAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.widget.ToggleGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExportDialogTest {

    @Test
    public void reportsTheChosenOptionsAndStaysOpen() {
        List<String> exports = new ArrayList<>();
        ExportDialog dialog = new ExportDialog(caller());
        dialog.setListener((name, format, quality, split) -> exports.add(name + "," + format + "," + quality + "," + split));
        dialog.show();

        ((EditText) find(R.id.nameInputBar)).setText("我的歌");
        ToggleGroup format = find(R.id.exportFormatGroup);
        // A tap at five sixths of the width lands in the last third of the group.
        tapAt(format, format.getWidth() * 5 / 6f, format.getHeight() / 2f); // MIDI, the third
        ToggleGroup quality = find(R.id.mp3QualityGroup);
        // A tap at three quarters of the width lands in the right half; index 1 is expected.
        tapAt(quality, quality.getWidth() * 3 / 4f, quality.getHeight() / 2f); // 320kbps
        tap(find(R.id.splitTrackButton));
        tap(find(R.id.exportButton));
        // Defaults after a second export with the split toggled off again.
        tap(find(R.id.splitTrackButton));
        // A tap one pixel from the left edge picks the first format, index 0. Quality was not
        // tapped again, so it stays 1.
        tapAt(format, 1, format.getHeight() / 2f);
        tap(find(R.id.exportButton));

        // Exporting does not close the dialog.
        assertTrue(latestShowing());
        assertEquals(List.of("我的歌,2,1,true", "我的歌,0,1,false"), exports);
    }
}
