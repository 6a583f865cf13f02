package app.files;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts of a string resource or a plain text. Every call is posted to the main thread, so
 * worker threads may call it too.
 */
public class ToastHelper
{
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ToastHelper(Context context)
	{
		this.context = context;
	}

	private void post(final CharSequence text, final int duration)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(context, text, duration).show();
			}
		});
	}

	public void showToast(String text)
	{
		post(text, Toast.LENGTH_SHORT);
	}

	public void showToast(int resId)
	{
		post(context.getString(resId), Toast.LENGTH_SHORT);
	}

	public void showError(int resId)
	{
		showToast(resId);
	}

	public void show(int resId)
	{
		showToast(resId);
	}

	public void showShort(int resId)
	{
		showToast(resId);
	}

	public void showTip(int resId)
	{
		showToast(resId);
	}

	public void showMessageResource(int resId)
	{
		showToast(resId);
	}

	public void showLong(int resId)
	{
		post(context.getString(resId), Toast.LENGTH_LONG);
	}

	public void showMessage(int resId)
	{
		showLong(resId);
	}
}
