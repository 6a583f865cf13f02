/*
 * Draws octave labels C1 to C7 on a strip exactly as wide as KeyboardView's 49 white keys. Each
 * label sits at the left of every seventh white key slot, inset by 5 dp, and is centred
 * vertically. It reads the static KeyboardView.keyWidth, which must be set before measuring.
 */
package com.solderia.coolbeat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class KeyboardScrollView extends View {
    private Paint paint;
    private Rect bounds = new Rect();

    public KeyboardScrollView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(getResources().getDisplayMetrics().density * 10.0f);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(0xffeeeeee);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Same width formula as KeyboardView, so both strips scroll in step over 49 white keys.
        setMeasuredDimension(KeyboardView.keyWidth * 49, MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < 49; i++) {
            // Slots 0, 7, ..., 42 get labels, and i / 7 + 1 gives C1 through C7.
            if (i % 7 == 0) {
                bounds.set(KeyboardView.keyWidth * i, 0, (i+1) * KeyboardView.keyWidth, getHeight());
                Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
                // Centres the text box in the slot and converts its top to a baseline;
                // fontMetrics.top is negative, so subtracting it moves the baseline down into the
                // box.
                int baseline = bounds.top + (bounds.bottom - bounds.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
                canvas.drawText("C" + ((i / 7) + 1), bounds.left + getResources().getDisplayMetrics().density * 5.0f, baseline, paint);
            }
        }
    }
}
