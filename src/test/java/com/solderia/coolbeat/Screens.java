package com.solderia.coolbeat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.project.StoragePaths;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.CoolBeatServer;

/** For the screen tests: the server stand-in, waiting on the screens' worker threads, taps. */
public final class Screens
{
	private Screens()
	{
	}

	/** Starts the server stand-in and points the app at it, with the storage paths set. */
	public static CoolBeatServer startServer() throws Exception
	{
		CoolBeatServer server = new CoolBeatServer(0);
		System.setProperty("coolbeat.server", "http://127.0.0.1:" + server.getPort());
		Application app = RuntimeEnvironment.getApplication();
		StoragePaths.initDirectories(app);
		UiResources.screenDensity = app.getResources().getDisplayMetrics().density;
		return server;
	}

	public static void stopServer(CoolBeatServer server)
	{
		server.stop();
		System.clearProperty("coolbeat.server");
	}

	/** A test rule: the server stand-in runs, with the storage paths set, for each test. */
	public static final class Server extends ExternalResource
	{
		public CoolBeatServer server;

		@Override
		protected void before() throws Exception
		{
			server = startServer();
		}

		@Override
		protected void after()
		{
			stopServer(server);
		}
	}

	/** Runs the main looper until the condition holds (the workers post their results to it). */
	public static void until(BooleanSupplier condition)
	{
		if (!poll(condition, 10000, true))
			throw new AssertionError("timed out waiting for the screen");
	}

	/**
	 * Waits up to two seconds while the main looper does not run, and tells whether the condition
	 * came true meanwhile, that is off the UI thread.
	 */
	public static boolean offUiThread(BooleanSupplier condition)
	{
		return poll(condition, 2000, false);
	}

	private static boolean poll(BooleanSupplier condition, long millis, boolean runLooper)
	{
		long end = System.currentTimeMillis() + millis;
		while (true)
		{
			if (runLooper)
				shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until this text shows as the latest toast. */
	public static void untilToast(String text)
	{
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A finger's tap: press and release for the widgets that read touches, else a click. */
	public static void tap(View view)
	{
		if (view instanceof com.solderia.coolbeat.widget.Button)
		{
			long now = SystemClock.uptimeMillis();
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			{
				MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
				view.dispatchTouchEvent(event);
				event.recycle();
			}
		}
		else
			view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until a screen starts an activity, and gives its intent. */
	public static Intent untilStarted()
	{
		Intent[] started = new Intent[1];
		until(() -> (started[0] = nextStarted()) != null);
		return started[0];
	}

	/** The next activity the screens started, or null. */
	public static Intent nextStarted()
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
