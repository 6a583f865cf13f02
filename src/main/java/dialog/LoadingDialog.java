package dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A modal progress message. dismiss() may be called from any thread.
 */
public class LoadingDialog extends ProgressDialog
{
	public LoadingDialog(Context context)
	{
		super(context);
	}

	public void showMessage(int resId)
	{
		setMessage(getContext().getString(resId));
		show();
	}
}
