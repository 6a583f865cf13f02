/*
 * Draws a track with a filled part and a round thumb, horizontal or vertical, and lets the user
 * drag the thumb to set a value from 0 to 1. onDraw turns value into the thumb's pixel offset and
 * stores it in thumbPosition, which onTouchEvent reads on a press to tell whether the thumb was
 * grabbed. Vertical mode rotates the canvas, so both methods swap width and height and work along
 * the track's length.
 */
package com.solderia.coolbeat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.coolbeat.R;

import com.solderia.coolbeat.UiResources;
import android.support.v4.content.res.ResourcesCompat;

public class Slider extends View {

    public interface OnValueChangeListener {
        void onValueChanged (Slider view, float value);
    }

    public OnValueChangeListener listener = null;
    public float value = 0.5F;
    public int thumbPosition;
    public float grabOffset;
    public boolean dragging;
    public boolean vertical;
    public boolean balance;
    public float balanceRatio = 0.5F;
    public final Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);
    public final RectF trackRect = new RectF ();

    public Slider(Context context) {
        this (context, null);
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getValue() {
        return value;
    }

    @Override
    public void onDraw (Canvas canvas) {
        int border = UiResources.dpToPx (3);
        int radius = UiResources.dpToPx (2);
        int width = vertical ? getHeight () : getWidth ();
        int height = vertical ? getWidth () : getHeight ();
        int offset = (height - border) / 2;
        int center = height / 2;
        // Equals value * (width - height), the thumb's left edge, since the thumb is a circle of
        // diameter height; e.g. width 300, height 40, value 0.5 gives 130.
        thumbPosition = ((int) ((value / (100F / (width - height))) * 100));
        if (vertical) {
            canvas.save ();
            // With the translate below, drawing x = 0 lands on the bottom edge, so value 0 sits at
            // the bottom.
            canvas.rotate (-90);
            canvas.translate (-getHeight (), 0);
        }
        trackRect.set (radius, offset, width - radius, height - offset);
        paint.setColor (0x30ffffff);
        canvas.drawRoundRect (trackRect, border, border, paint);
        if (balance) {
            // Balance mode fills from the point at balanceRatio along the track to the thumb
            // centre, not from the left end.
            trackRect.set (trackRect.left + (trackRect.width () * balanceRatio), trackRect.top, thumbPosition + center, trackRect.bottom);
        } else {
            trackRect.set (trackRect.left, trackRect.top, thumbPosition + center, trackRect.bottom);
        }
        paint.setColor (ResourcesCompat.getColor (getResources (), R.color.blue, null));
        canvas.drawRoundRect (trackRect, border, border, paint);
        trackRect.set (thumbPosition, 0, thumbPosition + height, height);
        paint.setColor (Color.WHITE);
        canvas.drawOval (trackRect, paint);
        if (vertical) {
            canvas.restore ();
        }
    }

    @Override
    @SuppressLint ("ClickableViewAccessibility")
    public boolean onTouchEvent (MotionEvent e) {
        float touch = Math.round (vertical ? e.getY () : e.getX ());
        int height = vertical ? getWidth () : getHeight ();
        int width = vertical ? getHeight () : getWidth ();
        if (e.getAction () == MotionEvent.ACTION_DOWN) {
            // A vertical thumb is drawn rotated, so on screen its upper edge sits at
            // width - height - thumbPosition.
            int thumb = vertical ? width - height - thumbPosition : thumbPosition;
            if (touch > thumb && touch < thumb + height) {
                // Keeps the thumb from jumping under the finger while dragging.
                grabOffset = thumb - touch;
            }
            dragging = true;
        } else if (e.getAction () == MotionEvent.ACTION_MOVE && dragging) {
            float position = touch + grabOffset;
            if (position > -height && position < width) {
                // Equals position / (width - height), the inverse of onDraw; e.g. width 300,
                // height 40, a press at 150 on the thumb at 130 and a move to 200 give 180 / 260,
                // about 0.69.
                this.value = (100F / (width - height)) * position / 100F;
                // Screen y grows downward while a vertical value grows upward.
                if (vertical) this.value = 1.0F - this.value;
                if (this.value < 0) this.value = 0;
                if (this.value > 1) this.value = 1;
                if (listener != null) listener.onValueChanged (this, this.value);
            }
            invalidate ();
        } else if (e.getAction () == MotionEvent.ACTION_UP) {
            dragging = false;
        }
        // Claiming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setBalance (boolean balance) {
        this.balance = balance;
        invalidate ();
    }

    public void setBalanceRatio (float ratio) {
        this.balanceRatio = ratio;
        invalidate ();
    }

    public void setListener (OnValueChangeListener listener) {
        this.listener = listener;
    }

    public void setValue (float value) {
        // Neither clamped nor reported to the listener.
        this.value = value;
        invalidate ();
    }

    public void setVertical (boolean vertical) {
        this.vertical = vertical;
        invalidate ();
    }

}
