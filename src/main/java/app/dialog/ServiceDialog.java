/*
 * Shows a support dialog whose three buttons are reported to ServiceListener as the ACTION_
 * constants. The instance listens to every button and matches the clicked one by reference. On
 * each show call, the group row is shown or hidden from a stored boolean preference.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.widget.Button;

import app.files.PrefsManager;

public class ServiceDialog implements Button.ButtonListener {
    /**
     * Codes passed to ServiceListener.onAction, one per button.
     */
    public static final int ACTION_EMAIL = 0;
    public static final int ACTION_COPY_QQ_GROUP = 1;
    public static final int ACTION_REFRESH_PRO = 2;

    private Dialog dialog;
    private Button emailButton;
    private View qqGroupLayout;
    private Button copyQQButton;
    private Button refreshProButton;

    private ServiceListener listener;

    public ServiceDialog(Context context) {
        dialog = new Dialog(context, R.style.DialogStyle);
        View v = View.inflate(context, R.layout.dialog_service, null);
        dialog.addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        emailButton = v.findViewById(R.id.sendEmailButton);
        emailButton.setListener(this);

        qqGroupLayout = v.findViewById(R.id.qqGroupLayout);
        copyQQButton = v.findViewById(R.id.copyQQGroupButton);
        copyQQButton.setListener(this);

        refreshProButton = v.findViewById(R.id.refreshProButton);
        refreshProButton.setListener(this);
    }

    public void show() {
        // Read on every show, so a change to the "ctft" preference takes effect at the next
        // opening; a missing key counts as false and hides the row.
        boolean loginQQ = PrefsManager.getInstance().getBoolean("ctft", false);
        if (loginQQ) {
            qqGroupLayout.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the row takes no space and the WRAP_CONTENT dialog
            // shrinks.
            qqGroupLayout.setVisibility(View.GONE);
        }
        dialog.show();
    }

    public void setListener(ServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(Button button) {
        // The dialog is not dismissed here, so several actions can be taken in one visit.
        // setListener must have been called before any click.
        if (button == emailButton) {
            listener.onAction(ACTION_EMAIL);
        } else if (button == copyQQButton) {
            listener.onAction(ACTION_COPY_QQ_GROUP);
        } else if (button == refreshProButton) {
            listener.onAction(ACTION_REFRESH_PRO);
        }
    }

    @Override
    public void onCheckedChange(Button button, boolean on) {

    }

    public interface ServiceListener {
        void onAction(int action);
    }
}
