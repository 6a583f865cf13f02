package com.solderia.coolbeat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.network.CoolBeatClient;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;

import common.AppConfig;
import common.Preferences;

import android.support.annotation.Nullable;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ui.LoadingDialog;

import util.ClickableTextSpan;
import util.ToastUtil;

public class PurchaseActivity extends Activity implements View.OnClickListener {
    public CoolBeatClient.PriceInfo priceInfo;
    public boolean agreed;

    public IWXAPI wxApi;
    public IOpenApi qqApi;
    public LoadingDialog loadingDialog;

    public ImageView backButton;
    public TextView priceLabel;
    public TextView originVipPriceLabel;
    public TextView discountInfoLabel;
    public View rechargeItem1;
    public View rechargeItem2;
    public View rechargeItem3;
    public View wxPayButton;
    public View aliPayButton;
    public View qqPayButton;
    public ImageView agreeCheckBox;

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        qqApi = OpenApiFactory.getInstance(this, "YOUR_QQ_APP_ID");
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setDismissible(false);

        setContentView(R.layout.activity_purchase);

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(this);

        priceLabel = findViewById(R.id.priceLabel);
        originVipPriceLabel = findViewById(R.id.originVipPriceLabel);
        discountInfoLabel = findViewById(R.id.discountInfoLabel);
        originVipPriceLabel.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        originVipPriceLabel.setVisibility(View.GONE);
        discountInfoLabel.setVisibility(View.GONE);

        TextView originRechargePriceLabel = findViewById(R.id.originRechargePriceLabel);
        originRechargePriceLabel.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        rechargeItem1 = findViewById(R.id.rechargeItem1);
        rechargeItem1.setOnClickListener(this);

        rechargeItem2 = findViewById(R.id.rechargeItem2);
        rechargeItem2.setOnClickListener(this);

        rechargeItem3 = findViewById(R.id.rechargeItem3);
        rechargeItem3.setOnClickListener(this);

        wxPayButton = findViewById(R.id.wxpayButton);
        wxPayButton.setOnClickListener(this);

        aliPayButton = findViewById(R.id.alipayButton);
        aliPayButton.setOnClickListener(this);

        qqPayButton = findViewById(R.id.qqpayButton);
        qqPayButton.setOnClickListener(this);

        agreeCheckBox = findViewById(R.id.agreeCheckBox);
        agreeCheckBox.setOnClickListener(this);

        View.OnClickListener showUserAgreement = v ->
        {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("showType", WebViewActivity.ShowType.UserAgreement.ordinal());
            startActivity(intent);
        };

        View.OnClickListener showPrivacyPolicy = v ->
        {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("showType", WebViewActivity.ShowType.PrivacyPolicy.ordinal());
            startActivity(intent);
        };

        TextView agreeLabel = findViewById(R.id.agreeLabel);
        agreeLabel.setHighlightColor(Color.TRANSPARENT);
        agreeLabel.setMovementMethod(LinkMovementMethod.getInstance());
        agreeLabel.setClickable(true);

        SpannableString purchaseInfoWithUrl = new SpannableString(getString(R.string.purchase_agree_info));
        purchaseInfoWithUrl.setSpan(new ClickableTextSpan(0xfffe045b, showUserAgreement),
            7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        purchaseInfoWithUrl.setSpan(new ClickableTextSpan(0xfffe045b, showPrivacyPolicy),
            14, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreeLabel.setText(purchaseInfoWithUrl);

        TextView subjectLabel = findViewById(R.id.subjectLabel);
        View buyVipLayout = findViewById(R.id.buyVipLayout);
        View rechargeLayout = findViewById(R.id.rechargeLayout);

        // 0 means buying VIP, 1-3 select a recharge item
        subjectLabel.setVisibility(AppConfig.curPurchase == 0 ? View.VISIBLE : View.GONE);
        buyVipLayout.setVisibility(AppConfig.curPurchase == 0 ? View.VISIBLE : View.GONE);
        rechargeLayout.setVisibility(AppConfig.curPurchase == 0 ? View.GONE : View.VISIBLE);

        updateRechargeSelection();

        if (AppConfig.curPurchase == 0)
        {
            loadingDialog.showLoading(R.string.loading);
            new Thread(this::fetchPrice).start();
        }
    }

    public final void showPrice()
    {
        int priceInYuan = priceInfo.price / 100;
        priceLabel.setText("¥" + priceInYuan);

        if (priceInfo.originalPrice > 0)
        {
            originVipPriceLabel.setVisibility(View.VISIBLE);
            discountInfoLabel.setVisibility(View.VISIBLE);

            priceInYuan = priceInfo.originalPrice / 100;
            originVipPriceLabel.setText("原价 ¥" + priceInYuan);

            discountInfoLabel.setText(priceInfo.discountInfo);
        }
    }

    public final void fetchPrice()
    {
        priceInfo = CoolBeatClient.fetchVipPrice();
        loadingDialog.hideLoading();

        if (priceInfo == null)
            ToastUtil.showOnUiThread(this, R.string.fetch_price_failed);
        else
            runOnUiThread(this::showPrice);
    }

    public final void updateRechargeSelection()
    {
        rechargeItem1.setBackgroundResource(AppConfig.curPurchase == 1 ? R.drawable.recharge_selected_bg :
            R.drawable.recharge_normal_bg);
        rechargeItem2.setBackgroundResource(AppConfig.curPurchase == 2 ? R.drawable.recharge_selected_bg :
            R.drawable.recharge_normal_bg);
        rechargeItem3.setBackgroundResource(AppConfig.curPurchase == 3 ? R.drawable.recharge_selected_bg :
            R.drawable.recharge_normal_bg);
    }

    @Override
    public void onBackPressed()
    {
        Intent intent = AppConfig.curPurchase == 0 ?
            new Intent(this, MainActivity.class) : new Intent(this, StoreActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v)
    {
        if (v == backButton)
            onBackPressed();
        else if (v == rechargeItem1)
        {
            AppConfig.curPurchase = 1;
            updateRechargeSelection();
        }
        else if (v == rechargeItem2)
        {
            AppConfig.curPurchase = 2;
            updateRechargeSelection();
        }
        else if (v == rechargeItem3)
        {
            AppConfig.curPurchase = 3;
            updateRechargeSelection();
        }
        else if (v == agreeCheckBox)
        {
            agreed = !agreed;
            agreeCheckBox.setImageResource(agreed ? R.drawable.selectbox_on : R.drawable.selectbox_off);
        }
        else
        {
            if (AppConfig.curPurchase == 0 && priceInfo == null)
                return;

            if (!agreed)
            {
                ToastUtil.show(this, R.string.request_agree);
                return;
            }

            if (!CoolBeatClient.isLoggedIn(CoolBeatClient.getUserToken()))
            {
                AppConfig.loginAction = 1;
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                return;
            }

            if (v == wxPayButton)
            {
                if (!wxApi.isWXAppInstalled())
                    ToastUtil.show(this, R.string.wx_not_installed);
                else
                    new Thread() {
                        @Override
                        public void run() {
                            Map<String, String> wxOrderInfo = CoolBeatClient.createWxPayOrder(
                                CoolBeatClient.getUserToken(), AppConfig.curPurchase,
                                CoolBeatClient.getLocalIpAddress(getApplicationContext()));

                            if (wxOrderInfo != null)
                            {
                                finish();

                                PayReq req = new PayReq();
                                req.appId = wxOrderInfo.get("appid");
                                req.partnerId = wxOrderInfo.get("partnerid");
                                req.prepayId = wxOrderInfo.get("prepayid");
                                req.nonceStr = wxOrderInfo.get("noncestr");
                                req.timeStamp = wxOrderInfo.get("timestamp");
                                req.packageValue = wxOrderInfo.get("package");
                                req.sign = wxOrderInfo.get("sign");
                                req.extData = wxOrderInfo.get("trade_no");
                                wxApi.sendReq(req);
                            }
                            else
                                ToastUtil.showOnUiThread(PurchaseActivity.this, R.string.create_order_failed);
                        }
                    }.start();
            }
            else if (v == aliPayButton)
                new Thread()
                {
                    public final void showVerifying()
                    {
                        loadingDialog.showLoading(R.string.verifying);
                    }

                    @Override
                    public void run()
                    {
                        String orderInfo = CoolBeatClient.createAlipayOrder(CoolBeatClient.getUserToken(), AppConfig.curPurchase);

                        if (orderInfo != null)
                        {
                            PayTask alipay = new PayTask(PurchaseActivity.this);
                            Map<String, String> result = alipay.payV2(orderInfo, true);

                            if (result != null)
                            {
                                String resultStatus = result.get("resultStatus");

                                if (resultStatus == null || !resultStatus.equals("9000"))
                                    ToastUtil.showOnUiThread(PurchaseActivity.this, R.string.pay_failed);
                                else
                                {
                                    ToastUtil.showOnUiThread(PurchaseActivity.this, R.string.pay_success);

                                    String orderId = null;
                                    String callbackResult;

                                    try {
                                        callbackResult = result.get("result");

                                        if (callbackResult != null)
                                        {
                                            JSONObject jsonObject = new JSONObject(callbackResult);
                                            JSONObject responseObject =
                                                jsonObject.getJSONObject("alipay_trade_app_pay_response");
                                            orderId = responseObject.getString("out_trade_no");
                                        }
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (orderId != null)
                                    {
                                        runOnUiThread(this::showVerifying);
                                        CoolBeatClient.verifyAlipayTrade(orderId);
                                        loadingDialog.hideLoading();

                                        if (AppConfig.curPurchase == 0)
                                        {
                                            Preferences.getInstance().beginEdit();
                                            Preferences.getInstance().putInt("ctftn", 1);
                                            Preferences.getInstance().putBoolean("bought", true);
                                            Preferences.getInstance().commit();
                                        }

                                        Intent intent = AppConfig.curPurchase == 0 ?
                                            new Intent(PurchaseActivity.this, MainActivity.class) :
                                            new Intent(PurchaseActivity.this, StoreActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            }
                        }
                        else
                            ToastUtil.showOnUiThread(PurchaseActivity.this, R.string.create_order_failed);
                    }
                }.start();
            else if (v == qqPayButton)
            {
                if (!qqApi.isMobileQQInstalled())
                    ToastUtil.show(this, R.string.qq_not_installed);
                else if (qqApi.isMobileQQSupportApi("pay"))
                    new Thread() {
                        @Override
                        public void run() {
                            Map<String, String> qqOrder = CoolBeatClient.createQqPayOrder(
                                CoolBeatClient.getUserToken(), AppConfig.curPurchase,
                                CoolBeatClient.getLocalIpAddress(getApplicationContext()));

                            if (qqOrder != null)
                            {
                                finish();

                                PayApi api = new PayApi();
                                api.appId = "YOUR_QQ_APP_ID";
                                api.serialNumber = qqOrder.get("serial_number");
                                api.callbackScheme = "qwalletYOUR_QQ_APP_ID";
                                api.tokenId = qqOrder.get("token_id");
                                api.nonce = qqOrder.get("nonce");
                                api.pubAcc = "";
                                api.pubAccHint = "";

                                if (qqOrder.get("timestamp") != null)
                                    api.timeStamp = Long.parseLong(qqOrder.get("timestamp"));

                                api.bargainorId = qqOrder.get("bargainor_id");
                                api.sig = qqOrder.get("sign");
                                api.sigType = "HMAC-SHA1";

                                if (api.checkParams())
                                    qqApi.execApi(api);
                                else
                                    ToastUtil.showOnUiThread(PurchaseActivity.this, R.string.param_invalid);
                            }
                            else
                                ToastUtil.showOnUiThread(PurchaseActivity.this, R.string.create_order_failed);
                        }
                    }.start();
                else
                    ToastUtil.show(this, R.string.qq_not_installed);
            }
        }
    }
}
