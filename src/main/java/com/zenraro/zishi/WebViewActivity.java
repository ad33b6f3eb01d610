/*
 * Shows pageUrl in a WebView with JavaScript, DOM storage and the JsInterface bridge. After the
 * first page finishes it calls the page's InitPlatform, and InitUserInfo too when someone is
 * logged in. Links to pageUrl's host open in the same view and other links open outside the app.
 * Back steps through the page history before closing. Subclasses swap only the layout.
 */
package com.zenraro.zishi;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenraro.zishi.fragment.HomeFragment;
import com.zenraro.zishi.jsinterface.JsInterface;
import com.zenraro.zishi.utils.ActivityCollector;

/**
 * 带标题栏的网页: 打开 extras 中的 pageName(标题)/pageUrl, 页面可通过 "AndroidWebView" 调用 JsInterface.
 * 页面加载完后告诉页面平台和登录用户, 与 HomeFragment 相同. 打开期间登记在 ActivityCollector 中,
 * 所以 ActivityCollector.finishAll 能关闭它.
 */
public class WebViewActivity extends AppCompatActivity {

    protected WebView webView;
    /**
     * Set on the first onPageFinished and never cleared, so later pages loaded in this view get no
     * second InitPlatform or InitUserInfo.
     */
    private boolean finishInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Paired with removeActivity in onDestroy, so the collector holds this activity only while
        // it exists.
        ActivityCollector.addActivity(this);

        String pageName = getIntent().getStringExtra("pageName");
        String pageUrl = getIntent().getStringExtra("pageUrl");

        // 无标题栏的布局里没有这两个控件
        TextView titleTxt = (TextView) findViewById(R.id.titleTxt);
        // When the title exists, the layout is expected to also have backBtn.
        if (titleTxt != null) {
            titleTxt.setText(pageName);
            findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        initWebview(pageUrl);
    }

    /** 页面布局, 无标题栏的页面换成自己的布局 */
    protected int getLayoutId() {
        return R.layout.activity_webview;
    }

    private void initWebview(String pageUrl) {
        webView = (WebView) findViewById(R.id.webView);
        webView.setBackgroundColor(Color.rgb(0, 0, 0));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webView.addJavascriptInterface(new JsInterface(webView, this, this), "AndroidWebView");
        webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                if (finishInit) return;
                finishInit = true;
                webView.loadUrl("javascript:InitPlatform('android')");
                if (MainActivity.isLogin()) {
                    String userInfo = MainActivity.getUserInfo();
                    // The user info goes through HomeFragment.escapeJsString before it is placed
                    // inside the single-quoted JavaScript string.
                    webView.loadUrl("javascript:InitUserInfo('" + HomeFragment.escapeJsString(userInfo) + "')");
                }
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 与本页同站的页面在此打开, 其他网站交给系统浏览器
                if (Uri.parse(pageUrl).getHost().equals(Uri.parse(url).getHost())) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                // Returning true means the app handled the navigation itself in both branches.
                return true;
            }

        });
        webView.loadUrl(pageUrl);
    }

    @Override
    public void onBackPressed() {
        // 先在网页内后退, 退到第一页再关闭
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        ActivityCollector.removeActivity(this);
        super.onDestroy();
    }
}
