/*
 * A horizontal scroll view with fading edges, scrollbar and overscroll turned off, which reports
 * horizontal scroll changes to an optional listener.
 */
package com.solderia.coolbeat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class HorizontalScroller extends HorizontalScrollView
{
    public interface ScrollListener
    {
        void onScrolled(int x, int oldX);
    }

    public ScrollListener callback = null;

    public HorizontalScroller(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setHorizontalFadingEdgeEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    public void onScrollChanged(int x, int y, int oldX, int oldY)
    {
        // Only the horizontal positions are passed on and the vertical ones are dropped. Nothing
        // is reported until a callback is set.
        if (callback != null)
        {
            callback.onScrolled(x, oldX);
        }
    }

    public void setCallback(ScrollListener callback)
    {
        this.callback = callback;
    }
}
