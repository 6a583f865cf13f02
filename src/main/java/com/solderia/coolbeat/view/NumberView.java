/*
 * Builds a numeric keypad from plain Buttons, one for each Key constant, and lays them out in a 4
 * by 4 grid. Each button's tag holds its Key ordinal, and onClick turns that tag back into a Key
 * for the listener. The layout and the labels both rely on Key ordinals matching the buttons array
 * index. A listener must be set before any key is tapped, because onClick calls it directly.
 */
package com.solderia.coolbeat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.solderia.coolbeat.R;

import android.support.annotation.Nullable;
import com.solderia.coolbeat.UiResources;

public class NumberView extends ViewGroup implements View.OnClickListener
{
    public enum Key
    {
        Number0,
        Number1,
        Number2,
        Number3,
        Number4,
        Number5,
        Number6,
        Number7,
        Number8,
        Number9,
        Point,
        Negative,
        Backspace,
        Clear,
        Confirm;

        public static Key[] getAll()
        {
            return new Key[] {Number0, Number1, Number2, Number3, Number4, Number5, Number6, Number7, Number8, Number9, Point, Negative, Backspace, Clear, Confirm};
        }
    }

    public interface KeyListener
    {
        void onKey(Key key);
    }

    public final Button[] buttons;
    public final int padding;
    public KeyListener listener;

    @SuppressLint("SetTextI18n")
    public NumberView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);

        padding = UiResources.dpToPx(10);
        // One button per Key constant, with Confirm as the last ordinal, so the buttons array
        // index equals the Key ordinal.
        int count = Key.Confirm.ordinal() + 1;
        buttons = new Button[count];

        for (int a = 0; a < count; a++)
        {
            Button button = new Button(context);

            // Ordinals 0 to 9 are the digits, so the loop index itself is the label text. For
            // example, a = 7 gives "7".
            if (a <= Key.Negative.ordinal())
            {
                button.setBackgroundResource(R.drawable.button_bg_normal);
                if (a == Key.Point.ordinal())
                    button.setText(".");
                else if (a == Key.Negative.ordinal())
                    button.setText("-");
                else
                    button.setText("" + a);
            }
            else if (a == Key.Backspace.ordinal() || a == Key.Clear.ordinal())
            {
                button.setBackgroundResource(R.drawable.button_bg_wx);
                if (a == Key.Backspace.ordinal())
                    button.setText("B");
                else
                    button.setText("C");
            }
            else
            {
                button.setBackgroundResource(R.drawable.button_bg_primary);
                button.setText("OK");
            }

            button.setPadding(0, 0, 0, 0);
            button.setGravity(Gravity.CENTER);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            button.setTextColor(Color.WHITE);
            // The ordinal stored here is turned back into a Key through Key.values() on click,
            // which follows declaration order.
            button.setTag(a);
            button.setOnClickListener(this);

            buttons[a] = button;
            addView(button);
        }
    }

    @Override
    public void onClick(View v)
    {
        Key key = Key.values()[(int)v.getTag()];
        listener.onKey(key);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Four columns and four rows with three padding gaps each. For example, 400 px wide with
        // 10 px padding gives (400 - 30) / 4 = 92 px per column, so column 2 starts at (92 + 10) *
        // 2 = 204.
        int w = (r - l - padding * 3) / 4;
        int h = (b - t - padding * 3) / 4;

        // Digits 1 to 9 fill the top three rows of the first three columns in reading order. For
        // example, Number5 has offset 4, which gives row 1 and column 1.
        for (int a = Key.Number1.ordinal(); a <= Key.Number9.ordinal(); a++)
        {
            int row = (a - Key.Number1.ordinal()) / 3;
            int col = (a - Key.Number1.ordinal()) % 3;
            buttons[a].layout((w + padding) * col, (h + padding) * row, (w + padding) * col + w, (h + padding) * row + h);
        }

        buttons[Key.Number0.ordinal()].layout(0, (h + padding) * 3, w, (h + padding) * 3 + h);
        buttons[Key.Point.ordinal()].layout((w + padding), (h + padding) * 3, (w + padding) + w, (h + padding) * 3 + h);
        buttons[Key.Negative.ordinal()].layout((w + padding) * 2, (h + padding) * 3, (w + padding) * 2 + w, (h + padding) * 3 + h);

        buttons[Key.Backspace.ordinal()].layout((w + padding) * 3, 0, (w + padding) * 3 + w, h);
        buttons[Key.Clear.ordinal()].layout((w + padding) * 3, (h + padding), (w + padding) * 3 + w, (h + padding) + h);
        // Confirm covers rows 2 and 3 of the last column, so its height is two cells plus the gap
        // between them.
        buttons[Key.Confirm.ordinal()].layout((w + padding) * 3, (h + padding) * 2, (w + padding) * 3 + w, (h + padding) * 2 + h + padding + h);
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        int bw = (w - padding * 3) / 4;
        int bh = (h - padding * 3) / 4;

        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(bw, bh);
        // Every key up to Clear gets a single-cell size. Confirm is then given a double-height
        // size to match its span in onLayout.
        for (int a = 0; a <= Key.Clear.ordinal(); a++)
        {
            buttons[a].setLayoutParams(param);
        }

        param = new ViewGroup.LayoutParams(bw, bh + padding + bh);
        buttons[Key.Confirm.ordinal()].setLayoutParams(param);
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setListener(KeyListener listener)
    {
        this.listener = listener;
    }
}
