package com.tencent.mobileqq.openpay.data.pay;

/** Stand-in for the QQ wallet SDK's pay request (see api.OpenApiFactory). */
public class PayApi
{
	public String appId, serialNumber, callbackScheme, tokenId, nonce, pubAcc, pubAccHint,
			bargainorId, sig, sigType;
	public long timeStamp;

	/** Every parameter the wallet needs to find and sign the order is present. */
	public boolean checkParams()
	{
		for (String s : new String[] { appId, serialNumber, callbackScheme, tokenId, nonce, bargainorId, sig, sigType })
			if (s == null || s.isEmpty())
				return false;
		return timeStamp > 0;
	}
}
