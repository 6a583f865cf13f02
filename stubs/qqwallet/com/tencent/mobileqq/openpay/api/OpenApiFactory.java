package com.tencent.mobileqq.openpay.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

/**
 * Stand-in for the QQ wallet SDK (not served anywhere). Its "QQ app" takes every pay request and
 * answers that the user cancelled it: execApi opens the app's callback scheme
 * (callbackScheme://pay?serial=...&ret=-1), and handleIntent turns that intent into an unpaid
 * PayResponse. Nothing is ever paid.
 */
public class OpenApiFactory
{
	/** The result code the stand-in answers with: the user cancelled. */
	static final int RET_CANCELLED = -1;

	public static IOpenApi getInstance(final Context context, String appId)
	{
		return new IOpenApi()
		{
			@Override
			public boolean isMobileQQInstalled()
			{
				return true;
			}

			@Override
			public boolean isMobileQQSupportApi(String api)
			{
				return "pay".equals(api);
			}

			@Override
			public void execApi(PayApi api)
			{
				Uri uri = Uri.parse(api.callbackScheme + "://pay").buildUpon()
						.appendQueryParameter("serial", api.serialNumber)
						.appendQueryParameter("ret", String.valueOf(RET_CANCELLED)).build();
				context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}

			@Override
			public boolean handleIntent(Intent intent, IOpenApiListener listener)
			{
				Uri uri = intent == null ? null : intent.getData();
				if (uri == null || uri.getQueryParameter("ret") == null)
					return false;
				PayResponse response = new PayResponse();
				response.retCode = Integer.parseInt(uri.getQueryParameter("ret"));
				response.serialNumber = uri.getQueryParameter("serial");
				listener.onOpenResponse(response);
				return true;
			}
		};
	}
}
