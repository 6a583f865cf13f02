/*
 * Receives WeChat payment results and asks the server to verify successful trades. The SDK
 * delivers each result to onResp from handleIntent, which is called in onCreate and again in
 * onNewIntent when the activity is reused. A successful pay response shows a toast and a progress
 * dialog while a worker thread passes its extData to CoolBeatClient.verifyWxPayTrade and then
 * finishes. Failures and other response types finish at once.
 */
package com.solderia.coolbeat.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import app.files.ToastHelper;

import app.network.CoolBeatClient;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.solderia.coolbeat.R;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;
    private ToastHelper toastHelper;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toastHelper = new ToastHelper(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the intent being handled.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {

        // Only pay commands are handled; any other response type closes the activity.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (baseResp.errCode == 0) {
                toastHelper.showMessage(R.string.pay_success);

                // The cast relies on the pay command type checked above; extData is read here so
                // the worker thread gets a final copy.
                final String extData = ((PayResp) baseResp).extData;

                showProgress(R.string.verifying);

                new Thread() {
                    @Override
                    public void run() {
                        CoolBeatClient.verifyWxPayTrade(extData);
                        dismissProgress();
                        finish();
                    }
                }.start();
            } else {
                toastHelper.showMessage(R.string.pay_failed);
                finish();
            }
        } else {
            finish();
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
