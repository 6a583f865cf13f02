package com.tencent.mobileqq.openpay.data.pay;

import com.tencent.mobileqq.openpay.data.base.BaseResponse;

/** Stand-in for the QQ wallet SDK's pay result (see api.OpenApiFactory): retCode 0 means paid. */
public class PayResponse extends BaseResponse
{
	public int retCode;
	public String serialNumber;

	public boolean isSuccess()
	{
		return retCode == 0;
	}
}
