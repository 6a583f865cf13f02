package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK (not served anywhere): no Alipay app is asked, and every payment
 * ends as if the user cancelled it (resultStatus "6001"), so nothing is ever paid.
 */
public class PayTask
{
	public PayTask(Activity activity)
	{
	}

	public Map<String, String> payV2(String orderInfo, boolean showLoading)
	{
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", "6001");
		result.put("memo", "用户取消");
		result.put("result", "");
		return result;
	}
}
