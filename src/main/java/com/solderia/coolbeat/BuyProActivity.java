/*
 * Screen where a user buys the pro upgrade. It loads the price from the server on a background
 * thread, lets the user pick one of three payment channels, and starts that channel's SDK with an
 * order created by CoolBeatClient. The payType field, set by the check icons, picks the branch in
 * the pay button handler. Before any order is made the user must have a stored id, otherwise the
 * login dialog opens; on Android M and later READ_PHONE_STATE must also be granted. While a
 * payment runs, purchaseLayout is swapped for payingLayout, and QQ login results come back through
 * onActivityResult into QqUiListener, which stores the user id and pro flag in PrefsManager.
 */
package com.solderia.coolbeat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.View;
import android.widget.ImageView;

import app.dialog.LoginDialog;

import app.files.ToastHelper;
import app.files.PrefsManager;

import app.network.CoolBeatClient;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.solderia.coolbeat.widget.Button;
import com.solderia.coolbeat.widget.Label;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyProActivity extends Activity implements View.OnClickListener, LoginDialog.LoginListener, Button.ButtonListener {

    /**
     * Shown while choosing a payment; showPayingState toggles it against payingLayout so exactly
     * one of the two is visible.
     */
    private View purchaseLayout;
    private View payingLayout;
    private Label priceLabel;
    private ImageView backIcon;
    private ImageView alipayCheck;
    private ImageView wxpayCheck;
    private ImageView qqpayCheck;
    private Button payButton;
    private Button paidReturnButton;
    private Button payProblemButton;

    /**
     * One dialog shared by loading, verifying and logging in; it is not cancelable, so it stays
     * until dismissProgress runs.
     */
    private ProgressDialog progressDialog;

    /**
     * A single instance is passed both to tencent.login and to Tencent.onActivityResultData, so
     * the login result reaches the same handler.
     */
    private QqUiListener qqLoginListener;
    private LoginDialog loginHelper;
    private ToastHelper toaster;

    private IWXAPI wxApi;
    private IOpenApi qqApi;
    private Tencent tencent;

    // 0 = WeChat Pay, 1 = Alipay, 2 = QQ Wallet
    private int payType;
    /**
     * Set only by the price fetch in onCreate, and only when the server returned a positive value;
     * otherwise it keeps its default of 0 and the pay button is disabled.
     */
    private long price;

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // The QQ login object and the QQ wallet API use the same app id string, which must also
        // match the appId and callbackScheme built for wallet requests.
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        qqLoginListener = new QqUiListener();
        wxApi = WXAPIFactory.createWXAPI(this, UiResources.WECHAT_APP_ID);
        qqApi = OpenApiFactory.getInstance(this, "YOUR_QQ_APP_ID");
        toaster = new ToastHelper(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        loginHelper = new LoginDialog(this);
        // The dialog calls back onQQLogin or onWXLogin on this activity.
        loginHelper.setListener(this);

        setContentView(R.layout.activity_buypro);
        purchaseLayout = findViewById(R.id.purchaseLayout);
        payingLayout = findViewById(R.id.payingLayout);
        // Start in the purchase state; payingLayout is only revealed after an order has been
        // created.
        payingLayout.setVisibility(View.GONE);

        Label intro1 = findViewById(R.id.proIntro1);
        Label intro2 = findViewById(R.id.proIntro2);
        Label intro3 = findViewById(R.id.proIntro3);
        Label intro4 = findViewById(R.id.proIntro4);

        // One span object is reused for all four intro labels; with a first-line margin of 0 and a
        // rest margin of 12dp, wrapped lines sit indented under the first line.
        LeadingMarginSpan.Standard leadingSpan = new LeadingMarginSpan.Standard(0, UiResources.dpToPx(12));
        SpannableString ss1 = new SpannableString(getString(R.string.pro_intro_1));
        ss1.setSpan(leadingSpan, 0, ss1.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        intro1.setText(ss1);

        SpannableString ss2 = new SpannableString(getString(R.string.pro_intro_2));
        ss2.setSpan(leadingSpan, 0, ss2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        intro2.setText(ss2);

        SpannableString ss3 = new SpannableString(getString(R.string.pro_intro_3));
        ss3.setSpan(leadingSpan, 0, ss3.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        intro3.setText(ss3);

        SpannableString ss4 = new SpannableString(getString(R.string.pro_intro_4));
        ss4.setSpan(leadingSpan, 0, ss4.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        intro4.setText(ss4);

        priceLabel = findViewById(R.id.priceLabel);

        backIcon = findViewById(R.id.backIcon);
        backIcon.setOnClickListener(this);

        alipayCheck = findViewById(R.id.alipayCheck);
        alipayCheck.setOnClickListener(this);
        wxpayCheck = findViewById(R.id.wxpayCheck);
        wxpayCheck.setOnClickListener(this);
        qqpayCheck = findViewById(R.id.qqpayCheck);
        qqpayCheck.setOnClickListener(this);

        payButton = findViewById(R.id.payButton);
        payButton.setListener(this);
        paidReturnButton = findViewById(R.id.paidReturnButton);
        paidReturnButton.setListener(this);
        payProblemButton = findViewById(R.id.payProblemButton);
        payProblemButton.setListener(this);

        // The dialog is shown before the thread starts and is dismissed by the worker as soon as
        // fetchProPrice returns, whatever the result.
        showProgress(R.string.loading);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int price = CoolBeatClient.fetchProPrice();
                dismissProgress();
                // A zero or negative price is treated as a failed fetch: the pay button is
                // disabled so no order can be started without a known price.
                if (price <= 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            payButton.setEnabled(false);
                            toaster.showShort(R.string.get_price_failed);
                        }
                    });
                } else {
                    // Written on the worker thread, then read back in the UI runnable posted right
                    // after it.
                    BuyProActivity.this.price = price;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // price is in fen
                            int yuanCount = (int)(BuyProActivity.this.price / 100);
                            // For 1234 fen, yuanCount is 12 and 1234 % 100 is 34, giving ¥12.34;
                            // %02d pads the fraction, so 5 fen shows as ¥0.05.
                            priceLabel.setText(String.format("¥%d.%02d", yuanCount, BuyProActivity.this.price % 100));
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result to the Tencent SDK with qqLoginListener, which is how the
        // outcome of tencent.login in onQQLogin reaches QqUiListener.onComplete.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
    }

    private void showProgress(int strId) {
        progressDialog.setMessage(getString(strId));
        progressDialog.show();
    }

    private void dismissProgress() {
        progressDialog.dismiss();
    }

    /**
     * Posts the swap to the UI thread so payment workers can call it directly; true shows
     * payingLayout and hides purchaseLayout, false does the reverse.
     */
    private void showPayingState(final boolean paying) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                purchaseLayout.setVisibility(paying ? View.GONE : View.VISIBLE);
                payingLayout.setVisibility(paying ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * The back key is ignored because super is not called; the screen is left only through
     * backIcon or paidReturnButton, both of which open LoadingActivity and finish this one.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Handles the plain views: the back icon and the three payment check icons. Each check branch
     * sets payType and turns on only its own icon, keeping the icons and payType in step.
     */
    @Override
    public void onClick(View v) {
        if (v == backIcon) {
            startActivity(new Intent(this, LoadingActivity.class));
            finish();
        } else if (v == wxpayCheck) {
            payType = 0;
            wxpayCheck.setImageResource(R.drawable.check_on);
            alipayCheck.setImageResource(R.drawable.check_off);
            qqpayCheck.setImageResource(R.drawable.check_off);
        } else if (v == alipayCheck) {
            payType = 1;
            wxpayCheck.setImageResource(R.drawable.check_off);
            alipayCheck.setImageResource(R.drawable.check_on);
            qqpayCheck.setImageResource(R.drawable.check_off);
        } else if (v == qqpayCheck) {
            payType = 2;
            wxpayCheck.setImageResource(R.drawable.check_off);
            alipayCheck.setImageResource(R.drawable.check_off);
            qqpayCheck.setImageResource(R.drawable.check_on);
        }
    }

    /**
     * Posts a long toast to the UI thread, so the payment and login workers can report their
     * results.
     */
    public void showMessage(final int strId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toaster.showLong(strId);
            }
        });
    }

    /**
     * Below Android M permissions are granted at install time, so the check returns true there.
     */
    private boolean hasPhonePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * Request code 0 is the only code onRequestPermissionsResult reacts to.
     */
    public void requestPhonePermission() {
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.READ_PHONE_STATE},
                0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == 0) {
            // An empty grantResults array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                toaster.showShort(R.string.permission_grant_success);
            } else {
                toaster.showLong(R.string.permission_grant_failed);
                // When the rationale should not be shown after a denial, the system will usually
                // not ask again, so a dialog explains the permission instead of repeating the
                // request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    new AlertDialog.Builder(this).setTitle(R.string.caution).setMessage(getString(R.string.phone_perm_info)).setPositiveButton(R.string.known, null).create().show();
                }
            }
        }
    }

    /**
     * Handles the custom buttons. The pay branch checks in order: stored user id, phone
     * permission, then payType; each failing check ends there with the login dialog, a permission
     * request or a toast. Order creation and SDK calls run on new threads because they do network
     * work.
     */
    @Override
    public void onClick(Button btn) {
        if (btn == paidReturnButton) {
            startActivity(new Intent(this, LoadingActivity.class));
            finish();
        } else if (btn == payProblemButton) {
            showPayingState(false);
        } else if (btn == payButton) {
            // -1 is the default when no id is stored, meaning nobody has logged in yet;
            // QqUiListener writes this key after a successful QQ login.
            final int userId = PrefsManager.getInstance().getInt("id", -1);
            if (userId == -1) {
                loginHelper.show();
            } else {
                if (hasPhonePermission()) {
                    if (payType == 1) {
                        // The whole Alipay flow runs on one worker: create the order, show the
                        // paying state, call payV2, which returns only when the Alipay screen
                        // finishes, then read resultStatus from the returned map.
                        new Thread() {
                            @Override
                            public void run() {
                                String orderInfo = CoolBeatClient.createAlipayOrder(userId, 0);
                                if (orderInfo != null) {
                                    showPayingState(true);
                                    PayTask aliPay = new PayTask(BuyProActivity.this);
                                    Map<String, String> result = aliPay.payV2(orderInfo, true);
                                    if (result != null) {
                                        String stateCode = result.get("resultStatus");
                                        // "9000" is Alipay's success status
                                        if (stateCode != null && stateCode.equals("9000")) {
                                            showMessage(R.string.pay_success);
                                            String outTradeNo = null;
                                            try {
                                                // The result string is JSON, and out_trade_no is
                                                // read from its alipay_trade_app_pay_response
                                                // object. A parse failure leaves outTradeNo null and
                                                // skips server verification, after the success toast
                                                // has already been shown.
                                                JSONObject obj = new JSONObject(result.get("result")).getJSONObject("alipay_trade_app_pay_response");
                                                outTradeNo = obj.getString("out_trade_no");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            if (outTradeNo != null) {
                                                // showProgress touches the dialog, so it is posted
                                                // to the UI thread; verifyAlipayTrade then runs on
                                                // this worker and the dialog closes once it returns.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showProgress(R.string.verifying);
                                                    }
                                                });
                                                CoolBeatClient.verifyAlipayTrade(outTradeNo);
                                                dismissProgress();
                                            }
                                        } else {
                                            // Reached for any status other than "9000". A null
                                            // result map shows no message at all, and the paying
                                            // layout stays until the user presses
                                            // payProblemButton.
                                            showMessage(R.string.pay_failed);
                                        }
                                    }
                                } else {
                                    showMessage(R.string.create_order_failed);
                                }
                            }
                        }.start();
                    } else if (payType == 0) {
                        // WeChat presence is checked on the UI thread before any order is made, so
                        // no order is created when the app is missing.
                        if (wxApi.isWXAppInstalled()) {
                            new Thread() {
                                @Override
                                public void run() {
                                    // The local IP address is sent with the order request. Each
                                    // PayReq field is copied from the returned map by key, and the
                                    // server's trade_no travels in extData.
                                    Map<String, String> result = CoolBeatClient.createWxPayOrder(userId, 0, CoolBeatClient.getLocalIpAddress(getApplicationContext()));
                                    if (result != null) {
                                        showPayingState(true);
                                        PayReq req = new PayReq();
                                        req.appId = result.get("appid");
                                        req.partnerId = result.get("partnerid");
                                        req.prepayId = result.get("prepayid");
                                        req.nonceStr = result.get("noncestr");
                                        req.timeStamp = result.get("timestamp");
                                        req.packageValue = result.get("package");
                                        req.sign = result.get("sign");
                                        req.extData = result.get("trade_no");
                                        // sendReq only hands the request to WeChat; this method
                                        // never reads the payment outcome, and the paying layout
                                        // remains until the user chooses paidReturnButton or
                                        // payProblemButton.
                                        wxApi.sendReq(req);
                                    } else {
                                        showMessage(R.string.create_order_failed);
                                    }
                                }
                            }.start();
                        } else {
                            toaster.showShort(R.string.wx_not_installed);
                        }
                    } else if (payType == 2) {
                        // Two checks run before any order: QQ must be installed and must support
                        // the "pay" API; each failure shows its own toast.
                        if (qqApi.isMobileQQInstalled()) {
                            if (qqApi.isMobileQQSupportApi("pay")) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        Map<String, String> result = CoolBeatClient.createQqPayOrder(userId, 0, CoolBeatClient.getLocalIpAddress(getApplicationContext()));
                                        if (result != null) {
                                            showPayingState(true);
                                            PayApi api = new PayApi();
                                            api.appId = "YOUR_QQ_APP_ID";
                                            api.serialNumber = result.get("serial_number");
                                            // Built as "qwallet" followed by the same app id set
                                            // in appId.
                                            api.callbackScheme = "qwalletYOUR_QQ_APP_ID";
                                            api.tokenId = result.get("token_id");
                                            api.nonce = result.get("nonce");
                                            api.pubAcc = "";
                                            api.pubAccHint = "";
                                            String timestamp = result.get("timestamp");
                                            // When the map has no timestamp, timeStamp keeps its
                                            // default value.
                                            if (timestamp != null) {
                                                api.timeStamp = Long.parseLong(timestamp);
                                            }
                                            api.bargainorId= result.get("bargainor_id");
                                            api.sig = result.get("sign");
                                            api.sigType = "HMAC-SHA1";
                                            // checkParams runs before execApi, so a request with
                                            // missing fields ends with the param_invalid message
                                            // instead of being sent; the paying layout has already
                                            // been shown by then.
                                            if (api.checkParams()) {
                                                qqApi.execApi(api);
                                            } else {
                                                showMessage(R.string.param_invalid);
                                            }
                                        } else {
                                            showMessage(R.string.create_order_failed);
                                        }
                                    }
                                }.start();
                            } else {
                                toaster.showShort(R.string.qqpay_not_supported);
                            }
                        } else {
                            toaster.showShort(R.string.qq_not_installed);
                        }
                    }
                } else {
                    requestPhonePermission();
                }
            }
        }
    }

    @Override
    public void onQQLogin() {
        // Login starts only when no valid session exists; otherwise the call does nothing. The
        // outcome returns through onActivityResult.
        if (!tencent.isSessionValid()) {
            tencent.login(this, "all", qqLoginListener);
        }
    }

    @Override
    public void onWXLogin() {
        // Asks WeChat for authorization with the snsapi_userinfo scope and a fixed state string;
        // this method only sends the request and nothing here reads the answer.
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        wxApi.sendReq(req);
    }

    @Override
    public void onCheckedChange(Button btn, boolean isChecked) {

    }

    /**
     * Receives QQ login results. When ret is 0 it logs into the server with the openid on a
     * worker, then stores the user id, the pro flag under "ctft" and the purchases, so a later pay
     * press finds a stored id.
     */
    private class QqUiListener implements IUiListener {
        @Override
        public void onComplete(Object obj) {
            // The result is cast straight to JSONObject; a ret other than 0 shows login_failed,
            // and a missing key ends in the JSONException handler without a message.
            JSONObject ret = (JSONObject) obj;
            try {
                if (ret.getInt("ret") == 0) {
                    final String uid = ret.getString("openid");
                    showProgress(R.string.logining);
                    new Thread() {
                        @Override
                        public void run() {
                            int userId = CoolBeatClient.loginQq(uid);
                            // Only a positive user id counts as a successful server login; the id
                            // is committed before the pro state is fetched.
                            if (userId > 0) {
                                PrefsManager.getInstance().beginEdit();
                                PrefsManager.getInstance().putInt("id", userId);
                                PrefsManager.getInstance().commit();

                                int proState = CoolBeatClient.fetchProState(userId);
                                // A negative pro state is treated as a failed fetch and leaves the
                                // stored flag unchanged; 1 stores true, and any other non-negative
                                // value stores false.
                                if (proState >= 0) {
                                    PrefsManager.getInstance().beginEdit();
                                    PrefsManager.getInstance().putBoolean("ctft", proState == 1);
                                    PrefsManager.getInstance().commit();
                                }
                                CoolBeatClient.downloadPurchases(userId);
                                // Only a pro state of exactly 1 selects login_unlocked; a failed
                                // fetch with a negative value still shows login_success.
                                showMessage(proState == 1 ? R.string.login_unlocked : R.string.login_success);
                            } else {
                                showMessage(R.string.login_failed);
                            }
                            // Runs after every server call in both outcomes, so the dialog opened
                            // before the thread always closes.
                            dismissProgress();
                        }
                    }.start();
                } else {
                    toaster.showShort(R.string.login_failed);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(UiError e) {
        }
    }

}
