package com.solderia.coolbeat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import app.files.PrefsManager;
import app.network.CoolBeatClient;

import core.AppConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginAndPurchaseTest
{
	@Rule
	public final Screens.Server standIn = new Screens.Server();

	@Before
	public void setUp() throws Exception
	{
		// A launch target of 0 makes login lead to the editor; the second test sets it to 2 for
		// email binding.
		AppConfig.launchTarget = 0;
		AppConfig.curPurchase = 0;
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent)
	{
		// The intent must name the expected screen; the activity is then built with that intent,
		// so its extras reach it.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Taps QQ login (the agreement ticked); gives the screen the login leads to. */
	private static Intent loginWithQq(LoginActivity login)
	{
		Screens.tap(login.findViewById(R.id.loginQQButton));
		// Returns the intent of whichever screen the login starts, which depends on how the login
		// screen was opened.
		return Screens.untilStarted();
	}

	/** Waits until the purchase screen shows the price it fetched, and gives it. */
	private static String price(PurchaseActivity purchase)
	{
		TextView price = purchase.findViewById(R.id.priceLabel);
		// The price is fetched in the background, so the label starts empty and is polled until
		// text appears.
		Screens.until(() -> price.getText().length() > 0);
		return price.getText().toString();
	}

	@Test
	public void purchaseShowsThePriceSendsToQqLoginAndGetsItBackForAnUnpaidOrder()
	{
		PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
		assertEquals("¥18.00", price(purchase));
		assertEquals("原价 ¥30.00", ((TextView) purchase.findViewById(R.id.originVipPriceLabel)).getText().toString());
		Screens.tap(purchase.findViewById(R.id.alipayButton));
		// Without the agreement ticked, payment stops at a toast and starts nothing.
		Screens.untilToast(purchase.getString(R.string.request_agree));
		Screens.tap(purchase.findViewById(R.id.agreeCheckBox));
		// A user who is not signed in is sent to login, and after it the login hands back a new
		// purchase screen.
		Screens.tap(purchase.findViewById(R.id.alipayButton));

		LoginActivity login = open(LoginActivity.class, Screens.nextStarted());
		Screens.tap(login.findViewById(R.id.agreeCheckBox));
		purchase = open(PurchaseActivity.class, loginWithQq(login));
		price(purchase);
		int id = PrefsManager.getInstance().getInt("id", -1);
		// After the QQ login the client reports login type 1 and has stored the user id.
		assertEquals(1, CoolBeatClient.getLoginType());
		Screens.tap(purchase.findViewById(R.id.agreeCheckBox));
		Screens.tap(purchase.findViewById(R.id.alipayButton));
		Screens.untilToast(purchase.getString(R.string.pay_failed));
		// The failed payment leaves the user's pro state at 0.
		assertEquals(0, CoolBeatClient.fetchProState(id));
	}

	@Test
	public void qqLoginGoesToTheEditorAndBindingAnEmailGoesToTheStore()
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Screens.tap(login.findViewById(R.id.agreeCheckBox));
		Screens.tap(login.findViewById(R.id.loginEmailButton));
		// Email login is refused with a toast while the launch target is 0.
		Screens.untilToast(login.getString(R.string.request_wxqq_login));
		assertEquals(MainActivity.class.getName(), loginWithQq(login).getComponent().getClassName());

		int mail = standIn.server.addUser("eve@example.com", "pw");
		// With launch target 2, email login opens the dialog and leads to the store instead.
		AppConfig.launchTarget = 2;
		LoginActivity bind = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Screens.tap(bind.findViewById(R.id.agreeCheckBox));
		Screens.tap(bind.findViewById(R.id.loginEmailButton));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.emailInputBar)).setText("nobody@example.com");
		((EditText) dialog.findViewById(R.id.passwordInputBar)).setText("pw");
		Screens.tap(dialog.findViewById(R.id.loginButton));
		// An unknown address gives a toast and keeps the dialog open, so the same fields are
		// reused for the second try.
		Screens.untilToast(bind.getString(R.string.email_not_exist));
		((EditText) dialog.findViewById(R.id.emailInputBar)).setText("eve@example.com");
		Screens.tap(dialog.findViewById(R.id.loginButton));
		assertEquals(StoreActivity.class.getName(), Screens.untilStarted().getComponent().getClassName());
		// The stored id is the one the server gave the user who was added.
		assertEquals(mail, PrefsManager.getInstance().getInt("id", -1));
		Screens.untilToast(bind.getString(R.string.bind_success));
	}
}
