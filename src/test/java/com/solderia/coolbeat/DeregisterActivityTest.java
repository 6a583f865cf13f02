/*
 * Signs in with QQ from LoginActivity, then takes DeregisterActivity through its two
 * confirmations. Tapping deregister before agreeing only shows a toast. After agreeing and
 * confirming, the account is verified, the button changes to the continue text and the account
 * still exists with pro state 0. A second agreement, tap and confirm deletes the account; one test
 * checks success, and the other stops the server first and checks that the session and screen
 * stay.
 */
package com.solderia.coolbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.Button;

import app.files.PrefsManager;
import app.network.CoolBeatClient;

import core.AppConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeregisterActivityTest
{
	@Rule
	public final Screens.Server standIn = new Screens.Server();

	@Before
	public void setUp() throws Exception
	{
		// launchTarget is reset to 0 before each test builds any activity.
		AppConfig.launchTarget = 0;
	}

	private static void confirm()
	{
		// Taps the positive button of the most recent AlertDialog, so it must run right after the
		// tap that opened the dialog.
		Screens.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** Signs in with QQ, opens the screen and verifies the account again. */
	private static DeregisterActivity verifiedQqAccount()
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Screens.tap(login.findViewById(R.id.agreeCheckBox));
		Screens.tap(login.findViewById(R.id.loginQQButton));
		// Waits until the QQ login starts its next screen; only then is the id read from
		// PrefsManager.
		Screens.untilStarted();
		int id = PrefsManager.getInstance().getInt("id", -1);

		DeregisterActivity screen = Robolectric.buildActivity(DeregisterActivity.class).setup().get();
		// The screen's WebView must have JavaScript turned off.
		assertFalse(((WebView) screen.findViewById(R.id.webView)).getSettings().getJavaScriptEnabled());
		Button deregister = screen.findViewById(R.id.deregisterButton);
		Screens.tap(deregister);
		// Without the agreement box ticked, the first tap only shows the request toast.
		Screens.untilToast(screen.getString(R.string.request_agree));
		Screens.tap(screen.findViewById(R.id.agreeCheckBox));
		Screens.tap(deregister);
		confirm();
		Screens.untilToast(screen.getString(R.string.verify_login_success));
		// After verification the same button carries the continue text, and the server still
		// reports pro state 0 for the account.
		assertEquals(screen.getString(R.string.continue_deregister), deregister.getText().toString());
		assertEquals(0, CoolBeatClient.fetchProState(id));
		return screen;
	}

	private static void confirmDeregistration(DeregisterActivity screen)
	{
		// The second confirmation again ticks the box, taps deregister and confirms the dialog.
		Screens.tap(screen.findViewById(R.id.agreeCheckBox));
		Screens.tap(screen.findViewById(R.id.deregisterButton));
		confirm();
	}

	@Test
	public void verifiesTheQqAccountAgainAndDeletesItAfterTheSecondConfirm()
	{
		DeregisterActivity screen = verifiedQqAccount();
		int id = PrefsManager.getInstance().getInt("id", -1);
		confirmDeregistration(screen);
		Screens.untilToast(screen.getString(R.string.deregister_success));
		assertEquals(AboutActivity.class.getName(), Screens.untilStarted().getComponent().getClassName());
		// fetchProState now returns -1, where it gave 0 before the deletion, and the stored id is
		// cleared to -1.
		assertEquals(-1, CoolBeatClient.fetchProState(id));
		assertEquals(-1, PrefsManager.getInstance().getInt("id", -1));
	}

	@Test
	public void aDeregistrationThatFailsKeepsTheSessionAndTheScreen()
	{
		DeregisterActivity screen = verifiedQqAccount();
		int id = PrefsManager.getInstance().getInt("id", -1);
		// With the server stopped, the deletion request fails.
		standIn.server.stop();
		confirmDeregistration(screen);
		Screens.untilToast(screen.getString(R.string.deregister_failed));
		assertEquals(id, PrefsManager.getInstance().getInt("id", -1));
		// nextStarted returning null shows that no screen was launched after the failure.
		assertNull(Screens.nextStarted());
	}
}
