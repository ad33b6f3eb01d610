package com.zenraro.zishi;

/**
 * 无标题栏的网页: 与 WebViewActivity 相同(extras pageName/pageUrl, JsInterface, ActivityCollector),
 * 只是布局里只有 WebView.
 */
public class WebViewNoTitleActivity extends WebViewActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webview_notitle;
    }
}
