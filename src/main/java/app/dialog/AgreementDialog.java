/*
 * Shows a modal that cannot be cancelled, with two tappable labels and two buttons, and reports
 * which one was touched to a single AgreementListener as one of four int codes. Labels are wired
 * through View.OnClickListener and buttons through the widget's ButtonListener, so the class
 * implements both. Each handler dismisses the dialog before reporting, so any choice closes it.
 * setListener has to be called before the user can tap, because the handlers call the listener
 * directly.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.UiResources;
import com.solderia.coolbeat.widget.Button;
import com.solderia.coolbeat.widget.Label;

public class AgreementDialog implements View.OnClickListener, Button.ButtonListener {

    /**
     * Codes passed to onChoice: the first two come from label taps and the last two from the
     * buttons.
     */
    public static final int USER_AGREEMENT = 0;
    public static final int PRIVACY_POLICY = 1;
    public static final int AGREE = 2;
    public static final int DISAGREE = 3;

    public interface AgreementListener {
        void onChoice(int type);
    }

    private Dialog dialog;
    private AgreementListener listener;

    private Label userAgreementLabel;
    private Label privacyPolicyLabel;
    private Button agreeButton;
    private Button disagreeButton;

    public AgreementDialog(Context context)
    {
        dialog = new Dialog(context, R.style.DialogStyle);
        // The back key and outside taps cannot close it, so the four controls are the only way
        // out.
        dialog.setCancelable(false);
        View root = View.inflate(context, R.layout.dialog_agreement, null);
        // Fixed 360 dp width converted to pixels; the height follows the inflated content.
        dialog.addContentView(root, new ViewGroup.LayoutParams(UiResources.dpToPx(360), ViewGroup.LayoutParams.WRAP_CONTENT));
        userAgreementLabel = root.findViewById(R.id.userAgreementLabel);
        userAgreementLabel.setOnClickListener(this);
        privacyPolicyLabel = root.findViewById(R.id.privacyPolicyLabel);
        privacyPolicyLabel.setOnClickListener(this);
        agreeButton = root.findViewById(R.id.agreeButton);
        agreeButton.setListener(this);
        disagreeButton = root.findViewById(R.id.disagreeButton);
        disagreeButton.setListener(this);
    }

    public void show() {
        dialog.show();
    }

    public void setListener(AgreementListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed first, so it is already closed when the listener's onChoice
        // runs.
        dialog.dismiss();
        if(v == userAgreementLabel) listener.onChoice(USER_AGREEMENT);
        else if(v == privacyPolicyLabel) listener.onChoice(PRIVACY_POLICY);
    }

    @Override
    public void onClick(Button button) {
        dialog.dismiss();
        if(button == agreeButton)
            listener.onChoice(AGREE);
        else if(button == disagreeButton)
            listener.onChoice(DISAGREE);
    }

    /**
     * Check-state changes are not used by this dialog.
     */
    @Override
    public void onCheckedChange(Button button, boolean checked) {
    }
}
