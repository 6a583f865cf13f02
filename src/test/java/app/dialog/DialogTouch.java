package app.dialog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.UiResources;
import com.solderia.coolbeat.engine.SoundEngine;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Finger input for the dialog tests: the views get touch events as a user's taps and drags. */
final class DialogTouch {
    private DialogTouch() {}

    /** The activity that opens the dialogs, with the screen density MainActivity stores. */
    static Activity caller() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UiResources.screenDensity = activity.getResources().getDisplayMetrics().density;
        return activity;
    }

    /** A fresh engine and the name tables MainActivity fills before it opens a dialog. */
    static void startEngine(Activity activity) {
        UiResources.TRACK_TYPE_NAMES = activity.getResources().getStringArray(R.array.track_type);
        UiResources.AUTOMATION_NAMES = activity.getResources().getStringArray(R.array.automation);
        UiResources.MASTER_AUTOMATION_NAMES = activity.getResources().getStringArray(R.array.master_automation);
        UiResources.DISTORTION_NAMES = activity.getResources().getStringArray(R.array.distortion_type);
        UiResources.RESULT_MESSAGES = activity.getResources().getStringArray(R.array.result);
        SoundEngine.getInstance().init(activity.getAssets());
    }

    /** The view with this id in the dialog shown last, after the window has been laid out. */
    static <T extends View> T find(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(id);
    }

    static boolean latestShowing() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().isShowing();
    }

    static void tap(View view) {
        tapAt(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    static void tapAt(View view, float x, float y) {
        send(view, MotionEvent.ACTION_DOWN, x, y);
        send(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Presses at (x0, y0), moves in steps to (x1, y1) and lifts there. */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        send(view, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++)
            send(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        send(view, MotionEvent.ACTION_UP, x1, y1);
    }

    private static void send(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
