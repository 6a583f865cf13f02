/*
 * Drives the app's custom widgets with made-up MotionEvents under Robolectric. It checks toggle
 * and plain buttons, knob drags and their start, change and end events, multi-touch on
 * KeyboardView, where vertical sliders grab their thumb, a scroller with scrolling disabled, and
 * cell selection in ToggleGroup. touch sends single-pointer events and fingers sends multi-pointer
 * ones. Views have no parent, so layout measures and places each one at an exact size before it is
 * touched.
 */
package com.solderia.coolbeat.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.coolbeat.UiResources;
import com.solderia.coolbeat.view.KeyboardView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Sizes the widgets scale by screenDensity then equal the pixel coordinates used in these
        // tests.
        UiResources.screenDensity = 1f;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, and meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once it has been dispatched.
        event.recycle();
    }

    private static void layout(View view, int width, int height) {
        // EXACTLY specs force the given size, and layout places the view at the origin so touches
        // land inside its bounds.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void toggleButtonFlipsOnReleaseAndPressButtonNeverChecks() {
        Button toggle = new Button(context);
        toggle.configure(true, Button.MODE_TOGGLE, Button.SHAPE_ROUNDED, true);
        // Pressing alone does not check the toggle. Releasing flips it, and a second tap flips it
        // back.
        touch(toggle, MotionEvent.ACTION_DOWN, 5, 5);
        assertFalse(toggle.isChecked());
        touch(toggle, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(toggle.isChecked());
        touch(toggle, MotionEvent.ACTION_DOWN, 5, 5);
        touch(toggle, MotionEvent.ACTION_UP, 5, 5);
        assertFalse(toggle.isChecked());

        // A button left unconfigured stays unchecked after a full tap.
        Button press = new Button(context);
        touch(press, MotionEvent.ACTION_DOWN, 5, 5);
        touch(press, MotionEvent.ACTION_UP, 5, 5);
        assertFalse(press.isChecked());
    }

    @Test
    public void knobDragRaisesValueWithinRangeBetweenStartAndEnd() {
        Knob knob = new Knob(context);
        // Starting at 0.5, the drag moves up from y 80 in steps of 100 down to -2000, far past the
        // knob's range, so the value stops at 1.
        layout(knob, 100, 100);
        knob.setValue(0.5f);
        List<Integer> events = new ArrayList<>();
        knob.setListener((k, event, value) -> events.add(event));
        touch(knob, MotionEvent.ACTION_DOWN, 50, 80);
        for (int y = 70; y >= -2000; y -= 100)
            touch(knob, MotionEvent.ACTION_MOVE, 50, y);
        touch(knob, MotionEvent.ACTION_UP, 50, -2000);
        assertEquals(1f, knob.getValue(), 0f);
        // Events come in order: start first, at least one change, and end last.
        assertEquals(Integer.valueOf(Knob.EVENT_START), events.get(0));
        assertTrue(events.contains(Knob.EVENT_CHANGE));
        assertEquals(Integer.valueOf(Knob.EVENT_END), events.get(events.size() - 1));
        // A parent that takes the gesture sends a cancel, which ends it too.
        touch(knob, MotionEvent.ACTION_DOWN, 50, 50);
        touch(knob, MotionEvent.ACTION_CANCEL, 50, 50);
        assertEquals(List.of(Knob.EVENT_START, Knob.EVENT_END), events.subList(events.size() - 2, events.size()));
    }

    /** Fingers 0, 1, ... at these x positions on the white keys' lower band. */
    private static void fingers(View view, int action, float... xs) {
        // Pointer ids run 0..n-1 in the order of xs. y 90 lies in the bottom tenth of a 100-tall
        // keyboard.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 90;
        }
        long now = SystemClock.uptimeMillis();
        // Pointer count is xs.length; meta state and button state are 0; x and y precision are 1;
        // device id and edge flags are 0; the source is a touchscreen; flags are 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, xs.length, ids, at, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void keyboardReleasesTheKeysFingersHoldWhenTheyLiftElsewhereOrAreCancelled() {
        // The static key width is set before the view is built. A 1960-wide layout then holds 49
        // white keys.
        KeyboardView.keyWidth = 40;
        KeyboardView keys = new KeyboardView(context, null);
        layout(keys, 1960, 100);
        List<Integer> pressed = new ArrayList<>(), released = new ArrayList<>();
        keys.setListener(new KeyboardView.KeyListener() {
            public void onKeyPressed(int key) { pressed.add(key); }
            public void onKeyReleased(int key) { released.add(key); }
        });
        // Puts pointer index 1 into the action bits, marking the second finger as the one going
        // down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // x 20 is on the first white key (key 0). x 60 is on the second white key, which is key 2
        // because key 1 is black. x 100 is on the third white key, key 4, yet lifting there
        // releases key 2, the key that finger held. The cancel then releases key 0.
        fingers(keys, MotionEvent.ACTION_DOWN, 20);
        fingers(keys, MotionEvent.ACTION_POINTER_DOWN | second, 20, 60);
        // The second finger lifts over E, but it held D.
        fingers(keys, MotionEvent.ACTION_POINTER_UP | second, 20, 100);
        fingers(keys, MotionEvent.ACTION_CANCEL, 20);
        assertEquals(List.of(0, 2), pressed);
        assertEquals(List.of(2, 0), released);
    }

    @Test
    public void verticalSlidersGrabTheThumbWhereItIsDrawn() {
        Slider slider = new Slider(context);
        slider.setVertical(true);
        slider.setValue(0.8f);
        com.solderia.coolbeat.view.Slider older = new com.solderia.coolbeat.view.Slider(context);
        older.setVertical(true);
        older.setValue(0.8f);
        // 200 long and 40 across: at 0.8 the thumb's leading edge is 128 up from the bottom, so
        // its middle shows at y = 52.
        for (View view : new View[] {slider, older}) {
            layout(view, 40, 200);
            view.draw(new Canvas(Bitmap.createBitmap(40, 200, Bitmap.Config.ARGB_8888)));
            // Pressing and moving at the thumb's middle must leave the value at 0.8, within 0.01,
            // on both slider classes.
            touch(view, MotionEvent.ACTION_DOWN, 20, 52);
            touch(view, MotionEvent.ACTION_MOVE, 20, 52);
        }
        assertEquals(0.8f, slider.getValue(), 0.01f);
        assertEquals(0.8f, older.getValue(), 0.01f);
    }

    @Test
    public void aDisabledScrollerKeepsItsPlaceUnderADrag() {
        VerticalScroller scroller = new VerticalScroller(context, null);
        View content = new View(context);
        // 1000 of content in a 100-tall scroller leaves 900 to scroll.
        content.setMinimumHeight(1000);
        scroller.addView(content);
        layout(scroller, 100, 100);
        scroller.setScrollEnabled(false);
        // With scrolling disabled, an 80-pixel upward drag leaves scrollY at 0. After enabling,
        // the same drag moves it down.
        touch(scroller, MotionEvent.ACTION_DOWN, 50, 90);
        for (int y = 80; y >= 10; y -= 10)
            touch(scroller, MotionEvent.ACTION_MOVE, 50, y);
        assertEquals(0, scroller.getScrollY());
        scroller.setScrollEnabled(true);
        touch(scroller, MotionEvent.ACTION_DOWN, 50, 90);
        for (int y = 80; y >= 10; y -= 10)
            touch(scroller, MotionEvent.ACTION_MOVE, 50, y);
        assertTrue(scroller.getScrollY() > 0);
    }

    @Test
    public void toggleGroupSelectsTheTouchedCellOnce() {
        ToggleGroup group = new ToggleGroup(context);
        group.setLabels(new String[]{"a", "b", "c"});
        // Three cells across 301 pixels. Both x 300.5 and x 250 fall in the last cell. The second
        // touch lands on the cell already selected, so the listener fires only once, with index 2.
        layout(group, 301, 40);
        List<Integer> selected = new ArrayList<>();
        group.setListener((g, index) -> selected.add(index));
        touch(group, MotionEvent.ACTION_DOWN, 300.5f, 10);
        touch(group, MotionEvent.ACTION_DOWN, 250, 10);
        assertEquals(2, group.currentIndex);
        assertEquals(List.of(2), selected);
    }
}
