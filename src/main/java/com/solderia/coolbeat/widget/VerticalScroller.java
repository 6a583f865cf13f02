/*
 * A ScrollView without scroll bar, fading edge or overscroll, whose scrolling can be switched off
 * and whose vertical offset changes are reported to one callback.
 */
package com.solderia.coolbeat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VerticalScroller extends ScrollView {

    public interface OnScrollListener {
        void onScroll(int currentY, int previousY);
    }

    /**
     * Null means no one is notified.
     */
    private OnScrollListener callback = null;

    private boolean scrollEnabled = true;

    public VerticalScroller(Context context, AttributeSet attrs) {
        super(context, attrs);

        setVerticalScrollBarEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }

    public void setCallback(OnScrollListener callback) {
        this.callback = callback;
    }

    /**
     * When disabled it never intercepts, so child views receive every touch of a drag.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollEnabled ? super.onInterceptTouchEvent(ev) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When disabled, touches that reach the scroller itself don't scroll it either.
        return scrollEnabled && super.onTouchEvent(ev);
    }

    /**
     * Passes only the new and previous vertical offsets; the horizontal ones are dropped.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callback != null) {
            callback.onScroll(t, oldt);
        }
    }
}
