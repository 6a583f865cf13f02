/*
 * Shows a dialog with a single button that reports a storage permission request to
 * PermissionListener. Because it cannot be cancelled, the dialog stays on screen until the caller
 * calls hide.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.widget.Button;

public class PermissionDialog {
    private Dialog dialog;
    private PermissionListener listener;

    public PermissionDialog(Context context) {
        dialog = new Dialog(context, R.style.DialogStyle);
        // With cancelling off, back press and outside touches do nothing, so hide is the only way
        // to close the dialog.
        dialog.setCancelable(false);

        View view = View.inflate(context, R.layout.dialog_permission, null);
        // 320 dp scaled by density, e.g. 1.5 gives 480 px.
        int wPx = (int) (320 * context.getResources().getDisplayMetrics().density);
        dialog.addContentView(view, new ViewGroup.LayoutParams(wPx, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button storagePermButton = view.findViewById(R.id.storagePermButton);
        storagePermButton.setListener(new Button.ButtonListener() {
            @Override
            public void onCheckedChange(Button button, boolean on) {

            }

            @Override
            public void onClick(Button button) {
                // The click does not dismiss; the caller decides when to hide. setListener must
                // have been called before any click.
                listener.onStoragePermission();
            }
        });

    }

    public void show() {
        dialog.show();
    }

    public void hide() {
        dialog.dismiss();
    }

    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }

    public interface PermissionListener {
        void onStoragePermission();
    }
}
