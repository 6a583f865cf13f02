/*
 * Offers two login choices in one dialog and reports which was picked through LoginListener. The
 * instance is the click handler of both buttons and tells them apart by reference. Every click
 * dismisses the dialog before the listener is called, so setListener must be called first.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.coolbeat.R;

public class LoginDialog implements View.OnClickListener {
    private Dialog dialog;
    private View qqButton;
    private View wxButton;

    private LoginListener listener;

    public LoginDialog(Context context) {
        dialog = new Dialog(context, R.style.DialogStyle);
        View view = View.inflate(context, R.layout.dialog_login, null);
        dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        qqButton = view.findViewById(R.id.loginQQButton);
        qqButton.setOnClickListener(this);
        wxButton = view.findViewById(R.id.loginWXButton);
        wxButton.setOnClickListener(this);
    }

    public void show() {
        dialog.show();
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Closing comes before dispatch, so the dialog is gone whichever button was hit, even if
        // the callback throws.
        dialog.dismiss();
        if (view == qqButton) {
            listener.onQQLogin();
        } else if (view == wxButton) {
            listener.onWXLogin();
        }
    }

    public interface LoginListener {
        void onQQLogin();
        void onWXLogin();
    }
}
