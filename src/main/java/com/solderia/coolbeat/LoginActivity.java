/*
 * Offers three ways to sign in, each gated by an agree box: QQ server-side login, a WeChat
 * authorisation request, and email login through EmailLoginDialog. QQ results come back through
 * onActivityResult into LoginListener, which exchanges the access token with the server on a
 * worker thread. The next screen is then chosen from AppConfig.launchTarget and the login result.
 * Email credentials arrive in onLogin and follow the same thread pattern. Both back and success
 * navigation start a new activity and finish this one.
 */
package com.solderia.coolbeat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import android.support.annotation.Nullable;

import app.network.CoolBeatClient;
import core.AppConfig;

import dialog.LoadingDialog;
import app.dialog.EmailLoginDialog;
import app.files.ToastHelper;

import util.LinkSpan;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener, EmailLoginDialog.EmailLoginListener {

    public View wxLoginButton;
    public View qqLoginButton;
    public View emailLoginButton;
    public ImageView backIcon;
    public View agreeCheckBox;

    public LoadingDialog loadingDialog;
    public EmailLoginDialog loginHelper;
    public ToastHelper toaster;

    /**
     * False each time the screen is created; every login button checks it before doing anything.
     */
    public boolean agreed;

    /**
     * QQ and WeChat SDK handles; loginListener also receives QQ results forwarded by
     * onActivityResult.
     */
    public Tencent tencent;
    public LoginListener loginListener;
    public IWXAPI wxApi;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        Tencent.setIsPermissionGranted(true);
        loginListener = new LoginListener();
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

        // Not cancelable, so it blocks input until the worker thread dismisses it.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        // Entered credentials are reported back to onLogin.
        loginHelper = new EmailLoginDialog(this);
        loginHelper.setListener(this);
        toaster = new ToastHelper(this);

        setContentView(R.layout.activity_login);
        backIcon = findViewById(R.id.backIcon);
        backIcon.setOnClickListener(this);
        wxLoginButton = findViewById(R.id.loginWXButton);
        wxLoginButton.setOnClickListener(this);
        qqLoginButton = findViewById(R.id.loginQQButton);
        qqLoginButton.setOnClickListener(this);
        emailLoginButton = findViewById(R.id.loginEmailButton);
        emailLoginButton.setOnClickListener(this);

        agreeCheckBox = findViewById(R.id.agreeCheckBox);
        agreeCheckBox.setOnClickListener(this);

        View.OnClickListener userAgreementLink = this::openUserAgreement;
        View.OnClickListener privacyPolicyLink = this::openPrivacyPolicy;
        TextView textView = findViewById(R.id.agreeLabel);
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setClickable(true);
        SpannableString ss = new SpannableString(getString(R.string.login_agree_info));
        // Offsets 7 to 13 link the user agreement and 14 to 20 the privacy policy; they are
        // character positions in the string resource and must follow any change to it.
        ss.setSpan(new LinkSpan(0xfffe045b, userAgreementLink), 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new LinkSpan(0xfffe045b, privacyPolicyLink), 14, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ss);
    }

    public final void openUserAgreement(View button) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("showType", WebViewActivity.PageType.UserAgreement.ordinal());
        startActivity(intent);
    }

    public final void openPrivacyPolicy(View button) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("showType", WebViewActivity.PageType.PrivacyPolicy.ordinal());
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        if (view == backIcon) {
            onBackPressed();
        } else if (view == wxLoginButton || view == qqLoginButton || view == emailLoginButton) {
            if (agreed) {
                if (view == qqLoginButton) {
                    // A live QQ session is logged out rather than reused, and the user is told to
                    // try again; the next press starts a fresh server-side login.
                    if (!tencent.isSessionValid()) {
                        tencent.loginServerSide(this, "all", loginListener);
                    } else {
                        tencent.logout(this);
                        toaster.showToast(R.string.qq_session_valid);
                    }
                } else if (view == wxLoginButton) {
                    // This screen closes before the WeChat request is sent, so no reply is handled
                    // here.
                    finish();
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "none";
                    wxApi.sendReq(req);
                } else {
                    // Email login is offered only when the stored login type is 0 or 1, the values
                    // used for WeChat and QQ; otherwise the user is asked to log in with one of
                    // those first.
                    int loginType = CoolBeatClient.getLoginType();
                    if (loginType == 0 || loginType == 1) {
                        loginHelper.show();
                    } else {
                        toaster.showToast(R.string.request_wxqq_login);
                    }
                }
            } else {
                toaster.showToast(R.string.request_agree);
            }
        } else if (view == agreeCheckBox) {
            agreed = !agreed;
            int resId = agreed ? R.drawable.selectbox_on : R.drawable.selectbox_off;
            agreeCheckBox.setBackgroundResource(resId);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
    }

    @Override
    public void onBackPressed() {
        Intent intent;
        // launchTarget 1 returns to the purchase screen and 2 to the store; any other value,
        // including 3, goes to the main screen.
        if (AppConfig.launchTarget == 1) {
            intent = new Intent(this, PurchaseActivity.class);
        } else if (AppConfig.launchTarget == 2) {
            intent = new Intent(this, StoreActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onLogin(final String username, final String password) {
        // An empty name or password stops here with a prompt, before any dialog or thread starts.
        if (username.isEmpty() || password.isEmpty()) {
            toaster.showToast(R.string.input_content);
            return;
        }

        loadingDialog.showMessage(R.string.processing);
        new Thread() {
            @Override
            public void run() {
                // A result of 0 is success, 1 means the email is unknown, and any other value is
                // reported as a failed bind.
                int ret = CoolBeatClient.login(username, password, CoolBeatClient.getDeviceId());
                loadingDialog.dismiss();
                if (ret == 0) {
                    loginHelper.hide();
                    toaster.showToast(R.string.bind_success);
                    Intent intent;
                    // Unlike back and QQ login, target 1 is not sent to the purchase screen here:
                    // only 2 goes to the store and everything else to the main screen.
                    if (AppConfig.launchTarget == 2) {
                        intent = new Intent(LoginActivity.this, StoreActivity.class);
                    } else {
                        intent = new Intent(LoginActivity.this, MainActivity.class);
                    }
                    startActivity(intent);
                    finish();
                } else if (ret == 1) {
                    toaster.showToast(R.string.email_not_exist);
                } else {
                    toaster.showToast(R.string.bind_failed);
                }
            }
        }.start();
    }

    /**
     * Handles QQ login results. A ret of 0 exchanges the access token with the server, any other
     * ret shows a failure, a JSON error is only printed, and warnings and cancels are ignored.
     */
    public class LoginListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            JSONObject jsonResponse = (JSONObject) response;
            try {
                int ret = jsonResponse.getInt("ret");
                if (ret == 0) {
                    final String token = jsonResponse.getString("access_token");
                    loadingDialog.showMessage(R.string.logining);
                    new Thread() {
                        @Override
                        public void run() {
                            int loginResponse = CoolBeatClient.loginQq(token);
                            loadingDialog.dismiss();
                            // handleLogin returns -1 on failure; any other result takes part in
                            // choosing the destination below.
                            int purchaseResult = CoolBeatClient.handleLogin(loginResponse, 1);
                            if (purchaseResult == -1) {
                                toaster.showToast(R.string.login_failed);
                            } else {
                                Intent intent;
                                if (AppConfig.launchTarget == 1) {
                                    // For target 1, a result of 1 with vipState 0 goes to the main
                                    // screen instead of purchase; for example, a result of 1 with
                                    // vipState 2 still opens purchase.
                                    if (purchaseResult == 1 && AppConfig.vipState == 0) {
                                        intent = new Intent(LoginActivity.this, MainActivity.class);
                                    } else {
                                        intent = new Intent(LoginActivity.this, PurchaseActivity.class);
                                    }
                                } else if (AppConfig.launchTarget == 2) {
                                    intent = new Intent(LoginActivity.this, StoreActivity.class);
                                } else {
                                    intent = new Intent(LoginActivity.this, MainActivity.class);
                                }
                                startActivity(intent);
                                finish();
                            }
                        }
                    }.start();
                } else {
                    toaster.showToast(R.string.login_failed);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onError(UiError uiError) {
            toaster.showToast(uiError.errorMessage);
        }
        @Override
        public void onWarning(int code) {
        }
        @Override
        public void onCancel() {
        }
    }
}
