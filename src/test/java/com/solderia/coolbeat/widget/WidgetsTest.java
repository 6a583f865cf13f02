package com.solderia.coolbeat.widget;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.coolbeat.UiResources;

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
        UiResources.screenDensity = 1f;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void toggleButtonFlipsOnReleaseAndPressButtonNeverChecks() {
        Button toggle = new Button(context);
        toggle.configure(true, Button.MODE_TOGGLE, Button.SHAPE_ROUNDED, true);
        touch(toggle, MotionEvent.ACTION_DOWN, 5, 5);
        assertFalse(toggle.isChecked());
        touch(toggle, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(toggle.isChecked());
        touch(toggle, MotionEvent.ACTION_DOWN, 5, 5);
        touch(toggle, MotionEvent.ACTION_UP, 5, 5);
        assertFalse(toggle.isChecked());

        Button press = new Button(context);
        touch(press, MotionEvent.ACTION_DOWN, 5, 5);
        touch(press, MotionEvent.ACTION_UP, 5, 5);
        assertFalse(press.isChecked());
    }

    @Test
    public void knobDragRaisesValueWithinRangeBetweenStartAndEnd() {
        Knob knob = new Knob(context);
        layout(knob, 100, 100);
        knob.setValue(0.5f);
        List<Integer> events = new ArrayList<>();
        knob.setListener((k, event, value) -> events.add(event));
        touch(knob, MotionEvent.ACTION_DOWN, 50, 80);
        for (int y = 70; y >= -2000; y -= 100)
            touch(knob, MotionEvent.ACTION_MOVE, 50, y);
        touch(knob, MotionEvent.ACTION_UP, 50, -2000);
        assertEquals(1f, knob.getValue(), 0f);
        assertEquals(Integer.valueOf(Knob.EVENT_START), events.get(0));
        assertTrue(events.contains(Knob.EVENT_CHANGE));
        assertEquals(Integer.valueOf(Knob.EVENT_END), events.get(events.size() - 1));
    }

    @Test
    public void toggleGroupSelectsTheTouchedCellOnce() {
        ToggleGroup group = new ToggleGroup(context);
        group.setLabels(new String[]{"a", "b", "c"});
        layout(group, 301, 40);
        List<Integer> selected = new ArrayList<>();
        group.setListener((g, index) -> selected.add(index));
        touch(group, MotionEvent.ACTION_DOWN, 300.5f, 10);
        touch(group, MotionEvent.ACTION_DOWN, 250, 10);
        assertEquals(2, group.currentIndex);
        assertEquals(List.of(2), selected);
    }
}
