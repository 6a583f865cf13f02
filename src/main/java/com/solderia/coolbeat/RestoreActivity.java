/*
 * Restores a user's account by signing in with WeiXin, QQ or email, then caches the account
 * locally. The QQ path goes from tencent.login through onActivityResult to
 * QqLoginListener.onComplete, which logs in on a worker thread with the returned openid. The email
 * path starts when EmailLoginDialog calls onLogin. Both store the user id under "id", fetch the
 * pro state into "ctft", download purchases and toast the result. The WeiXin button only sends an
 * authorization request; its reply is not handled here.
 */
package com.solderia.coolbeat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import app.dialog.EmailLoginDialog;
import app.files.PrefsManager;
import app.files.ToastHelper;
import app.network.CoolBeatClient;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class RestoreActivity extends Activity implements View.OnClickListener, EmailLoginDialog.EmailLoginListener {
    private ImageView backIcon;
    private View loginWxButton, loginQqButton, loginEmailButton;
    // Progress Dialog
    private ProgressDialog progressDialog;
    // Tencent, WeiChat
    private Tencent tencent;
    private QqLoginListener qqLoginListener;
    private IWXAPI wxApi;
    // Text popup
    private ToastHelper messageHelper;
    // Email login helper
    private EmailLoginDialog loginHelper;

    /**
     * Read from the launching intent, default false; it chooses StoreActivity or LoadingActivity
     * as the back target.
     */
    private boolean fromStore;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // QQ and WeChat
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.getApplicationContext());
        qqLoginListener = new QqLoginListener();
        wxApi = WXAPIFactory.createWXAPI(this, UiResources.WECHAT_APP_ID);
        // Text popup and progress dialog
        messageHelper = new ToastHelper(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        // Email login
        loginHelper = new EmailLoginDialog(this);
        loginHelper.setListener(this);
        // Create view
        setContentView(R.layout.activity_restore);
        backIcon = findViewById(R.id.backIcon);
        backIcon.setOnClickListener(this);
        loginWxButton = findViewById(R.id.loginWXButton);
        loginWxButton.setOnClickListener(this);
        loginQqButton = findViewById(R.id.loginQQButton);
        loginQqButton.setOnClickListener(this);
        loginEmailButton = findViewById(R.id.loginEmailButton);
        loginEmailButton.setOnClickListener(this);
        // Get from store
        fromStore = getIntent().getBooleanExtra("fromStore", false);
    }

    /**
     * The back key is ignored; backIcon is the way out.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the QQ login result to qqLoginListener; without this call onComplete would
        // never run.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
    }

    @Override
    public void onClick(View view) {
        if (view == backIcon) {
            // finish only marks this activity to close, so the intent below still starts.
            finish();
            Intent intent;
            if (fromStore) {
                intent = new Intent(this, StoreActivity.class);
            } else {
                intent = new Intent(this, LoadingActivity.class);
            }
            startActivity(intent);
        } else if (view == loginWxButton) {
            //WeChat
            SendAuth.Req req = new SendAuth.Req();
            // Requests the user info scope; state is a fixed "none".
            req.scope = "snsapi_userinfo";
            req.state = "none";
            wxApi.sendReq(req);
        } else if (view == loginQqButton) {
            //QQ
            if (!tencent.isSessionValid()) {
                tencent.login(this, "all", qqLoginListener);
            }
        } else if (view == loginEmailButton) {
            //Show login dialog
            loginHelper.show();
        }
    }

    /**
     * Uses runOnUiThread so the login threads can show messages.
     */
    public void showStringOnUi(final int strId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageHelper.showMessage(strId);
            }
        });
    }

    public void showProgress(int strId) {
        progressDialog.setMessage(getString(strId));
        progressDialog.show();
    }

    public void hideProgress() {
        progressDialog.dismiss();
    }

    @Override
    public void onLogin(final String email, final String password) {
        // An empty email or password shows request_name and starts no thread.
        if (!email.equals("") && !password.equals("")) {
            // Login to the server
            showProgress(R.string.processing);
            Thread loginThread = new Thread() {
                @Override
                public void run() {
                    int userId = CoolBeatClient.loginWithEmail(email, password);
                    // Zero or a negative id from the server is treated as a failed login, and
                    // nothing is stored.
                    if (userId <= 0) {
                        // Tip the user that login failed
                        showStringOnUi(R.string.login_failed);
                    } else {
                        // Save the user email
                        PrefsManager.getInstance().beginEdit();
                        PrefsManager.getInstance().putString("email", email);
                        PrefsManager.getInstance().putInt("id", userId);
                        PrefsManager.getInstance().commit();
                        // Success, then fetch the pro state
                        int proState = CoolBeatClient.fetchProState(userId);
                        // A negative state means the fetch failed and leaves the stored flag
                        // unchanged; 1 stores true and 0 stores false.
                        if (proState >= 0) {
                            PrefsManager.getInstance().beginEdit();
                            PrefsManager.getInstance().putBoolean("ctft", proState == 1);
                            PrefsManager.getInstance().commit();
                        }
                        // Download all avaiable purchases
                        CoolBeatClient.downloadPurchases(userId);
                        // Successfully login, tell the user
                        showStringOnUi((proState == 1) ? R.string.login_unlocked : R.string.login_success);
                        // Hide the email dialog
                        loginHelper.hide();
                    }
                    // Runs after both success and failure, so the dialog always closes.
                    hideProgress();
                }
            };
            loginThread.start();
        } else {
            messageHelper.showTip(R.string.request_name);
        }
    }

    private class QqLoginListener implements IUiListener {

        @Override
        public void onComplete(Object object) {
            // Get the returned data
            JSONObject jsonObject = (JSONObject) object;
            try {
                int retCode = jsonObject.getInt("ret");
                // Only ret 0 counts as success; other codes show login_failed without contacting
                // the server.
                if (retCode == 0) {
                    final String openId = jsonObject.getString("openid");
                    // Show the waiting screen
                    showProgress(R.string.logining);
                    // Make login request to the server
                    Thread loginThread = new Thread() {
                        @Override
                        public void run() {
                            int userId = CoolBeatClient.loginQq(openId);
                            if (userId <= 0) {
                                // Login failed
                                showStringOnUi(R.string.login_failed);
                            } else {
                                // Save the user id
                                PrefsManager.getInstance().beginEdit();
                                PrefsManager.getInstance().putInt("id", userId);
                                PrefsManager.getInstance().commit();
                                // Success, then fetch the pro state
                                int proState = CoolBeatClient.fetchProState(userId);
                                if (proState >= 0) {
                                    PrefsManager.getInstance().beginEdit();
                                    PrefsManager.getInstance().putBoolean("ctft", proState == 1);
                                    PrefsManager.getInstance().commit();
                                }
                                // Download all avaiable purchases
                                CoolBeatClient.downloadPurchases(userId);
                                // Tell the user logined successfully
                                showStringOnUi(proState == 1 ? R.string.login_unlocked : R.string.login_success);
                            }
                            hideProgress();
                        }
                    };
                    loginThread.start();
                } else {
                    messageHelper.showTip(R.string.login_failed);
                }
            } catch (JSONException e) {
                // A missing key lands here with no message; the progress dialog was not opened
                // yet, so nothing is left open.
                e.printStackTrace();
            }

        }

        /**
         * QQ errors and cancels leave the screen unchanged, with no message.
         */
        @Override
        public void onError(UiError uiError) {

        }

        @Override
        public void onCancel() {

        }
    }
}
