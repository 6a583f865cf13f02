/*
 * Presents the upgrade dialog with buy, complain and restore buttons and routes each click to the
 * matching ProListener method. The instance listens to all three buttons and tells them apart by
 * reference; checked-state changes are ignored.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.UiResources;
import com.solderia.coolbeat.widget.Button;

public class ProDialog implements Button.ButtonListener {
    private Dialog dialog;
    private Button buyButton;
    private Button complainButton;
    private Button restoreButton;

    private ProListener listener;

    public ProDialog(Context context) {
        dialog = new Dialog(context, R.style.DialogStyle);
        View v = View.inflate(context, R.layout.dialog_pro, null);

        // Fixed width and height instead of WRAP_CONTENT, so the layout must fit in 340 by 272 dp.
        int width = UiResources.dpToPx(340);
        int height = UiResources.dpToPx(272);
        dialog.addContentView(v, new ViewGroup.LayoutParams(width, height));

        buyButton = v.findViewById(R.id.buyProButton);
        buyButton.setListener(this);
        complainButton = v.findViewById(R.id.complainButton);
        complainButton.setListener(this);
        restoreButton = v.findViewById(R.id.restoreProButton);
        restoreButton.setListener(this);
    }

    public void show() {
        dialog.show();
    }

    public void setListener(ProListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(Button button) {
        // Every click closes the dialog before notifying. setListener must already have been
        // called, or the callback throws NullPointerException.
        dialog.dismiss();
        if (button == buyButton) {
            listener.onBuyPro();
        } else if (button == complainButton) {
            listener.onComplain();
        } else if (button == restoreButton) {
            listener.onRestorePro();
        }
    }

    @Override
    public void onCheckedChange(Button button, boolean on) {

    }

    public interface ProListener {
        void onComplain();
        void onBuyPro();
        void onRestorePro();
    }
}
