/*
 * Runs the account screens against the server from the Screens.Server rule, whose users the tests
 * create with addUser. The first test logs in by email from RestoreActivity, failing once with a
 * wrong password and then succeeding. It checks the id and the "ctft" flag that PrefsManager
 * stores, then the email and id shown by AboutActivity. The second test signs a user in through
 * CoolBeatClient.handleLogin, starts a pro purchase and a recharge, and follows the wallet intent
 * into QQPayCallbackActivity. It then checks that the server records neither payment.
 */
package com.solderia.coolbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.files.PrefsManager;
import app.network.CoolBeatClient;

import com.solderia.coolbeat.wxapi.QQPayCallbackActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest
{
	@Rule
	public final Screens.Server standIn = new Screens.Server();

	@Before
	public void setUp() throws Exception
	{
		// The phone-state permission is granted in setUp, so it already holds when each test
		// builds its first activity.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	/**
	 * Fills both fields of the given dialog and taps login; the first test uses the same dialog
	 * for the failed try and the retry.
	 */
	private static void typeAndLogin(Dialog dialog, String email, String password)
	{
		((EditText) dialog.findViewById(R.id.emailInputBar)).setText(email);
		((EditText) dialog.findViewById(R.id.passwordInputBar)).setText(password);
		Screens.tap(dialog.findViewById(R.id.loginButton));
	}

	@Test
	public void emailLoginInRestoreStoresTheUnpaidAccountThatAboutShows()
	{
		// addUser returns the new account's id, which is later compared with the "id" stored in
		// PrefsManager.
		int id = standIn.server.addUser("ann@example.com", "secret");
		RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class).setup().get();
		Screens.tap(restore.findViewById(R.id.loginEmailButton));
		Dialog dialog = ShadowDialog.getLatestDialog();
		typeAndLogin(dialog, "ann@example.com", "wrong");
		Screens.untilToast(restore.getString(R.string.login_failed));
		// After the failed login, "id" is still unset and reads as the default -1.
		assertEquals(-1, PrefsManager.getInstance().getInt("id", -1));

		typeAndLogin(dialog, "ann@example.com", "secret");
		// Waits for the dialog to close before waiting for the success toast.
		Screens.until(() -> !dialog.isShowing());
		Screens.untilToast(restore.getString(R.string.login_success));
		assertEquals(id, PrefsManager.getInstance().getInt("id", -1));
		// The flag is read with a default of true, so false means the login wrote it.
		assertFalse(PrefsManager.getInstance().getBoolean("ctft", true));

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("ann@example.com", ((TextView) about.findViewById(R.id.userEmailLabel)).getText().toString());
		assertEquals(String.valueOf(id), ((TextView) about.findViewById(R.id.userIdLabel)).getText().toString());
	}

	@Test
	public void buyProAndRechargeCreateOrdersThatStayUnpaid()
	{
		int id = standIn.server.addUser("bob@example.com", "pw");
		// Signs the user in without going through the UI; its second argument is passed as 2.
		CoolBeatClient.handleLogin(id, 2);

		BuyProActivity buyPro = Robolectric.buildActivity(BuyProActivity.class).setup().get();
		TextView price = buyPro.findViewById(R.id.priceLabel);
		// The price label starts empty, so the test waits until it has text before comparing it.
		Screens.until(() -> price.getText().length() > 0);
		assertEquals("¥18.00", price.getText().toString());
		Screens.tap(buyPro.findViewById(R.id.alipayCheck));
		Screens.tap(buyPro.findViewById(R.id.payButton));
		// The paying layout becoming visible shows that the payment started; the failure toast
		// follows.
		Screens.until(() -> buyPro.findViewById(R.id.payingLayout).getVisibility() == View.VISIBLE);
		Screens.untilToast(buyPro.getString(R.string.pay_failed));

		RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
		Screens.tap(recharge.findViewById(R.id.qqpayCheck));
		Screens.tap(recharge.findViewById(R.id.rechargeItem2));
		Screens.tap(recharge.findViewById(R.id.confirmPayButton));
		// untilStarted returns the intent the recharge screen started; it must resolve to
		// QQPayCallbackActivity, which is then built with that same intent.
		Intent fromWallet = Screens.untilStarted();
		assertEquals(QQPayCallbackActivity.class.getName(),
				recharge.getPackageManager().resolveActivity(fromWallet, 0).activityInfo.name);
		QQPayCallbackActivity callback = Robolectric.buildActivity(QQPayCallbackActivity.class, fromWallet).setup().get();
		Screens.untilToast(callback.getString(R.string.pay_failed));

		// A pro state and coin balance of 0 show that neither order was paid, and the login flag
		// is unchanged.
		assertEquals(0, CoolBeatClient.fetchProState(id));
		assertEquals(0, CoolBeatClient.fetchCoinBalance(id));
		assertFalse(PrefsManager.getInstance().getBoolean("ctft", true));
	}
}
