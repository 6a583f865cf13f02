package com.tencent.tauth;

/** Stand-in for the QQ sign-in SDK's error (see Tencent), which never reports one. */
public class UiError
{
	public String errorMessage;
}
