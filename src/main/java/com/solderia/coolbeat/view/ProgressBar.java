/*
 * Draws a circular progress ring: a faint full circle as the track, with an arc over it covering
 * progress times 360 degrees. The arc changes color once progress reaches 1. setProgress stores
 * the value and requests a redraw.
 */
package com.solderia.coolbeat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import android.support.annotation.Nullable;

import com.solderia.coolbeat.UiResources;

public class ProgressBar extends View
{
    public final Paint paint;
    public final RectF bounds;
    public float progress;

    public ProgressBar(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);

        bounds = new RectF();
    }

    public float getProgress()
    {
        return progress;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // The stroke is 2 dp wide and centered on the path, so insetting the bounds by 1 dp keeps
        // the whole stroke inside the view.
        float margin = UiResources.dpToPx(1);
        bounds.set(margin, margin, getWidth() - margin, getHeight() - margin);
        paint.setStrokeWidth(margin * 2);

        paint.setColor(0x30ffffff);
        canvas.drawArc(bounds, 0, 360, false, paint);

        paint.setColor(progress >= 1 ? 0xff3fef7d : 0xff3f8cff);
        // The sweep starts at 0 degrees and scales with progress. For example, 0.25 draws a 90
        // degree arc.
        canvas.drawArc(bounds, 0, progress * 360, false, paint);
    }

    public void setProgress(float progress)
    {
        this.progress = progress;
        // postInvalidate, unlike invalidate, may be called from a thread other than the UI thread.
        postInvalidate();
    }
}
