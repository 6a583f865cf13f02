/*
 * Receives the result of a QQ wallet payment and, on success, has the server confirm the trade.
 * The SDK calls onOpenResponse from handleIntent, which runs in onCreate and again in onNewIntent.
 * A successful PayResponse shows a toast and a progress dialog, then a worker thread verifies the
 * serial number through CoolBeatClient and closes the activity.
 */
package com.solderia.coolbeat.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import app.files.ToastHelper;

import app.network.CoolBeatClient;

import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.IOpenApiListener;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.base.BaseResponse;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;
import com.solderia.coolbeat.R;

public class QQPayCallbackActivity extends Activity implements IOpenApiListener {

    private IOpenApi openApi;
    private ToastHelper toastHelper;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toastHelper = new ToastHelper(this);
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the dialog stays up until the verification thread dismisses it.
        progressDialog.setCancelable(false);

        openApi = OpenApiFactory.getInstance(this, "YOUR_QQ_APP_ID");
        openApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent just handled when the activity is
        // reused.
        setIntent(intent);
        openApi.handleIntent(intent, this);
    }

    @Override
    public void onOpenResponse(BaseResponse baseResponse) {
        // A null response, a failed payment and any non-payment response all end in the same
        // failure message.
        if (baseResponse == null) {
            toastHelper.showMessage(R.string.pay_failed);
        } else if (baseResponse instanceof PayResponse) {
            PayResponse response = (PayResponse) baseResponse;
            if (response.isSuccess()) {
                toastHelper.showMessage(R.string.pay_success);
                // Copied into a final local so the worker thread can read it.
                final String serial = response.serialNumber;
                showProgress(R.string.verifying);
                new Thread() {
                    @Override
                    public void run() {
                        CoolBeatClient.verifyQqPayTrade(serial);
                        dismissProgress();
                        finish();
                    }
                }.start();
            } else {
                toastHelper.showMessage(R.string.pay_failed);
            }
        } else {
            toastHelper.showMessage(R.string.pay_failed);
        }
    }

    public void showProgress(int resId) {
        progressDialog.setMessage(getString(resId));
        progressDialog.show();
    }

    public void dismissProgress() {
        progressDialog.dismiss();
    }
}
