/*
 * Draws an 84-key piano of seven octaves, or 49 white keys, and turns touches into key press and
 * release events for a KeyListener. Black keys are drawn over the white ones, and hit testing maps
 * a point to a semitone number from 0 to 83 using per-semitone slot widths within each octave. Up
 * to five pointers are tracked: keyByPointer records which key each pointer is on, and
 * pointersByKey records which pointers are on each key. A press is reported when a key gains its
 * first pointer and a release when it loses its last. Sizes derive from the static keyWidth, which
 * is set outside this class and shared with KeyboardScrollView.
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

import com.solderia.coolbeat.UiResources;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class KeyboardView extends View {
    /**
     * Semitone offset within an octave of each of the seven white keys, from C to B.
     */
    public static final int[] whiteKeyOffsets = { 0, 2, 4, 5, 7, 9, 11 };
    /**
     * True marks a white key and false a black key.
     */
    public static final boolean[] whiteKeyFlags = {
            true, false, true, false, true, true, false, true, false, true, false, true
    };
    public static final String[] noteNames = new String[] {
            "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"
    };
    /**
     * White key width in pixels, shared with KeyboardScrollView; it must be set before this view
     * is measured.
     */
    public static int keyWidth;

    private static final int semitonesPerOctave = 12;
    private static final int whiteKeysPerOctave = whiteKeyOffsets.length;

    /**
     * Width of each semitone's slot in white key units; the twelve widths sum to 7, one octave of
     * white keys.
     */
    private static final float[] keyWidths = {
            0.625f, 0.5833333f, 0.5833333f, 0.5833333f, 0.625f, 0.5416667f,
            0.5833333f, 0.5833333f, 0.5833333f, 0.5833333f, 0.5833333f, 0.5416667f
    };

    /**
     * Running sums of keyWidths, giving the right edge of each semitone slot within an octave; the
     * last is 7.
     */
    private static final float[] keyEdges = {
            0.625f, 1.208333f, 1.791667f, 2.375f, 3f, 3.541667f, 4.125f,
            4.708334f, 5.291667f, 5.875f, 6.458334f, 7f
    };

    /**
     * Position among the octave's white keys for each semitone, with -1 for black keys.
     */
    private static final int[] whiteKeyIndexes = {
            0, -1, 1, -1, 2, 3, -1, 4, -1, 5, -1, 6, -1
    };

    /**
     * Pointer ids of 5 and above are ignored by the touch handling.
     */
    private static final int maxPointers = 5;

    /**
     * Pressed state per key number, 0 to 83.
     */
    private boolean[] pressed = new boolean[84];
    private Paint paint;

    private int blackKeyWidth;
    private int blackKeyHeight;

    /**
     * Key to the set of pointer ids currently on it; an entry may remain with an empty set after
     * release.
     */
    private Map<Integer, Set<Integer>> pointersByKey = new TreeMap<>();
    /**
     * Pointer id to the key it is on, which may be -1 for a touch outside every key.
     */
    private Map<Integer, Integer> keyByPointer = new TreeMap<>();

    private KeyListener listener;

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setStrokeWidth(UiResources.dpToPx(1));
    }

    private void pressKey(int key) {
        // Keys out of range, including the -1 from keyAt, are ignored, so no event fires for them.
        if (key < 0 || key >= 84) return;

        pressed[key] = true;

        if (listener != null) {
            listener.onKeyPressed(key);
        }

        // Redraws only the key's own rectangle.
        invalidate(keyRect(key));
    }

    private void releaseKey(int key) {
        if (key < 0 || key >= 84) return;

        pressed[key] = false;

        if (listener != null) {
            listener.onKeyReleased(key);
        }

        invalidate(keyRect(key));
    }

    /**
     * Walks all 84 semitone slots, adding each slot's width to x, and draws each black key at the
     * left of its slot. For example, C# starts at 0.625 * keyWidth.
     */
    public void drawBlackKeys(Canvas c) {
        float x = 0;

        for (int i = 0; i < 84; i++) {
            int octaveKey = i % semitonesPerOctave;

            float slotWidth = keyWidths[octaveKey] * keyWidth;

            if (!whiteKeyFlags[octaveKey]) {
                paint.setColor(pressed[i] ? 0xff000000 : 0xff353535);
                c.drawRect(x, 0, x + blackKeyWidth, blackKeyHeight, paint);
            }

            x += slotWidth;
        }
    }

    /**
     * Each white key is one keyWidth wide, with a dark separator line on its left edge; black
     * semitones do not advance x.
     */
    public void drawWhiteKeys(Canvas c) {
        int x = 0;

        for (int i = 0; i < 84; i++) {
            int octaveKey = i % semitonesPerOctave;

            if (!whiteKeyFlags[octaveKey]) continue;

            paint.setColor(pressed[i] ? 0xffbbbbbb : 0xffffffff);
            c.drawRect(x, 0, x + keyWidth, getHeight(), paint);

            paint.setColor(0xff101010);
            c.drawLine(x, 0, x, getHeight(), paint);

            x += keyWidth;
        }
    }

    /**
     * Points lower than the black key height always hit a white key. Higher points take the
     * fractional position within the octave and find the first slot whose right edge lies past it.
     * For example, with keyWidth 100, x = 100 gives 1.0, which falls in the C# slot (0.625 to
     * 1.208) and returns 1, while x = 170 lands in the D slot and returns whiteKeyAt(170) = 2.
     * Black key results are not range-checked here.
     */
    public int keyAt(float x, float y) {
        float octaveOffset = x / keyWidth;
        float offsetX = octaveOffset % whiteKeysPerOctave;
        int whiteKey = (int) (x / keyWidth);
        int octave = whiteKey / whiteKeysPerOctave;

        if (y > blackKeyHeight) {
            int result = whiteKeyAt(x);
            return result >= 0 && result < 84 ? result : -1;
        } else {
            for (int i = 0; i < keyEdges.length; i++) {
                if (offsetX < keyEdges[i]) {
                    if (whiteKeyFlags[i]) {
                        int result = whiteKeyAt(x);
                        return result >= 0 && result < 84 ? result : -1;
                    } else {
                        return (octave * semitonesPerOctave) + i;
                    }
                }
            }

            return -1;
        }
    }

    /**
     * With keyWidth 100, x = 250 is white key 2, offset 2, so E (4); x = 750 is white key 7,
     * octave 1, offset 0, so 12. The clamp keeps a negative remainder inside the offset table.
     */
    public int whiteKeyAt(float x) {
        int whiteKey = (int) (x / keyWidth);
        int octave = whiteKey / whiteKeysPerOctave;
        int offset = whiteKey % whiteKeysPerOctave;
        offset = Math.max(offset, 0);
        offset = Math.min(offset, 6);
        return (octave * semitonesPerOctave) + whiteKeyOffsets[offset];
    }

    /**
     * A white key spans a full keyWidth at its white key position: key 14 (D in octave 1) is white
     * key 8, so it starts at 8 * keyWidth. A black key ends at its slot's right edge and is one
     * slot width wide, so key 1 spans 0.625 to 1.208 key widths.
     */
    public Rect keyRect(int key) {
        int octave = key / semitonesPerOctave;
        int octaveKey = key % semitonesPerOctave;

        if (whiteKeyFlags[octaveKey]) {
            int octaveWhiteKey = whiteKeyIndexes[octaveKey];
            int whiteKey = (octave * whiteKeysPerOctave) + octaveWhiteKey;
            float keyLeft = keyWidth * whiteKey;
            return new Rect((int) keyLeft, 0, (int) (keyLeft + keyWidth), getHeight());
        } else {
            float keyRight = keyWidth * ((octave * whiteKeysPerOctave) + keyEdges[octaveKey]);
            return new Rect((int) (keyRight - (keyWidths[octaveKey] * keyWidth)),
                    0, (int) keyRight, blackKeyHeight);
        }
    }

    public void setListener(KeyListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is fixed at 49 white keys whatever the spec says. The black key sizes are set
        // here, so drawing and hit testing rely on a measure pass having run.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = keyWidth * 49;

        blackKeyWidth = (int) (keyWidth * 0.6f);
        blackKeyHeight = (int) (height * 0.6f);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // White keys go first so the black keys are painted on top of them.
        drawWhiteKeys(canvas);
        drawBlackKeys(canvas);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Shifts touch coordinates by the view's scroll, so hit tests use content positions.
        event.offsetLocation(getScrollX(), getScrollY());

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The index of the pointer that went down is packed into the action bits.
                int pressedPointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                int pointerId = event.getPointerId(pressedPointerIndex);
                if (pointerId >= maxPointers || pointerId < 0) break;

                int pressedKey = keyAt(event.getX(pressedPointerIndex), event.getY(pressedPointerIndex));
                // The key is recorded even when it is -1, so later moves and lifts for this
                // pointer still find an entry.
                keyByPointer.put(pointerId, pressedKey);

                if (pointersByKey.get(pressedKey) == null) pointersByKey.put(pressedKey, new TreeSet<Integer>());
                pointersByKey.get(pressedKey).add(pointerId);

                // Only the first pointer on a key reports a press; a second finger on a held key
                // just joins its set.
                if (pointersByKey.get(pressedKey).size() == 1) pressKey(pressedKey);

                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                int releasedPointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                int pointerId = event.getPointerId(releasedPointerIndex);
                if (pointerId >= maxPointers) break;

                // The released key is the one the pointer holds in keyByPointer, wherever it lifts.
                int releasedKey = keyByPointer.remove(pointerId);

                // Creates a set when none exists, so the remove and size check never hit null.
                if (pointersByKey.get(releasedKey) == null) pointersByKey.put(releasedKey, new TreeSet<Integer>());
                pointersByKey.get(releasedKey).remove(pointerId);

                // The key is released only when its last pointer has left.
                if (pointersByKey.get(releasedKey).size() == 0) releaseKey(releasedKey);

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int pointerId = event.getPointerId(i);
                    if (pointerId >= maxPointers) continue;

                    // Coordinates are truncated to whole pixels before the lookup.
                    int pressedKey = keyAt((int) event.getX(i), (int) event.getY(i));
                    // Assumes every moving pointer was recorded when it went down.
                    int oldPressedKey = keyByPointer.get(pointerId);

                    // When a pointer slides onto another key, it leaves the old key (releasing it
                    // if no pointer remains) before joining the new one (pressing it if it is
                    // first). The release always comes before the press.
                    if (pressedKey != oldPressedKey) {
                        keyByPointer.remove(pointerId);

                        if (pointersByKey.get(oldPressedKey) == null)
                            pointersByKey.put(oldPressedKey, new TreeSet<Integer>());
                        pointersByKey.get(oldPressedKey).remove(pointerId);

                        if (pointersByKey.get(oldPressedKey).size() == 0)
                            releaseKey(oldPressedKey);

                        keyByPointer.put(pointerId, pressedKey);

                        if (pointersByKey.get(pressedKey) == null)
                            pointersByKey.put(pressedKey, new TreeSet<Integer>());
                        pointersByKey.get(pressedKey).add(pointerId);

                        if (pointersByKey.get(pressedKey).size() == 1)
                            pressKey(pressedKey);
                    }
                }

                break;
            }

            case MotionEvent.ACTION_DOWN: {
                int pointerId = event.getPointerId(0);
                if (pointerId >= maxPointers) break;

                int pressedKey = keyAt(event.getX(0), event.getY(0));
                keyByPointer.put(pointerId, pressedKey);

                if (pointersByKey.get(pressedKey) == null) pointersByKey.put(pressedKey, new TreeSet<Integer>());
                pointersByKey.get(pressedKey).add(pointerId);

                // A first touch starts with fresh tracking, so the press is reported
                // unconditionally.
                pressKey(pressedKey);

                break;
            }

            case MotionEvent.ACTION_UP: {
                int pointerId = event.getPointerId(0);

                if (pointerId < maxPointers) {
                    Iterator<Integer> keys = keyByPointer.values().iterator();
                    // keyByPointer iterates in pointer id order, so this releases the key held by
                    // the lowest recorded pointer id.
                    releaseKey(keys.next());

                    if (!keys.hasNext()) {
                        keyByPointer.clear();
                        pointersByKey.clear();
                    }
                }

                // Both maps are emptied whichever branch ran, so the next gesture starts fresh.
                keyByPointer.clear();
                pointersByKey.clear();

                break;
            }

            // A parent took the gesture: every held key is released and all tracking cleared.
            case MotionEvent.ACTION_CANCEL: {
                // Copying the keys into a set releases each held key once, in ascending order,
                // even when several pointers share it.
                for (int key : new TreeSet<>(keyByPointer.values())) releaseKey(key);

                keyByPointer.clear();
                pointersByKey.clear();

                break;
            }

            default:
                // Other actions get the default handling and its result; handled actions return
                // true, so the rest of the gesture keeps arriving.
                return super.onTouchEvent(event);
        }

        return true;
    }

    /**
     * Receives key numbers from 0 to 83 on the UI thread's touch path.
     */
    public interface KeyListener {
        void onKeyPressed(int key);
        void onKeyReleased(int key);
    }
}
