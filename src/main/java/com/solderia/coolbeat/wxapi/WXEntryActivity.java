/*
 * Handles the reply WeChat sends after a login authorization request. onCreate passes the
 * launching intent to the WeChat API and closes the activity when the API does not handle it; an
 * authorization reply reaches handleAuthResponse. If AppConfig.launchTarget marks a deregistration
 * check, the code is handed to DeregisterActivity. Otherwise a worker thread exchanges the code
 * for a user id, stores the id and the pro flag in PrefsManager, downloads purchases and closes
 * the activity.
 */
package com.solderia.coolbeat.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import app.files.PrefsManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import app.files.ToastHelper;

import app.network.CoolBeatClient;
import core.AppConfig;

import com.solderia.coolbeat.DeregisterActivity;
import com.solderia.coolbeat.R;

public class WXEntryActivity extends Activity {

    private ProgressDialog progressDialog;
    private ToastHelper toastHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        toastHelper = new ToastHelper(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        IWXAPI wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        boolean handled = wxApi.handleIntent(getIntent(), new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq baseReq) {

            }

            @Override
            public void onResp(BaseResp baseResp) {
                handleAuthResponse(baseResp);
            }
        });
        if (!handled) {
            finish();
        }
    }

    private void handleAuthResponse(BaseResp baseResp) {
        // A reply while launchTarget is 3 answers DeregisterActivity's check and uses it up.
        boolean deregisterCheck = AppConfig.launchTarget == 3;
        // The flag is cleared before any early return, so even a failed or cancelled reply ends
        // the deregistration check.
        if (deregisterCheck) {
            AppConfig.launchTarget = 0;
        }

        // errCode 0 means success; any other code, or a null reply, closes the activity without
        // logging in.
        if (baseResp == null || baseResp.errCode != 0) {
            finish();
            return;
        }

        if (!(baseResp instanceof SendAuth.Resp)) {
            return;
        }

        final String code = ((SendAuth.Resp) baseResp).code;
        if (code == null) {
            return;
        }

        // DeregisterActivity asked WeChat to check the account: hand the code back to it.
        if (deregisterCheck) {
            Intent intent = new Intent(this, DeregisterActivity.class);
            intent.putExtra("authCode", code);
            startActivity(intent);
            finish();
            return;
        }

        showProgress(R.string.logining);

        new Thread() {
            @Override
            public void run() {
                final int user_id = CoolBeatClient.loginWeChat(code);
                // A user id of zero or less means the login failed, and nothing is stored.
                if (user_id <= 0) {
                    showToast(R.string.login_failed);
                } else {
                    PrefsManager.getInstance().beginEdit();
                    PrefsManager.getInstance().putInt("id", user_id);
                    PrefsManager.getInstance().commit();
                    int proState = CoolBeatClient.fetchProState(user_id);
                    // A negative pro state leaves the stored ctft flag as it was; 1 stores true
                    // and any other non-negative value stores false.
                    if (proState >= 0) {
                        PrefsManager.getInstance().beginEdit();
                        PrefsManager.getInstance().putBoolean("ctft", proState == 1);
                        PrefsManager.getInstance().commit();
                    }
                    CoolBeatClient.downloadPurchases(user_id);
                    // This runs on the worker thread, so showToast posts the toast to the UI
                    // thread.
                    showToast(proState == 1 ? R.string.login_unlocked : R.string.login_success);
                }
                dismissProgress();
                finish();
            }
        }.start();
    }

    public void showProgress(int resId) {
        progressDialog.setMessage(getString(resId));
        progressDialog.show();
    }

    public void dismissProgress() {
        progressDialog.dismiss();
    }

    public void showToast(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toastHelper.show(resId);
            }
        });
    }
}
