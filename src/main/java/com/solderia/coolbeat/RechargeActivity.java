/*
 * Lets the user pick one of three recharge items and one of three payment channels, then starts
 * the payment on a background thread. onCreate creates the WeiXin and QQ API handles, the progress
 * dialog and the toast helper, and wires the views. onClick(View) records the choices in
 * selectedItem and payMethod and swaps drawables so one option of each group shows as selected.
 * The confirm handler first requires READ_PHONE_STATE, reads the stored user id, asks
 * CoolBeatClient for an order and passes it to the SDK for the chosen channel, with worker threads
 * reporting through showToast.
 */
package com.solderia.coolbeat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import app.files.PrefsManager;
import app.files.ToastHelper;
import app.network.CoolBeatClient;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.solderia.coolbeat.widget.Button;
import com.solderia.coolbeat.widget.Label;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends Activity implements View.OnClickListener,
    com.solderia.coolbeat.widget.Button.ButtonListener {
    private ImageView backButton;
    /* Items and button */
    private View rechargeItem1, rechargeItem2, rechargeItem3;
    /**
     * Starts at 1, so the first item counts as chosen before any tap; the values 1 to 3 go to the
     * order calls unchanged.
     */
    private int selectedItem = 1;
    private ImageView alipayCheck, wxpayCheck, qqpayCheck;
    /**
     * Never set in onCreate, so it stays 0 (WeiXin) until another check is tapped; the confirm
     * handler does nothing for values other than 0, 1 and 2.
     */
    private int payMethod; // 0: WeiXin; 1: Alipay; 2: QQ wallet
    private Button confirmPayButton;
    /* API and helper */
    private IWXAPI wxApi;
    /**
     * Used both to check that QQ is installed and supports pay, and to run the final PayApi
     * request.
     */
    private IOpenApi qqApi;
    private ProgressDialog progressDialog;
    private ToastHelper messageHelper;

	/**
	 * The back key is ignored; leaving goes through backButton, which opens StoreActivity and
	 * finishes this screen.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// WeiXin and QQ wallet
		wxApi = WXAPIFactory.createWXAPI(this, UiResources.WECHAT_APP_ID);
		// The same app id string is written into api.appId and callbackScheme when the QQ pay
		// request is built.
		qqApi = OpenApiFactory.getInstance(this, "YOUR_QQ_APP_ID");
		// Progress Dialog
		progressDialog = new ProgressDialog(this);
		// Not cancelable, so during Alipay verification only hideProgress closes it.
		progressDialog.setCancelable(false);
		// Text popup
		messageHelper = new ToastHelper(this);
		// UI
		setContentView(R.layout.activity_recharge);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
        // Items
        rechargeItem1 = findViewById(R.id.rechargeItem1);
        rechargeItem1.setOnClickListener(this);
        rechargeItem2 = findViewById(R.id.rechargeItem2);
        rechargeItem2.setOnClickListener(this);
        rechargeItem3 = findViewById(R.id.rechargeItem3);
        rechargeItem3.setOnClickListener(this);
        // Origin price
        Label originPriceLabel = findViewById(R.id.originPriceLabel);
        // Shows the original price struck through by setting the label paint's flags to
        // STRIKE_THRU_TEXT_FLAG.
        originPriceLabel.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        // Payments
        wxpayCheck = findViewById(R.id.wxpayCheck);
        wxpayCheck.setOnClickListener(this);
        alipayCheck = findViewById(R.id.alipayCheck);
        alipayCheck.setOnClickListener(this);
        qqpayCheck = findViewById(R.id.qqpayCheck);
        qqpayCheck.setOnClickListener(this);
        // Confirm
		confirmPayButton = findViewById(R.id.confirmPayButton);
		// The custom Button reports taps through ButtonListener, so confirm taps arrive in
		// onClick(Button), not in onClick(View).
		confirmPayButton.setListener(this);
	}

	@Override
	public void onClick(View view) {
        // Views are matched by identity; each selection branch sets its own option on and the
        // other two off, so each group shows exactly one choice.
        if (view == backButton) {
            Intent intent = new Intent(this, StoreActivity.class);
            startActivity(intent);
            finish();
        } else if (view == alipayCheck) {
			// Codes follow the payMethod field: 1 Alipay, 0 WeiXin, 2 QQ wallet.
			payMethod = 1;
			wxpayCheck.setImageResource(R.drawable.check_off);
			alipayCheck.setImageResource(R.drawable.check_on);
			qqpayCheck.setImageResource(R.drawable.check_off);
		} else if (view == wxpayCheck) {
			payMethod = 0;
			wxpayCheck.setImageResource(R.drawable.check_on);
			alipayCheck.setImageResource(R.drawable.check_off);
			qqpayCheck.setImageResource(R.drawable.check_off);
		} else if (view == qqpayCheck) {
			payMethod = 2;
			wxpayCheck.setImageResource(R.drawable.check_off);
			alipayCheck.setImageResource(R.drawable.check_off);
			qqpayCheck.setImageResource(R.drawable.check_on);
		} else if (view == rechargeItem1) {
			selectedItem = 1;
            rechargeItem1.setBackgroundResource(R.drawable.recharge_selected_bg);
            rechargeItem2.setBackgroundResource(R.drawable.recharge_normal_bg);
            rechargeItem3.setBackgroundResource(R.drawable.recharge_normal_bg);
		} else if (view == rechargeItem2) {
			selectedItem = 2;
            rechargeItem1.setBackgroundResource(R.drawable.recharge_normal_bg);
            rechargeItem2.setBackgroundResource(R.drawable.recharge_selected_bg);
            rechargeItem3.setBackgroundResource(R.drawable.recharge_normal_bg);
		} else if (view == rechargeItem3) {
			selectedItem = 3;
            rechargeItem1.setBackgroundResource(R.drawable.recharge_normal_bg);
            rechargeItem2.setBackgroundResource(R.drawable.recharge_normal_bg);
            rechargeItem3.setBackgroundResource(R.drawable.recharge_selected_bg);
		}
	}

	// Utilities
	private void showProgress(int strId) {
		// Touches the dialog directly, so it must run on the UI thread; the Alipay worker wraps it
		// in runOnUiThread.
		progressDialog.setMessage(getString(strId));
		progressDialog.show();
	}

	private void hideProgress() {
        progressDialog.dismiss();
	}

	/**
	 * Posting through runOnUiThread lets the payment worker threads show messages.
	 */
	private void showToast(final int strId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				messageHelper.showMessage(strId);
			}
		});
	}

	// Check READ_PHONE_STATE permission
	private boolean hasPhonePermission() {
		// Below API 23 permissions are granted at install time, so true is returned; 0 is the
		// value of PERMISSION_GRANTED.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == 0;
		} else {
			return true;
		}
	}

	// Request READ_PHONE_STATE permission
	public void requestPhonePermission() {
		// Request code 0 is the one matched by case 0 in onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
	}

    // Handle the permission request result
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // An empty grantResults array, which occurs when the request is interrupted, is
                // handled as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    messageHelper.showTip(R.string.permission_grant_success);
                } else {
                    messageHelper.showMessage(R.string.permission_grant_failed);
                    // Explain the permission when the system will no longer ask for it
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                        new AlertDialog.Builder(this).setTitle(R.string.caution)
                                .setMessage(getString(R.string.phone_perm_info))
                                .setPositiveButton(R.string.known, null)
                                .create().show();
                    }
                }
                break;
            }
        }
    }

	// Begin to recharge
	@Override
	public void onClick(com.solderia.coolbeat.widget.Button button) {
		if (button == confirmPayButton) {
            // Without the permission no payment starts; the permission result does not resume the
            // payment, so the user must tap confirm again.
            if (hasPhonePermission()) {
                // Get the user id
                final int userId = PrefsManager.getInstance().getInt("id", -1);
                if (payMethod == 1) {
                    // Alipay
                    Thread alipayThread = new Thread() {
                        @Override
                        public void run() {
                            String order = CoolBeatClient.createAlipayOrder(userId, selectedItem);
                            // A null order means the server call failed; nothing is paid.
                            if (order == null) {
                                showToast(R.string.create_order_failed);
                            } else {
                                PayTask alipayTask = new PayTask(RechargeActivity.this);
                                Map<String, String> payResult = alipayTask.payV2(order, true);
                                // A null result ends the thread without any message.
                                if (payResult == null) {
                                    /* Do nothing */
                                } else {
                                    String status = payResult.get("resultStatus");
                                    // Only resultStatus "9000" counts as success; a missing or
                                    // other status, such as a cancel, shows pay_failed.
                                    if (status == null || !status.equals("9000")) {
                                        showToast(R.string.pay_failed);
                                    } else {
                                        // Pay successfully, verify the transaction ID
                                        showToast(R.string.pay_success);
                                        String transactionId = null;
                                        try {
                                            // The result string is JSON; out_trade_no is read from
                                            // its alipay_trade_app_pay_response object. On a parse
                                            // error transactionId stays null, so verification is
                                            // skipped even though pay_success was already shown.
                                            JSONObject orderResult = new JSONObject(payResult.get("result"));
                                            JSONObject transactionInfo = orderResult.getJSONObject("alipay_trade_app_pay_response");
                                            transactionId = transactionInfo.getString("out_trade_no");
                                        } catch (JSONException exp) {
                                            exp.printStackTrace();
                                        }
                                        if (transactionId != null) {
                                            // Show progress
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // runOnUiThread only posts this, so
                                                    // verifyAlipayTrade may start before the dialog
                                                    // appears.
                                                    showProgress(R.string.verifying);
                                                }
                                            });
                                            // The verification outcome is not checked here; the
                                            // dialog is closed whatever it returns.
                                            CoolBeatClient.verifyAlipayTrade(transactionId);
                                            hideProgress();
                                        }
                                    }
                                }
                            }
                        }
                    };
                    alipayThread.start();
                } else if (payMethod == 0) {
                    // WeiXin
                    if (!wxApi.isWXAppInstalled()) {
                        messageHelper.showTip(R.string.wx_not_installed);
                        return;
                    }
                    Thread wxpayThread = new Thread() {
                        @Override
                        public void run() {
                            // The device's IP address is sent along with the user id and item to
                            // create the order.
                            String ipAddress = CoolBeatClient.getLocalIpAddress(getApplicationContext());
                            Map<String, String> order = CoolBeatClient.createWxPayOrder(userId, selectedItem, ipAddress);
                            if (order == null) {
                                showToast(R.string.create_order_failed);
                            } else {
                                // App ID
                                PayReq req = new PayReq();
                                // Each PayReq field is copied from the server's order map; a
                                // missing key leaves that field null.
                                req.appId = order.get("appid");
                                req.partnerId = order.get("partnerid");
                                req.prepayId = order.get("prepayid");
                                req.nonceStr = order.get("noncestr");
                                req.timeStamp = order.get("timestamp");
                                req.packageValue = order.get("package");
                                req.sign = order.get("sign");
                                // The trade number rides in extData so it comes back with the
                                // WeiXin pay response, which this class does not read.
                                req.extData = order.get("trade_no");
                                // Launch the WeiXin app
                                wxApi.sendReq(req);
                            }
                        }
                    };
                    wxpayThread.start();
                } else if (payMethod == 2) {
                    //QQ wallet
                    if (!qqApi.isMobileQQInstalled()) {
                        messageHelper.showTip(R.string.qq_not_installed);
                        return;
                    }
                    // Even with QQ installed, the installed version must support the "pay" API.
                    if (!qqApi.isMobileQQSupportApi("pay")) {
                        messageHelper.showTip(R.string.qqpay_not_supported);
                        return;
                    }
                    Thread qqpayThread = new Thread() {
                        @Override
                        public void run() {
                            String ipAddress = CoolBeatClient.getLocalIpAddress(getApplicationContext());
                            Map<String, String> order = CoolBeatClient.createQqPayOrder(userId, selectedItem, ipAddress);
                            if (order == null) {
                                showToast(R.string.create_order_failed);
                            } else {
                                PayApi api = new PayApi();
                                // The callback scheme is "qwallet" followed by the app id string.
                                api.appId = "YOUR_QQ_APP_ID";
                                api.serialNumber = order.get("serial_number");
                                api.callbackScheme = "qwalletYOUR_QQ_APP_ID";
                                api.tokenId = order.get("token_id");
                                api.nonce = order.get("nonce");
                                api.pubAcc = "";
                                api.pubAccHint = "";
                                String timeStamp = order.get("timestamp");
                                // A missing timestamp leaves the PayApi default; a non-numeric one
                                // makes parseLong throw NumberFormatException on this worker
                                // thread.
                                if (timeStamp != null) {
                                    api.timeStamp = Long.parseLong(timeStamp);
                                }
                                api.bargainorId = order.get("bargainor_id");
                                api.sig = order.get("sign");
                                api.sigType = "HMAC-SHA1";
                                // checkParams validates the filled request before QQ is launched;
                                // on failure param_invalid is shown and nothing is sent.
                                if (api.checkParams()) {
                                    qqApi.execApi(api);
                                } else {
                                    showToast(R.string.param_invalid);
                                }
                            }
                        }
                    };
                    qqpayThread.start();
                }
            } else {
                requestPhonePermission();
            }
		}
	}

	/**
	 * Required by ButtonListener; checked-state changes need no handling on this screen.
	 */
	@Override
	public void onCheckedChange(com.solderia.coolbeat.widget.Button button, boolean isChecked) {

	}

}
