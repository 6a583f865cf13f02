package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ sign-in SDK (not served anywhere): no QQ app is asked. The device has one
 * local QQ account, an openid made once and kept in the preferences file "qq_standin"; a login
 * answers it on the main thread as {ret: 0, openid, access_token}, the token being the openid,
 * which the app then signs in with at the server stand-in (it maps each code to a local account).
 */
public class Tencent
{
	private final Context context;
	private boolean sessionValid;

	private Tencent(Context context)
	{
		this.context = context;
	}

	public static Tencent createInstance(String appId, Context context)
	{
		return new Tencent(context);
	}

	/** The user's consent to the SDK's privacy terms; the stand-in collects nothing. */
	public static void setIsPermissionGranted(boolean granted)
	{
	}

	/** Results come straight to the listener here, never through onActivityResult. */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener)
	{
		return false;
	}

	public boolean isSessionValid()
	{
		return sessionValid;
	}

	public void login(Activity activity, String scope, IUiListener listener)
	{
		SharedPreferences prefs = context.getSharedPreferences("qq_standin", Context.MODE_PRIVATE);
		String openid = prefs.getString("openid", null);
		if (openid == null)
		{
			openid = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("openid", openid).commit();
		}
		final JSONObject answer = new JSONObject();
		try
		{
			answer.put("ret", 0).put("openid", openid).put("access_token", openid);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
		sessionValid = true;
		new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(answer));
	}

	public void loginServerSide(Activity activity, String scope, IUiListener listener)
	{
		login(activity, scope, listener);
	}

	public void logout(Context context)
	{
		sessionValid = false;
	}
}
