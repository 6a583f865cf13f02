/*
 * A two-state control that flips on each click and paints a rounded pill with a round thumb, at
 * the right in the accent colour when checked or at the left in the surface colour when not.
 * toggle reports the change to the listener, while setChecked only redraws.
 */
package com.solderia.coolbeat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.solderia.coolbeat.R;

import android.support.annotation.Nullable;
import com.solderia.coolbeat.UiResources;

/*
Switch

Simple on-off button
*/

public class Switch extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged (Switch view, boolean checked);
    }

    public boolean checked;
    public OnCheckedChangeListener listener = null;

    public final Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    /**
     * Colours are read once, when the view is built; field initializers run after the View
     * constructor, so getResources is usable here.
     */
    public final int areaColor = getResources().getColor (R.color.area);
    public final int surfaceColor = getResources().getColor (R.color.surface);
    public final int accentColor = getResources().getColor (R.color.blue);

    public Switch(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> toggle(v));
    }

    public boolean isChecked () {
        return checked;
    }

    public final void toggle(View view) {
        checked = !checked;
        invalidate ();
        if (listener != null) listener.onCheckedChanged (this, checked);
    }

    @Override
    public void onDraw (Canvas canvas) {
        // Half the height as corner radius makes the ends fully round.
        int radius = getHeight () / 2;
        int gap = UiResources.dpToPx (5);
        paint.setColor (areaColor);
        rect.set (0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, paint);
        // Thumb diameter leaves gap on every side; e.g. height 40 px with a 10 px gap gives a 20
        // px thumb spanning 10..30 when unchecked.
        int thumb = getHeight() - gap * 2;
        if (checked) {
            paint.setColor (accentColor);
            rect.set (getWidth() - gap - thumb, gap, getWidth() - gap, getHeight() - gap);
        } else
        {
            paint.setColor (surfaceColor);
            rect.set (gap, gap, thumb + gap, getHeight() - gap);
        }
        canvas.drawOval(rect, paint);
    }

    public void setChecked (boolean checked) {
        this.checked = checked;
        invalidate ();
    }

    public void setListener (OnCheckedChangeListener listener) {
        this.listener = listener;
    }

}
