package dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Asks the user to confirm an action and reports the action with the choice: true for OK, false
 * for cancel.
 */
public class ConfirmDialog
{
	public enum Action
	{
		VerifyDeregister, DoDeregister
	}

	public interface Listener
	{
		void onConfirm(Action action, boolean isConfirm);
	}

	private final Context context;
	private final Listener listener;

	public ConfirmDialog(Context context, Listener listener)
	{
		this.context = context;
		this.listener = listener;
	}

	public void show(final Action action, String title, String message, String okText, String cancelText)
	{
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(okText, (dialog, which) -> listener.onConfirm(action, true))
				.setNegativeButton(cancelText, (dialog, which) -> listener.onConfirm(action, false))
				.create().show();
	}
}
