package com.tencent.tauth;

/**
 * Stand-in for the QQ sign-in SDK's result listener (see Tencent): onWarning is a default method
 * because two of the app's listeners override it and two do not.
 */
public interface IUiListener
{
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();

	default void onWarning(int code)
	{
	}
}
