/*
 * Shows every label side by side in equal segments and highlights the selected one; a press on a
 * segment selects it. onDraw splits the width between the insets by the label count, while
 * onTouchEvent divides the full width, so segment edges for drawing and for touch differ by up to
 * the inset. Nothing beyond the background is drawn and no touch is handled until setLabels gives
 * a non-null array.
 */
package com.solderia.coolbeat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.coolbeat.R;

import com.solderia.coolbeat.UiResources;
import android.support.v4.content.res.ResourcesCompat;

/*
ToggleGroup

Simple multi-option selector. All options visible.
*/

public class ToggleGroup extends View {

    public interface OnIndexChangeListener {
        void onIndexChanged(ToggleGroup view, int selectedIndex);
    }

    public int selectedIndex;
    public String[] labels;
    public OnIndexChangeListener listener;
    public final Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);
    public final Rect textBounds;
    public final RectF trackRect;

    public ToggleGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign (Paint.Align.CENTER);
        paint.setStyle (Paint.Style.FILL);
        paint.setTextSize (UiResources.dpToPx (12));
        textBounds = new Rect();
        trackRect = new RectF();
    }

    // Simple rect, rounded corners, label in each segment

    @Override
    public void onDraw (Canvas canvas) {
        int radius = getHeight () / 2;
        int inset = UiResources.dpToPx (4);
        paint.setColor (0x30000000);
        trackRect.set (0, 0, getWidth(), getHeight());
        canvas.drawRoundRect (trackRect, radius, radius, paint);
        if (labels == null) return;
        int offset = (getHeight () - inset * 2) / 2;
        // Integer division; e.g. width 300, inset 8 and three labels give 94 px segments, the
        // second spanning 102..196.
        int segmentWidth = (getWidth () - inset * 2) / labels.length;
        for(int x = 0; x < labels.length; x++) {
            if (x == selectedIndex) {
                trackRect.set (inset + (x * segmentWidth), inset, ((x + 1) * segmentWidth) + inset, getHeight() - inset);
                paint.setColor (ResourcesCompat.getColor (getResources (), R.color.blue, null));
                canvas.drawRoundRect (trackRect, offset, offset, paint);
            }
            // Selected label is opaque white, the others half-transparent white.
            paint.setColor (x == selectedIndex ? 0xffffffff : 0x80ffffff);
            textBounds.set (inset + (x * segmentWidth), inset, ((x + 1) * segmentWidth) + inset, getHeight() - inset);
            Paint.FontMetricsInt metrics = paint.getFontMetricsInt ();
            // Baseline that centres the font's top-to-bottom box in the segment; e.g. a segment
            // from 8 to 72 with metrics.top -30 and metrics.bottom 8 gives 8 + 13 + 30 = 51.
            int position = textBounds.top + (textBounds.bottom - textBounds.top - metrics.bottom + metrics.top) / 2 - metrics.top;
            int center = textBounds.centerX ();
            canvas.drawText (labels [x], center, position, paint);
        }
    }

    @Override
    @SuppressLint ("ClickableViewAccessibility")
    public boolean onTouchEvent (MotionEvent e) {
        if (labels == null) return true;
        if (e.getAction () == MotionEvent.ACTION_DOWN) {
            int width = getWidth () / labels.length;
            // E.g. width 300 and three labels give 100 px bands, so x = 150 selects index 1; the
            // clamp keeps presses at the very edges in range.
            int selected = (int) (e.getX () / width);
            selected = Math.max (0, Math.min (labels.length - 1, selected));
            // Pressing the already selected segment neither redraws nor notifies.
            if (selected != selectedIndex) {
                selectedIndex = selected;
                invalidate ();
                if (listener != null) listener.onIndexChanged (this, selectedIndex);
            }
        }
        return true;
    }

    public void setCurrentIndex (int selected) {
        // No range check and no listener call; an index outside the labels leaves no segment
        // highlighted.
        selectedIndex = selected;
        invalidate ();
    }

    public void setLabels (String[] labels) {
        this.labels = labels;
        invalidate ();
    }

    public void setListener (OnIndexChangeListener listener) {
        this.listener = listener;
    }

    public void setTextSize (float size) {
        paint.setTextSize (size);
        invalidate ();
    }

}
