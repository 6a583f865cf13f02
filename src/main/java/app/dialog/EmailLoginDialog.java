/*
 * Collects an email address and password in a styled dialog and passes both to an
 * EmailLoginListener when the login button is clicked. The constructor inflates the layout, sizes
 * it and wires the button once. After that, show and hide only toggle the same Dialog, so one
 * instance can be opened repeatedly.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.widget.Button;

public class EmailLoginDialog {
    private Dialog dialog;
    private EditText emailField;
    private EditText passwordField;
    private EmailLoginListener listener;
    public EmailLoginDialog(Context context) {
        dialog = new Dialog(context, R.style.DialogStyle);
        View view = View.inflate(context, R.layout.dialog_login_email, null);
        // 330 dp converted to pixels by screen density, e.g. density 2.0 gives 660 px; the int
        // cast drops any fraction.
        int wPx = (int) (330 * context.getResources().getDisplayMetrics().density);
        dialog.addContentView(view, new ViewGroup.LayoutParams(wPx, ViewGroup.LayoutParams.WRAP_CONTENT));

        emailField = view.findViewById(R.id.emailInputBar);
        passwordField = view.findViewById(R.id.passwordInputBar);
        Button loginButton = view.findViewById(R.id.loginButton);
        // Only onClick acts; checked-state changes are ignored.
        loginButton.setListener(new Button.ButtonListener(){
            @Override
            public void onCheckedChange(Button button, boolean on) {

            }

            @Override
            public void onClick(Button button) {
                // Text is read at click time with no checks, so empty fields arrive as empty
                // strings. setListener must have been called first.
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                listener.onLogin(email, password);
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public void hide() {
        // Dismisses the Dialog, but the fields keep their views, so a later show on this instance
        // reuses them.
        dialog.dismiss();
    }

    public void setListener(EmailLoginListener listener) {
        this.listener = listener;
    }

    public interface EmailLoginListener {
        void onLogin(String email, String password);
    }
}
