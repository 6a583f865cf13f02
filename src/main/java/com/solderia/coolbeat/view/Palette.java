/*
 * Draws a fixed 6 by 2 grid of colored cells separated by a density-scaled gap, and reports the
 * color under a touch-down to a callback. The cell sizes computed in onDraw are reused by onTouch
 * to turn touch coordinates into a cell index. The touched cell is highlighted until the finger
 * lifts.
 */
package com.solderia.coolbeat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Palette extends View implements View.OnTouchListener
{
    public interface ColorListener
    {
        void onColorPicked(int color);
    }

    public final int columns = 6;
    public final int rows = 2;
    /**
     * Twelve colors, one for each cell in 6 columns and 2 rows, stored row by row.
     */
    public final int[] colors = new int[] {0xff1abc9c, 0xff2ecc71, 0xff3498db, 0xffea4c88, 0xffab69c6, 0xff22a7f0, 0xffff6c5c, 0xfff9bf3b, 0xffff926b, 0xffc5d312, 0xff3edc81, 0xff37dbd0};
    public final Paint paint;
    public int selectedIndex;
    public float cellWidth;
    public float cellHeight;
    public final float gap;
    public ColorListener callback;

    public Palette(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        paint = new Paint();
        selectedIndex = -1;

        // A 10 dp gap converted to pixels.
        gap = context.getResources().getDisplayMetrics().density * 10;

        setOnTouchListener(this);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // Cell sizes are computed in onDraw and saved in fields, because onTouch needs them to map
        // a touch position to a cell.
        cellWidth = (getWidth() - gap * (columns - 1)) / columns;
        cellHeight = (getHeight() - gap * (rows - 1)) / rows;

        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < columns; j++)
            {
                int index = i * columns + j;
                paint.setColor(colors[index]);
                canvas.drawRect(j * (cellWidth + gap), i * (cellHeight + gap), j * (cellWidth + gap) + cellWidth, i * (cellHeight + gap) + cellHeight, paint);
            }
        }

        if (selectedIndex >= 0 && selectedIndex < columns * rows)
        {
            // A translucent white rectangle over the touched cell serves as the highlight.
            paint.setColor(0x50ffffff);
            int row = selectedIndex / columns;
            int col = selectedIndex % columns;

            canvas.drawRect(col * (cellWidth + gap), row * (cellHeight + gap), col * (cellWidth + gap) + cellWidth, row * (cellHeight + gap) + cellHeight, paint);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent ev)
    {
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Each cell together with its trailing gap is one step, so a touch inside a gap counts
            // as the cell to its left. For example, 600 px wide with a 10 px gap gives cells of
            // about 91.7 px, and x = 200 divided by 101.7 gives column 1.
            int col = (int)(ev.getX() / (cellWidth + gap));
            int row = (int)(ev.getY() / (cellHeight + gap));
            selectedIndex = row * columns + col;

            invalidate();

            // The callback fires only for an index inside the grid, and it must be set before the
            // first such touch.
            if (selectedIndex >= 0 && selectedIndex < columns * rows)
            {
                callback.onColorPicked(colors[selectedIndex]);
            }
        }
        else if (ev.getAction() == MotionEvent.ACTION_UP)
        {
            // Lifting the finger clears the highlight.
            selectedIndex = -1;
            invalidate();
        }

        // Consuming the down event makes sure the matching up event arrives to clear the
        // highlight.
        return true;
    }

    public void setCallback(ColorListener callback)
    {
        this.callback = callback;
    }
}
