/*
 * Pairs an effects list with a settings panel in one dialog: picking an entry in the FXList calls
 * onSelected, which switches the FXPanel to that entry's page. Before displaying, show refreshes
 * the list through updateSelection and updateBulbs, then sets the panel page from the list's
 * selectedIndex.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.view.FXList;
import com.solderia.coolbeat.view.FXPanel;

public class FxDialog implements FXList.FXListListener {

    private Dialog dialog;
    private FXList fxList;
    public FXPanel fxPanel;

    public FxDialog(Context context)
    {
        dialog = new Dialog(context, R.style.DialogStyle);
        View root = View.inflate(context, R.layout.dialog_fx, null);
        // Sized to its content in both directions rather than to a fixed width.
        dialog.addContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        fxList = root.findViewById(R.id.fxList);
        fxList.setCallback(this);
        fxPanel = root.findViewById(R.id.fxPanel);
    }

    public void show()
    {
        fxList.updateSelection();
        fxList.updateBulbs();
        // The panel page is taken from selectedIndex only after the list has been refreshed.
        fxPanel.updatePage(fxList.selectedIndex);
        dialog.show();
    }

    public void hide()
    {
        dialog.dismiss();
    }

    @Override
    public void onSelected(int index) {
        fxPanel.updatePage(index);
    }
}
