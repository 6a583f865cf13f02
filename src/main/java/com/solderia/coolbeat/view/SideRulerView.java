/*
 * Draws a vertical scale of 11 tick marks along the right edge, with optional text labels beside
 * the first, sixth and last ticks. setLabels stores the three strings and redraws. onDraw lays the
 * ticks out at a fixed pitch of SEGMENT_HEIGHT plus KEY_GAP. onMeasure sizes the view to hold
 * them, leaving one segment of space above the first tick and below the last.
 */
package com.solderia.coolbeat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.solderia.coolbeat.LayoutConstants;
import com.solderia.coolbeat.UiResources;

/**
 * A vertical ruler with tick marks and a top, middle and bottom label.
 */
public class SideRulerView extends View {

    private String topLabel;
    private String middleLabel;
    private String bottomLabel;
    private Paint paint;
    private Rect rect;

    /**
     * A text size of 0.4 of a segment keeps each label inside the segment-high box it is centred
     * in.
     */
    public SideRulerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(0.4f * LayoutConstants.SEGMENT_HEIGHT);
        paint.setTextAlign(Paint.Align.RIGHT);
        rect = new Rect();
    }

    public void setLabels(String top, String middle, String bottom) {
        topLabel = top;
        middleLabel = middle;
        bottomLabel = bottom;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The first tick sits one segment below the top; tick i is at SEGMENT_HEIGHT + i *
        // (SEGMENT_HEIGHT + KEY_GAP).
        int y = LayoutConstants.SEGMENT_HEIGHT;
        for (int i = 0; i < 11; i++) {
            String text = null;
            if (i == 0)
                text = topLabel;
            else if (i == 5)
                text = middleLabel;
            else if (i == 10)
                text = bottomLabel;
            // A null label is skipped and only its tick is drawn.
            if (text != null) {
                // The box is one segment tall, centred on the tick, and ends 12 dp short of the
                // right edge so right-aligned text clears the ticks.
                rect.set(0, y - LayoutConstants.SEGMENT_HEIGHT / 2,
                        getWidth() - UiResources.dpToPx(12), y + LayoutConstants.SEGMENT_HEIGHT / 2);
                Paint.FontMetricsInt fm = paint.getFontMetricsInt();
                int baseline = rect.top + (rect.bottom - rect.top - fm.bottom + fm.top) / 2 - fm.top;
                canvas.drawText(text, rect.right, baseline, paint);
            }

            // Ticks 0, 5 and 10 are 8 dp long and the rest are 4 dp; each tick is KEY_GAP thick.
            int w = i % 5 == 0 ? UiResources.dpToPx(8) : UiResources.dpToPx(4);
            canvas.drawRect(getWidth() - w, y, getWidth(), y + LayoutConstants.KEY_GAP, paint);

            y += LayoutConstants.SEGMENT_HEIGHT + LayoutConstants.KEY_GAP;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The last tick ends at 11 segments plus 11 gaps, so the twelfth segment leaves the same
        // margin below it as above the first tick.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                12 * LayoutConstants.SEGMENT_HEIGHT + 11 * LayoutConstants.KEY_GAP);
    }
}
