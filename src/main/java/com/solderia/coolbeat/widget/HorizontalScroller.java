/*
 * Horizontal scroll view with fading edges, the scrollbar and the overscroll effect all turned
 * off. It forwards each scroll position change, old and new x, to one ScrollListener.
 */
package com.solderia.coolbeat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class HorizontalScroller extends HorizontalScrollView
{
	private ScrollListener listener = null;

	public HorizontalScroller(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setHorizontalFadingEdgeEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// Passes on only the horizontal offsets and drops the vertical ones.
		if (listener != null) listener.onScrolled(l, oldl);
	}

	public void setCallback(ScrollListener listener)
	{
		this.listener = listener;
	}

	public interface ScrollListener
	{
		void onScrolled(int l, int oldl);
	}
}
