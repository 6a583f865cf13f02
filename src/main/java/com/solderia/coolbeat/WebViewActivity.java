/*
 * Shows one server page chosen by the showType extra: a tutorial by its web name, the user
 * agreement, the deregistration agreement or the privacy policy. Each URL is the client's server
 * URL plus a fixed path. JavaScript is off, and links followed inside the page load in this same
 * WebView. The back icon finishes the screen and, when the fromAgreeDialog extra was set, also
 * opens LoadingActivity.
 */
package com.solderia.coolbeat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import app.network.CoolBeatClient;

/**
 * 显示网页界面，主要用于显示教程、用户协议或者隐私政策
 */
public class WebViewActivity extends Activity {
    public static final int SHOW_TUTORIAL = 0; // showType 参数的取值，指定要显示的网页
    public static final int SHOW_AGREEMENT = 1;
    public static final int SHOW_PRIVACY = 2;
    /** The showType values by name: Tutorial 0, UserAgreement 1, PrivacyPolicy 2, DeregisterAgreement 3. */
    public enum PageType { Tutorial, UserAgreement, PrivacyPolicy, DeregisterAgreement }
    private boolean isFromAgreeDialog; // 该界面可能是从用户协议对话框覆盖上来的，因此此参数记录来源

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        ImageView backIcon = findViewById(R.id.backIcon);
        backIcon.setOnClickListener(new View.OnClickListener() { // 设置返回按钮点击事件
            @Override
            public void onClick(View view) {
                // finish only schedules the close, so starting LoadingActivity after it still
                // works.
                finish();
                if (isFromAgreeDialog) { // 如果是从用户协议对话框来的，那么在WebViewActivity结束之后应当跳转到欢迎界面
                    Intent intent = new Intent(WebViewActivity.this, LoadingActivity.class);
                    startActivity(intent);
                }
            }
        });
        TextView title = findViewById(R.id.titleLabel); // 标题，内容是用户协议、隐私政策或者教程名
        WebView webView = findViewById(R.id.webView);
        // The pages come over plain HTTP, so no script in them runs.
        webView.getSettings().setJavaScriptEnabled(false);

        // 设置需要显示什么文件
        int showType = getIntent().getIntExtra("showType", SHOW_TUTORIAL);
        isFromAgreeDialog = getIntent().getBooleanExtra("fromAgreeDialog", false);
        // A missing extra defaults to the tutorial. Any value other than 0, 1 or the
        // DeregisterAgreement ordinal 3 falls through to the privacy policy, which covers
        // SHOW_PRIVACY (2).
        if (showType == SHOW_TUTORIAL) {
            String webName = getIntent().getStringExtra("tutorWebName");
            title.setText(getIntent().getStringExtra("tutorName"));
            webView.loadUrl(CoolBeatClient.getServerUrl() + "/tutorial/cb/" + webName + ".html"); // 网址对应服务器上的图文教材
        } else if (showType == SHOW_AGREEMENT) {
            title.setText(R.string.user_agreement); // 网址对应服务器上的用户协议
            webView.loadUrl(CoolBeatClient.getServerUrl() + "/other/cb/user_agreement.html");
        } else if (showType == PageType.DeregisterAgreement.ordinal()) {
            title.setText(R.string.deregister_agreement); // 网址对应服务器上的账号注销协议
            webView.loadUrl(CoolBeatClient.getServerUrl() + "/other/common/deregister_agreement.html");
        } else {
            title.setText(R.string.privacy_policy); // 网址对应服务器上的隐私政策
            webView.loadUrl(CoolBeatClient.getServerUrl() + "/other/cb/privacy_policy.html");
        }

        // 在WebView中打开的所有链接都在程序自身中打开，而不请求浏览器处理
        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                webView.loadUrl(url);
                return true;
            }
        };
        webView.setWebViewClient(client);
    }

    @Override
    public void onBackPressed() {
        // 不响应后退键
    }
}
