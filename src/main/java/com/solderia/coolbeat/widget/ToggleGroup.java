/*
 * Draws a row of equal-width labelled cells inside a rounded outline and lets the user pick one by
 * touch. Each setter stores its value and calls invalidate, so onDraw repaints from the fields.
 * onDraw and onTouchEvent both split the width by the label count with integer division, so the
 * drawn cells and the touch areas line up. A touch on a different cell updates currentIndex,
 * repaints and then notifies the OnSelectListener.
 */
package com.solderia.coolbeat.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.UiResources;

public class ToggleGroup extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Thickness of the outline and the dividers; onDraw insets the outline by half of it so the
     * stroke stays inside the view.
     */
    private int strokeWidth = UiResources.dpToPx(1);

    private String[] labels;
    /**
     * Index of the highlighted cell; assigning the field directly skips the repaint that
     * setCurrentIndex triggers, and neither path calls the listener.
     */
    public int currentIndex;

    private RectF bounds;
    private Rect cellRect;

    private int backgroundColor;
    private int highlightColor;

    private OnSelectListener listener;

    public interface OnSelectListener {
        void onSelect(ToggleGroup view, int index);
    }

    public ToggleGroup(Context context) {
        this(context, null);
    }

    public ToggleGroup(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        paint.setTypeface(UiResources.iconTypeface);
        paint.setTextSize(UiResources.dpToPx(12));
        paint.setStrokeWidth(strokeWidth);
        cellRect = new Rect();
        bounds = new RectF();

        backgroundColor = ResourcesCompat.getColor(getResources(), R.color.surface_highlight, null);
        highlightColor = ResourcesCompat.getColor(getResources(), R.color.dark_blue, null);

        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
        invalidate();
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        invalidate();
    }

    /**
     * Takes a colour resource id, not a colour value, and resolves it here.
     */
    public void setHighlightColor(int color) {
        highlightColor = ResourcesCompat.getColor(getResources(), color, null);
        invalidate();
    }

    public void setTextSize(float textSize) {
        paint.setTextSize(textSize);
        invalidate();
    }

    public void setListener(OnSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        float space = strokeWidth / 2.0F;
        int radius = UiResources.dpToPx(5);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        bounds.set(space, space, getWidth() - space, getHeight() - space);
        canvas.drawRoundRect(bounds, radius, radius, paint);

        // Without labels only the background is drawn.
        if (labels == null) return;

        // The selected cell is highlighted by clipping to it and redrawing the whole rounded
        // rectangle, so end cells keep their rounded corners. The last cell's clip runs to the
        // full width to cover the remainder of the integer division: a 301 px view with 3 labels
        // gives cellWidth 100 and a last clip from 200 to 301.
        int cellWidth = getWidth() / labels.length;

        canvas.save();
        canvas.clipRect(
                currentIndex * cellWidth, 0,
                currentIndex == labels.length - 1 ? getWidth() : (currentIndex + 1) * cellWidth, getHeight());
        paint.setColor(highlightColor);
        canvas.drawRoundRect(bounds, radius, radius, paint);
        canvas.restore();

        // The outline is stroked after the highlight so it stays visible on top of it.
        paint.setColor(ResourcesCompat.getColor(getResources(), R.color.surface_area_focus, null));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(bounds, radius, radius, paint);

        for (int i = 0; i < labels.length; i++) {
            if (i > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(ResourcesCompat.getColor(getResources(), R.color.surface_area_focus, null));
                canvas.drawLine(i * cellWidth, 0, i * cellWidth, getHeight(), paint);
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            cellRect.set(i * cellWidth, 0, (i + 1) * cellWidth, getHeight());
            // With a 40 px cell, metrics top -14 and bottom 4, the baseline is 0 + (40 - 4 - 14) /
            // 2 + 14 = 25, so the glyphs span 11 to 29.
            Paint.FontMetricsInt metricsInt = paint.getFontMetricsInt();
            // baseline that centers the text vertically in the cell
            int baseline = cellRect.top
                    + (cellRect.bottom - cellRect.top - metricsInt.bottom + metricsInt.top) / 2
                    - metricsInt.top;
            canvas.drawText(labels[i], cellRect.centerX(), baseline, paint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed even when there are no labels, so they never reach views below.
        if (labels == null) return true;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int cellWidth = getWidth() / labels.length;
            // Maps x to a cell and clamps it to the label range; with a 301 px view and 3 labels,
            // x = 300.5 gives 3, which is clamped to 2.
            int tempIndex = (int)(event.getX() / cellWidth);
            tempIndex = Math.max(0, Math.min(labels.length - 1, tempIndex));
            // Only an ACTION_DOWN on a different cell changes the selection; tapping the current
            // cell does not call the listener.
            if (tempIndex != currentIndex) {
                currentIndex = tempIndex;
                invalidate();

                if (listener != null) {
                    listener.onSelect(this, currentIndex);
                }
            }
        }

        return true;
    }
}
