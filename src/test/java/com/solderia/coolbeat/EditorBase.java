package com.solderia.coolbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solderia.coolbeat.engine.SoundEngine;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CoolBeatServer;

/**
 * Starts the editor as the launcher does on a first run: LoadingActivity, then the MainActivity it
 * starts, the agreement answered with Agree, the storage permission asked for and granted, the
 * demo project loaded and the tutorial prompt declined. Then gives the user's taps.
 */
public abstract class EditorBase {
    CoolBeatServer server;
    Application app;
    MainActivity main;

    @Before
    public void startServer() throws Exception {
        server = new CoolBeatServer(0);
        System.setProperty("coolbeat.server", "http://127.0.0.1:" + server.getPort());
        app = RuntimeEnvironment.getApplication();
        // A new process: the engine holds nothing from an earlier test.
        SoundEngine.releaseEngine();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("coolbeat.server");
    }

    /** Launches the app: LoadingActivity, and after its delay the editor it starts. */
    void launch() {
        Robolectric.buildActivity(LoadingActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The user asks for storage from the permission prompt, and the system answers. */
    void answerStoragePermission(boolean grant) {
        tap(dialogView(R.id.storagePermButton));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (grant)
            shadowOf(app).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** Launches the app and waits until the editor shows the loaded demo project. */
    void startEditor() {
        launch();
        tap(dialogView(R.id.agreeButton));
        answerStoragePermission(true);
        untilToast(R.string.load_success);
        // The first load ends by asking whether to open the tutorial.
        until(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        answer(DialogInterface.BUTTON_NEGATIVE);
    }

    /** Runs the main looper until the condition holds; the editor's workers post to it. */
    static void until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void untilToast(int text) {
        String expected = app.getString(text);
        until(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until no progress dialog shows, the editor's sign that a worker has finished. */
    void untilIdle() {
        until(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    static <T extends View> T dialogView(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** A finger's tap on a view the user can see. */
    static void tap(View view) {
        assertTrue("not shown: " + view, view.isShown());
        if (view instanceof com.solderia.coolbeat.widget.Button || view instanceof com.solderia.coolbeat.widget.LabelButton) {
            long now = SystemClock.uptimeMillis();
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
                view.dispatchTouchEvent(event);
                event.recycle();
            }
        } else
            view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap(int id) {
        tap(view(id));
    }

    /** The canvas the engine view draws in, and a finger pressed at (x0, y0) and lifted at (x1, y1). */
    View canvas() {
        return ((android.view.ViewGroup) view(R.id.kernelView)).getChildAt(0);
    }

    void touch(float x0, float y0, float x1, float y1) {
        touch(canvas(), x0, y0, x1, y1);
    }

    static void touch(View view, float x0, float y0, float x1, float y1) {
        send(view, MotionEvent.ACTION_DOWN, x0, y0);
        send(view, MotionEvent.ACTION_MOVE, x1, y1);
        send(view, MotionEvent.ACTION_UP, x1, y1);
    }

    static void send(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The middle of track row i on the overview canvas (no automation rows shown). */
    static float rowY(int i) {
        return LayoutConstants.rulerHeight + (i + 0.5f) * LayoutConstants.trackHeight;
    }

    /** Taps track i in the track list. */
    void selectTrack(int i) {
        tap(((android.view.ViewGroup) view(R.id.trackList)).getChildAt(i).findViewById(R.id.trackLayout));
    }

    /** Picks a row of the list in the dialog shown last. */
    static void pick(int listId, int row) {
        ListView list = dialogView(listId);
        shadowOf(list).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the row of this name (a sound or a file) in the list of the dialog shown last. */
    static void pickNamed(int listId, String name) {
        ListView list = dialogView(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (name.equals(item instanceof File ? ((File) item).getName() : ((Map<?, ?>) item).get("name"))) {
                pick(listId, i);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** Opens the basic pack in the sound loader and picks one of its sounds. */
    static void pickPackSound(String name) {
        tap(((android.view.ViewGroup) dialogView(R.id.soundPackList)).getChildAt(1));
        pickNamed(R.id.soundList, name);
    }

    /** The back key on the dialog shown last. */
    static void back() {
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the alert shown last. */
    static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        tap(dialog.getButton(button));
    }

    /** Types into the alert shown last and presses OK. */
    static void type(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText(text);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
