/*
 * A ClickableSpan that passes taps to the given listener and draws its text in a fixed colour.
 */
package util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A tappable run of text in its own colour.
 */
public class LinkSpan extends ClickableSpan
{
	private final int color;
	private final View.OnClickListener listener;

	public LinkSpan(int color, View.OnClickListener listener)
	{
		this.color = color;
		this.listener = listener;
	}

	@Override
	public void onClick(View view)
	{
		listener.onClick(view);
	}

	@Override
	public void updateDrawState(TextPaint paint)
	{
		// Without a call to super, ClickableSpan's default link colour and underline are not
		// applied.
		paint.setColor(color);
	}
}
