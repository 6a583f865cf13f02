package com.tencent.mobileqq.openpay.data.base;

/** Stand-in for the QQ wallet SDK's response base (see api.OpenApiFactory). */
public class BaseResponse
{
}
