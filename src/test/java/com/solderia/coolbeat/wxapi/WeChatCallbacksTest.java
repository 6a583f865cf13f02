/*
 * Tests how the entry activities handle WeChat replies. fromWeChat packs an SDK response into the
 * same Intent the SDK sends, and each test starts WXEntryActivity or WXPayEntryActivity with it.
 * Outcomes are checked through stored preferences, toasts, the next started screen, and direct
 * CoolBeatClient queries. A sign-in reply stores the account id. A pay reply is checked against
 * the order, yet Pro stays unpaid. After DeregisterActivity asks for a check, the next sign-in
 * reply goes back to that screen, which then deletes the account. Further replies sign in as
 * usual.
 */
package com.solderia.coolbeat.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.files.PrefsManager;
import app.network.CoolBeatClient;

import com.solderia.coolbeat.AboutActivity;
import com.solderia.coolbeat.DeregisterActivity;
import com.solderia.coolbeat.R;
import com.solderia.coolbeat.Screens;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import core.AppConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WeChatCallbacksTest
{
	@Rule
	public final Screens.Server standIn = new Screens.Server();

	@Before
	public void setUp()
	{
		// launchTarget is static and the deregister test sets it to 3, so every test begins from
		// 0.
		AppConfig.launchTarget = 0;
	}

	/** The intent WeChat sends back to the app's entry activity, made by the SDK's own channel. */
	private static Intent fromWeChat(Class<? extends Activity> entry, BaseResp resp)
	{
		Bundle bundle = new Bundle();
		// The bundle holds the response fields plus the token that marks it as a message.
		resp.toBundle(bundle);
		bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
		args.targetClassName = entry.getName();
		args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
		args.bundle = bundle;
		// send starts the entry activity. nextStarted returns that Intent so the test can build
		// the activity itself.
		MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
		return Screens.nextStarted();
	}

	/** WeChat's reply with this code signs in: the account's id is stored and no other screen starts. */
	private static Activity signIn(String code)
	{
		SendAuth.Resp auth = new SendAuth.Resp();
		auth.code = code;
		// The activity is built with the reply and the test waits until it finishes. The stored id
		// must equal the one the client gives for the same code, and no further screen may start.
		Activity login = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, auth)).setup().get();
		Screens.until(login::isFinishing);
		assertEquals(CoolBeatClient.loginWeChat(code), PrefsManager.getInstance().getInt("id", -1));
		assertNull(Screens.nextStarted());
		return login;
	}

	@Test
	public void loginCodeSignsInAndPayResultIsVerifiedButLeavesProUnpaid()
	{
		Activity login = signIn("wx-code");
		int id = PrefsManager.getInstance().getInt("id", -1);
		// Reading with a default of true shows that sign-in wrote false.
		assertFalse(PrefsManager.getInstance().getBoolean("ctft", true));
		Screens.untilToast(login.getString(R.string.login_success));

		// The order's trade number becomes extData, which ties the pay reply to this order.
		String trade = CoolBeatClient.createWxPayOrder(id, 0, "127.0.0.1").get("trade_no");
		PayResp pay = new PayResp();
		pay.extData = trade;
		Activity payEntry = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(WXPayEntryActivity.class, pay)).setup().get();
		Screens.until(payEntry::isFinishing);
		Screens.untilToast(payEntry.getString(R.string.pay_success));
		// The success toast shows, yet the Pro state stays 0: the reply alone does not make the
		// account Pro.
		assertEquals(0, CoolBeatClient.fetchProState(id));

		// A cancelled payment finishes the activity already during setup and shows the failure
		// toast.
		pay.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		payEntry = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(WXPayEntryActivity.class, pay)).setup().get();
		assertTrue(payEntry.isFinishing());
		Screens.untilToast(payEntry.getString(R.string.pay_failed));
	}

	private static void agreeAndConfirm(DeregisterActivity screen)
	{
		// Ticks the agreement box, presses deregister, then confirms in the dialog.
		Screens.tap(screen.findViewById(R.id.agreeCheckBox));
		Screens.tap(screen.findViewById(R.id.deregisterButton));
		Screens.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void weChatsCheckOfTheAccountGoesBackToDeregisterWhichDeletesIt()
	{
		// Signs in through the client directly, without any activity.
		int id = CoolBeatClient.loginWeChat("wx-code");
		CoolBeatClient.handleLogin(id, 0);
		DeregisterActivity screen = Robolectric.buildActivity(DeregisterActivity.class).setup().get();
		agreeAndConfirm(screen);
		// Confirming finishes the screen. WeChat's later reply leads back to it.
		assertTrue(screen.isFinishing());

		SendAuth.Resp auth = new SendAuth.Resp();
		auth.code = "wx-code";
		Activity reply = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, auth)).setup().get();
		assertTrue(reply.isFinishing());
		// This reply does not sign in; it starts DeregisterActivity again, carrying the check.
		Intent back = Screens.nextStarted();
		assertEquals(DeregisterActivity.class.getName(), back.getComponent().getClassName());
		screen = Robolectric.buildActivity(DeregisterActivity.class, back).setup().get();
		Screens.untilToast(screen.getString(R.string.verify_login_success));
		agreeAndConfirm(screen);
		Screens.untilToast(screen.getString(R.string.deregister_success));
		// The second confirmation deletes the account, so its Pro state reads -1, and the About
		// screen starts.
		assertEquals(-1, CoolBeatClient.fetchProState(id));
		assertEquals(AboutActivity.class.getName(), Screens.untilStarted().getComponent().getClassName());

		// The check is used up: WeChat's next reply signs in, and so does one after a refused check.
		signIn("wx-new");
		// A refused reply finishes its activity at once, even with launchTarget set to 3, and the
		// next code still signs in.
		AppConfig.launchTarget = 3;
		SendAuth.Resp refused = new SendAuth.Resp();
		refused.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, refused)).setup().get().isFinishing());
		signIn("wx-after-refusal");
	}
}
