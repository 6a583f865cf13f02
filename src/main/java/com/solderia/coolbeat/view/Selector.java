/*
 * Shows one label from an array as the button text and steps through the array either by taps,
 * which move forward and wrap, or by vertical drags, which move a fractional position truncated to
 * an index. setLabels must come before any method that reads labels, and it chooses the input
 * mode; both input paths report the new index to the listener.
 */
package com.solderia.coolbeat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import android.support.annotation.Nullable;

/*
Selector

A simple touch selector. Next value on click by default, swipe up or down if preferred.
*/

@SuppressLint("AppCompatCustomView")
public class Selector extends Button {

    public interface OnSelectListener {
        void onSelected (Selector view, int value);
    }

    public int currentIndex;
    /**
     * Fractional index used by drags so small scroll steps add up before the index changes.
     */
    public float position;
    public String[] labels;
    public OnSelectListener listener;
    public GestureDetector gestureDetector;

    public Selector(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setGravity (Gravity.CENTER);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public String getLabelAt (int index) {
        if (index >= 0 && index < labels.length) return labels[index];
        return null;
    }

    // Scroll up selects next item, scroll down selects previous item.

    private class TouchListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceY is positive while the finger moves up, so 50 px of upward drag is one
            // step; e.g. from 1.0, three events of 20 px give 1.4, 1.8, 2.2, i.e. index 1, 1, 2.
            float delta = 0.02F * distanceY;
            // Clamped, not wrapped, unlike taps.
            position = Math.max (0, Math.min (labels.length - 1, position + delta));
            Selector.this.currentIndex = (int) position;
            Selector.this.setText (labels [currentIndex]);
            // Fires on every scroll event, even when the index is unchanged.
            if (listener != null) listener.onSelected (Selector.this, currentIndex);
            return super.onScroll (e1, e2, distanceX, distanceY);
        }

    }

    // Next value, wrapping around to the first

    public final void advance(View view) {
        if (++currentIndex >= labels.length) {
            currentIndex = 0;
        }
        setCurrentIndex (currentIndex);
        if (listener != null) listener.onSelected (this, currentIndex);
    }

    public void setLabels (String[] options, boolean gesture) {
        labels = options;
        setCurrentIndex (0);
        if (gesture) {
            gestureDetector = new GestureDetector (getContext (), new TouchListener ());
            setOnTouchListener(new OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch (View v, MotionEvent event) {
                    // Consuming every touch means taps never reach a click listener in this mode.
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });
        } else setOnClickListener(v -> advance(v));
    }

    public void setCurrentIndex (int index) {
        // Out-of-range indices are ignored, and this path never notifies the listener.
        if (index >= 0 && index < labels.length) {
            currentIndex = index;
            position = currentIndex;
            setText (labels [index]);
        }
    }

    public void setListener (OnSelectListener listener) {
        this.listener = listener;
    }

}
