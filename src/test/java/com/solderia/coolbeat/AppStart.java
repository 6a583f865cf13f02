/*
 * Starts the local server, then builds LoadingActivity and advances the main looper 600 ms of
 * simulated time. It builds MainActivity from the intent the loading screen started. After
 * answering the dialogs, it waits for the editor to store a "lastProject" name, then draws the
 * window's decor view into a bitmap. The server is stopped in finally, even when a step throws.
 */
package com.solderia.coolbeat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.files.PrefsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.CoolBeatServer;

/**
 * Starts the app in Robolectric, its host, as a user would: the launcher screen, then the editor,
 * answering the first-run agreement and the storage permission. Saves a picture of the screen to
 * target/screen.png and prints which screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h450dp-land")
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		CoolBeatServer server = Screens.startServer();
		try
		{
			Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
			System.out.println("Screen: " + loading.getClass().getSimpleName());
			// untilStarted on the next line reads the intent started within this looper time.
			ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
			MainActivity editor = Robolectric.buildActivity(MainActivity.class, Screens.untilStarted()).setup().get();
			System.out.println("Screen: " + editor.getClass().getSimpleName());

			// Right after the editor is set up, the latest dialog is the agreement.
			Dialog agreement = ShadowDialog.getLatestDialog();
			Screens.tap(agreement.findViewById(R.id.agreeButton));
			Dialog permission = ShadowDialog.getLatestDialog();
			// If tapping agree opened no new dialog, the latest one is still the agreement, so the
			// permission step runs only for a different dialog that is showing.
			if (permission != agreement && permission.isShowing())
			{
				Screens.tap(permission.findViewById(R.id.storagePermButton));
				// The permission is granted on the application shadow before the result callback
				// is called by hand with request code 0 and GRANTED, so later permission checks
				// agree with the result.
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				editor.onRequestPermissionsResult(0, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						new int[] { PackageManager.PERMISSION_GRANTED });
			}
			Screens.until(() -> PrefsManager.getInstance().getString("lastProject", null) != null);
			System.out.println("Project: " + PrefsManager.getInstance().getString("lastProject", null));

			View screen = editor.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size, which follows the
			// w800dp-h450dp-land configuration.
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			File file = new File("target/screen.png");
			try (FileOutputStream out = new FileOutputStream(file))
			{
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture: " + file.getAbsolutePath());
		}
		finally
		{
			Screens.stopServer(server);
		}
	}
}
