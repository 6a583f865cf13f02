/*
 * Collects export settings (file name, format index, quality index and a split-tracks flag) and
 * hands them to an ExportListener when the export button is pressed. The press does not dismiss
 * the dialog; the caller closes it with hide. The listener is set through setListener and is
 * called without a check, so it must be set before the button can be tapped.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.UiResources;
import com.solderia.coolbeat.widget.Button;
import com.solderia.coolbeat.widget.ToggleGroup;

public class ExportDialog {

    public interface ExportListener {
        void onExport(String fileName, int format, int quality, boolean splitTracks);
    }

    private Dialog dialog;
    private EditText nameInput;
    private ToggleGroup formatGroup;
    private ToggleGroup qualityGroup;
    private Button splitButton;

    private ExportListener listener;

    public ExportDialog(Context context)
    {
        dialog = new Dialog(context, R.style.DialogStyle);
        View root = View.inflate(context, R.layout.dialog_export, null);
        dialog.addContentView(root, new ViewGroup.LayoutParams(UiResources.dpToPx(350), ViewGroup.LayoutParams.WRAP_CONTENT));

        nameInput = root.findViewById(R.id.nameInputBar);
        formatGroup = root.findViewById(R.id.exportFormatGroup);
        // Label order defines the format index sent to the listener: 0 is MP3, 1 is WAV, 2 is
        // MIDI.
        formatGroup.setLabels(new String[]{"MP3", "WAV", "MIDI"});
        qualityGroup = root.findViewById(R.id.mp3QualityGroup);
        // Quality index 0 is 192 kbps and 1 is 320 kbps; it is read and sent whatever format is
        // chosen.
        qualityGroup.setLabels(new String[]{ "192kbps", "320kbps" });
        splitButton = root.findViewById(R.id.splitTrackButton);

        Button exportButton = root.findViewById(R.id.exportButton);
        exportButton.setListener(new Button.ButtonListener() {
            @Override
            public void onClick(Button button) {
                // The name is passed as typed, with no trimming or extension added here; an empty
                // field yields an empty string.
                String fileName = nameInput.getText().toString();
                int format = formatGroup.currentIndex;
                int quality = qualityGroup.currentIndex;
                // All four values are read at press time, so they reflect the controls as they are
                // when export is tapped.
                boolean splitTracks = splitButton.isChecked();
                listener.onExport(fileName, format, quality, splitTracks);
            }

            @Override
            public void onCheckedChange(Button button, boolean checked) {
            }
        });
    }

    public void show()
    {
        dialog.show();
    }

    public void hide()
    {
        dialog.dismiss();
    }

    public void setListener(ExportListener listener)
    {
        this.listener = listener;
    }
}
