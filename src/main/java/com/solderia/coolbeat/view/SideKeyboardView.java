/*
 * Draws a vertical piano keyboard of 84 keys and reports touches on it to a KeyListener. The
 * highest note (83) is at the top and note 0 is at the bottom. onDraw and onTouchEvent use the
 * same row-to-note mapping, note = 83 - row, so a key is hit where it is drawn. pressedNote links
 * the two by tinting the held key until the finger lifts. A listener must be set with setListener
 * before any touch arrives, since down, up and cancel events all call it.
 */
package com.solderia.coolbeat.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.coolbeat.LayoutConstants;

public class SideKeyboardView extends View {

    /**
     * Reused by every onDraw pass so no objects are allocated while drawing.
     */
    private Paint paint;
    private Rect rect;

    /**
     * Note currently held down, or -1 when none; onDraw draws that key one shade darker.
     */
    private int pressedNote = -1;

    private KeyListener listener = null;

    public SideKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);

        rect = new Rect();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is whatever the parent offers; height fits all 84 rows, each a key plus the gap
        // below it.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                (LayoutConstants.KEY_HEIGHT + LayoutConstants.KEY_GAP) * (90 - 6));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < 90 - 6; i++) {
            int note = 83 - i;
            // whiteKeyFlags is indexed by pitch class, so note % 12 picks white or black; a held
            // key is drawn darker than its normal colour.
            if (KeyboardView.whiteKeyFlags[note % 12])
                paint.setColor(note == pressedNote ? 0xffbbbbbb : 0xffffffff);
            else
                paint.setColor(note == pressedNote ? 0xff000000 : 0xff3a3a3a);
            rect.set(0, (LayoutConstants.KEY_HEIGHT + LayoutConstants.KEY_GAP) * i,
                    getWidth(), (LayoutConstants.KEY_HEIGHT + LayoutConstants.KEY_GAP) * i + LayoutConstants.KEY_HEIGHT);
            canvas.drawRect(rect, paint);

            // Only C keys get a label: note 24 is labelled C3 and note 0 is C1.
            if (note % 12 == 0) {
                paint.setColor(0xff888888);
                Paint.FontMetricsInt fm = paint.getFontMetricsInt();
                // Centres the text's full font box (top to bottom) inside the key, then subtracts
                // fm.top to turn that box's top into a baseline.
                int y = rect.top + (rect.bottom - rect.top - fm.bottom + fm.top) / 2 - fm.top;
                canvas.drawText("C" + (note / 12 + 1),
                        rect.right - 4 * getResources().getDisplayMetrics().density, y, paint);
            }
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event){
        // Shifts the touch into content coordinates so the row computed below stays right when the
        // view is scrolled.
        event.offsetLocation(getScrollX(), getScrollY());
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // Inverts onDraw's layout: the row is y divided by the row pitch, rounded down, and
            // note = 84 - row - 1. A touch in row 2, or in the gap under it, gives note 81.
            int note = 90 - 6 - (int) (event.getY() / (LayoutConstants.KEY_HEIGHT + LayoutConstants.KEY_GAP)) - 1;
            listener.onNoteDown(note);
            pressedNote = note;
            invalidate();
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
            // Up and cancel both release the note recorded on down, not the one under the finger
            // now.
            listener.onNoteUp(pressedNote);
            pressedNote = -1;
            invalidate();
        } else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
            listener.onNoteUp(pressedNote);
            pressedNote = -1;
            invalidate();
        }

        // Returning true claims the whole gesture, so the later up or cancel event is delivered
        // here.
        return true;
    }

    public void setListener(KeyListener listener) {
        this.listener = listener;
    }

    public interface KeyListener {

        void onNoteDown(int note);

        void onNoteUp(int note);

    }
}
