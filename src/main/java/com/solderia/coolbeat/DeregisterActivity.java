/*
 * Lets a logged-in user delete their account in two confirmed rounds. In the first round the agree
 * box is ticked and a dialog confirmed, then an authorisation is requested from WeChat or QQ
 * depending on the stored login type. verifyAuthCode sends the code to the server with mode 1 and
 * keeps it in verifiedAuthCode only when the result matches the stored account id. In the second
 * round the box is ticked again and a warning confirmed, and doDeregister sends the same code with
 * mode 0 on a worker thread. A code passed in the authCode extra is verified as soon as the screen
 * is created.
 */
package com.solderia.coolbeat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import app.network.CoolBeatClient;
import core.AppConfig;
import app.files.PrefsManager;
import app.files.ToastHelper;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

import util.LinkSpan;

import org.json.JSONException;
import org.json.JSONObject;

public class DeregisterActivity extends Activity implements View.OnClickListener, ConfirmDialog.Listener {

    public ImageView backButton;
    public Button deregisterButton;
    public View agreeCheckBox;

    public LoadingDialog loadingDialog;
    public ConfirmDialog confirmDialog;
    public ToastHelper toaster;

    /**
     * Toggled by the agree box, and both dialog rounds require it. A successful verification
     * resets it, so the user must tick the box again before the final step.
     */
    public boolean agreed;
    /**
     * Null until verifyAuthCode gets a server result equal to the stored account id. Once set, the
     * deregister button opens the final warning instead of the verification dialog, and
     * doDeregister sends this code.
     */
    public String verifiedAuthCode;
    /**
     * Read once in onCreate. In onConfirm, 0 selects the WeChat request and 1 the QQ login; with
     * any other value, confirming verification does nothing.
     */
    public int loginType;

    /**
     * SDK handles used only from onConfirm; authListener also receives QQ results forwarded by
     * onActivityResult.
     */
    public Tencent tencent;
    public AuthListener authListener;
    public IWXAPI wxApi;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        Tencent.setIsPermissionGranted(true);
        authListener = new AuthListener();
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        loginType = CoolBeatClient.getLoginType();

        // Not cancelable, so it stays up until the worker thread dismisses it after its server
        // call.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        // Confirm and cancel answers from either round arrive in onConfirm on this activity.
        confirmDialog = new ConfirmDialog(this, this);
        toaster = new ToastHelper(this);

        setContentView(R.layout.activity_deregister);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
        agreeCheckBox = findViewById(R.id.agreeCheckBox);
        agreeCheckBox.setOnClickListener(this);
        deregisterButton = findViewById(R.id.deregisterButton);
        deregisterButton.setOnClickListener(this);
        // Starts with the first-round label; updateUi inside verifyAuthCode switches it to the
        // second-round label.
        deregisterButton.setText(R.string.begin_deregister);

        // 设置协议
        View.OnClickListener deregisterAgreementLink = this::openDeregisterAgreement;
        View.OnClickListener privacyPolicyLink = this::openPrivacyPolicy;
        TextView textView = findViewById(R.id.agreeLabel);
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setClickable(true);
        // The span offsets are character positions in the string resource: 7 to 15 opens the
        // deregistration agreement and 16 to 22 the privacy policy, so they must change whenever
        // that text does. The links respond only because LinkMovementMethod is set, and the
        // transparent highlight hides the pressed colour.
        SpannableString ss = new SpannableString(getString(R.string.deregister_agree_info));
        ss.setSpan(new LinkSpan(0xfffe045b, deregisterAgreementLink), 7, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new LinkSpan(0xfffe045b, privacyPolicyLink), 16, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ss);

        WebView webView = findViewById(R.id.webView);
        // The page comes over plain HTTP, so no script in it runs.
        webView.getSettings().setJavaScriptEnabled(false);
        // The agreement page is shown inline from the configured server, in addition to the
        // full-screen page the link opens.
        String url = CoolBeatClient.getServerUrl() + "/other/common/deregister_agreement.html";
        webView.loadUrl(url);
        // Every link followed inside the page loads in this same WebView rather than an outside
        // app; returning true tells WebView the load has been handled.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        // 处理登录返回
        String authCode = getIntent().getStringExtra("authCode");
        // A code handed in by the starting screen is checked at once, so on a match the user lands
        // directly on the second round.
        if (authCode != null) {
            verifyAuthCode(authCode);
        }
    }

    private void openDeregisterAgreement(View button) {
        Intent intent = new Intent(this, WebViewActivity.class);
        // The page is passed as the enum's ordinal, so reordering PageType changes which page
        // opens.
        intent.putExtra("showType", WebViewActivity.PageType.DeregisterAgreement.ordinal());
        startActivity(intent);
    }

    public final void openPrivacyPolicy(View button) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("showType", WebViewActivity.PageType.PrivacyPolicy.ordinal());
        startActivity(intent);
    }

    /**
     * Runs on the worker thread started in onConfirm. The code verified with mode 1 in
     * verifyAuthCode is sent here with mode 0. Only the back navigation is posted to the UI
     * thread. When the server deletes no account, the session stays and the screen with it.
     */
    public final void doDeregister() {
        // Only a negative result counts as failure; zero or any positive value is treated as a
        // completed deletion.
        int ret = CoolBeatClient.requestAccount(verifiedAuthCode, loginType, 0);
        loadingDialog.dismiss();
        if (ret < 0) {
            toaster.showToast(R.string.deregister_failed);
            return;
        }
        toaster.showToast(R.string.deregister_success);
        // The session is cleared only on success; onBackPressed then opens the about screen and
        // closes this one.
        CoolBeatClient.clearSession();
        runOnUiThread(this::onBackPressed);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes results to the QQ SDK so that a login started by loginServerSide reaches
        // authListener.
        Tencent.onActivityResultData(requestCode, resultCode, data, authListener);
    }

    @Override
    public void onBackPressed() {
        // Back always leads to the about screen, whether it comes from the system key, the back
        // icon or a finished deregistration; finishing keeps this screen from staying underneath.
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            onBackPressed();
        } else if (view == agreeCheckBox) {
            setAgreed(!agreed);
        } else if (view == deregisterButton) {
            if (agreed) {
                // The same button serves both rounds: with no verified code it asks to confirm
                // identity, otherwise it asks for the final confirmation.
                if (verifiedAuthCode == null) {
                    confirmDialog.show(ConfirmDialog.Action.VerifyDeregister, getString(R.string.caution),
                            getString(R.string.deregister_verify_info), getString(R.string.ok), getString(R.string.cancel));
                } else {
                    confirmDialog.show(ConfirmDialog.Action.DoDeregister, getString(R.string.caution),
                            getString(R.string.deregister_warning_info), getString(R.string.ok), getString(R.string.cancel));
                }
            } else {
                toaster.showToast(R.string.request_agree);
            }
        }
    }

    @Override
    public void onConfirm(ConfirmDialog.Action action, boolean isConfirm) {
        // Cancel in either dialog returns here and leaves all state as it was.
        if (!isConfirm) {
            return;
        }

        if (action == ConfirmDialog.Action.VerifyDeregister) {
            // WeChat path: request user-info authorisation, record launch target 3 in shared
            // config and close this screen; nothing in this class waits for the WeChat reply.
            if (loginType == 0) {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "none";
                wxApi.sendReq(req);
                AppConfig.launchTarget = 3;
                finish();
            } else if (loginType == 1) {
                // With a QQ session already live, the SDK is logged out instead of starting a
                // login and the user is told so; the next press starts a fresh server-side login.
                if (!tencent.isSessionValid()) {
                    tencent.loginServerSide(this, "all", authListener);
                } else {
                    tencent.logout(this);
                    toaster.showToast(R.string.qq_session_valid);
                }
            }
        } else if (action == ConfirmDialog.Action.DoDeregister) {
            loadingDialog.showMessage(R.string.deregistering);
            // The network call runs off the UI thread; the loading dialog stays up until
            // doDeregister dismisses it.
            new Thread() {
                @Override
                public void run() {
                    doDeregister();
                }
            }.start();
        }
    }

    public final void setAgreed(boolean select) {
        agreed = select;
        int resId = select ? R.drawable.selectbox_on : R.drawable.selectbox_off;
        agreeCheckBox.setBackgroundResource(resId);
    }

    /**
     * Receives QQ login results. A ret of 0 passes the access token to verifyAuthCode as the code,
     * any other ret shows a toast, a JSON error is only printed, and warnings and cancels are
     * ignored.
     */
    public class AuthListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            JSONObject jsonResponse = (JSONObject) response;
            try {
                int ret = jsonResponse.getInt("ret");
                if (ret == 0) {
                    String token = jsonResponse.getString("access_token");
                    verifyAuthCode(token);
                } else {
                    toaster.showToast(R.string.fetch_authcode_failed);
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

    /**
     * Shows the verifying dialog and checks the code on a worker thread; on a mismatch
     * verifiedAuthCode keeps its previous value.
     */
    public final void verifyAuthCode(final String authCode) {
        loadingDialog.showMessage(R.string.verifying);
        new Thread() {
            @Override
            public void run() {
                int ret = CoolBeatClient.requestAccount(authCode, loginType, 1);
                loadingDialog.dismiss();
                // Mode 1 only checks ownership: the code is kept only when the result equals the
                // account id stored under "id", which reads as 0 when absent.
                if (ret == PrefsManager.getInstance().getInt("id", 0)) {
                    verifiedAuthCode = authCode;
                    // this::updateUi refers to the anonymous Thread's own method, not the
                    // activity's; posting it makes the button and box change on the UI thread.
                    runOnUiThread(this::updateUi);
                    toaster.showToast(R.string.verify_login_success);
                } else {
                    toaster.showToast(R.string.verify_login_failed);
                }
            }
            public final void updateUi() {
                deregisterButton.setText(R.string.continue_deregister);
                // Unticking the box makes the user agree again before the final deletion step.
                setAgreed(false);
            }
        }.start();
    }
}
