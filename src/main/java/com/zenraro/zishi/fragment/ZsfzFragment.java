/*
 * Shows a remote web page in a fragment with pull-to-refresh and a loading overlay. onCreateView
 * shows the overlay, wires the refresh gesture, configures the WebView and starts the first load,
 * then registers the JavaScript bridge. initWebview must run first, or webView is still null and
 * the bridge is skipped. When a page finishes, the client hides the overlay and, once per load
 * cycle as gated by finishInit, calls InitPlatform and InitUserInfo inside the page. refreshPage
 * clears finishInit and reloads, so the next finished page gets both calls again.
 */
package com.zenraro.zishi.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dyhdyh.widget.loading.bar.LoadingBar;
import com.zenraro.zishi.Common.CustomLoadingFactory;
import com.zenraro.zishi.MainActivity;
import com.zenraro.zishi.R;
import com.zenraro.zishi.jsinterface.JsInterface;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.IOException;
import java.io.InputStream;

public class ZsfzFragment extends Fragment {

    /**
     * Inflated root; initWebview and initPullRefresh find their children through it, so it must be
     * assigned before either runs.
     */
    private View view;

    private WebView webView;
    private WebSettings webSettings;

    /**
     * Container the loading overlay attaches to; showLoading adds the overlay here and
     * onPageFinished cancels it here.
     */
    private View mParent;

    /**
     * Set after the first page-finished injection so later finishes only hide the overlay;
     * refreshPage clears it to allow one more injection.
     */
    private boolean finishInit = false;


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_zsfz, container, false);

        mParent = view.findViewById(R.id.loadingBox);

        // Shown before any load starts; the first onPageFinished removes it.
        showLoading();

        initPullRefresh();

        //初始化WebView
        initWebview();

        //初始化与h5交互的接口
        initWebViewJsInterface();

        return view;
    }

    /**
     * Builds a new factory on each call and attaches a loading bar to mParent.
     */
    public void showLoading(){
        CustomLoadingFactory loadingFactory =new CustomLoadingFactory();
        LoadingBar.make(mParent,loadingFactory).show();
    }

    // 转义后放入 javascript 单引号字符串
    private static String escapeJsString(String value) {
        // A null value stays null, and string concatenation then gives 'null' in the script.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first; otherwise the backslash added before each quote would be
        // doubled too. Example: a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private void initWebview() {

        //获得控件
        webView = (WebView) view.findViewById(R.id.webView);

        webSettings = webView.getSettings();

        //如果访问的页面中有Javascript，则webview必须设置支持Javascript
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // 设置支持缓存
        webView.getSettings().setAppCacheEnabled(true);
        // The host must match exactly, so another subdomain opens in an external app. Both
        // branches return true because the in-app load is done by hand.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 本站页面在此打开, 其他网站交给系统浏览器
                if ("www.app-host.example".equals(Uri.parse(url).getHost())) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }
            // js、css 请求改用 assets 中的同名本地文件
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){
                Log.i("Lanjie","shouldInterceptRequest url="+request.getUrl()+";threadInfo" + Thread.currentThread());
                WebResourceResponse webResourceResponse = null;
                String urlStr = request.getUrl().toString();
                // Takes everything after the last slash, query included: .../app.js?v=2 gives
                // app.js?v=2, looked up as js/app.js?v=2.
                String jsFileName = urlStr.substring(urlStr.lastIndexOf("/")+1);
                Log.i("LanjieFileName",jsFileName);
                // A substring test, so any URL with .js anywhere (for example .json) is tried
                // against the js asset folder.
                if(urlStr.contains(".js"))
                {
                    try {
                        InputStream localJs = getResources().getAssets().open("js/" + jsFileName);
                        webResourceResponse = new WebResourceResponse("application/x-javascript", "UTF-8", localJs); //修改mime类型
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Both tests run, so a URL with both .js and .css ends with the css attempt. If
                // the asset is missing, the IOException is logged and the previous value (possibly
                // null) is returned, and null lets the WebView load from the network.
                if(urlStr.contains(".css")) {
                    try {
                        InputStream localJs = getResources().getAssets().open("css/" + jsFileName);
                        webResourceResponse = new WebResourceResponse("text/css", "UTF-8", localJs); //修改mime类型
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return webResourceResponse;

            }

            @Override
            public void onPageFinished(WebView view, String url) {
               // Runs on every page finish, including refreshes, before the once-only check.
               LoadingBar.cancel(mParent);

               //标记已经初始化完成
                if (finishInit) {
                    return;
                }
                finishInit = true;

                //通知h5是android平台
                String arg = "android";
                String call = "javascript:InitPlatform('" + arg + "')";
                // A javascript: URL runs InitPlatform in the currently loaded page.
                webView.loadUrl(call);

                //通知h5用户信息
                if (MainActivity.isLogin()) {
                    String userinfo = MainActivity.getUserInfo();
                    call = "javascript:InitUserInfo('" + escapeJsString(userinfo) + "')";
                    webView.loadUrl(call);
                }
            }
        });
        // The timestamp makes each load a distinct URL, so a cached copy is not reused.
        webView.loadUrl("https://www.app-host.example/app/myInfo.html?t="+System.currentTimeMillis());


    }

    private void initWebViewJsInterface() {

        //添加与h5交互的接口
        if (webView != null) {
            // The page reaches this object as the global AndroidWebView.
            webView.addJavascriptInterface(new JsInterface(webView,getActivity(),getContext()), "AndroidWebView");
        }
    }

    public void refreshPage() {

        Log.i("refreshPage: ","   webView "+webView);
        if (webView != null) {

            finishInit = false;

            //通知h5用户信息
            if (MainActivity.isLogin()) {
                String userinfo = MainActivity.getUserInfo();
                // Sent into the page still shown, then the reload below replaces that page, and
                // its finish sends user info again.
                String call = "javascript:InitUserInfo('" + escapeJsString(userinfo) + "')";
                webView.loadUrl(call);
            }

            webView.loadUrl("https://www.app-host.example/app/myInfo.html?t="+System.currentTimeMillis());


        }

    }

    private void initPullRefresh() {
        SmartRefreshLayout smartRefreshLayout = (SmartRefreshLayout) view.findViewById(R.id.srl_fresh);

        smartRefreshLayout.setOnRefreshListener(new OnRefreshListener() { // 用户下拉后回调这里，刷新页面

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                    refreshPage();
                    // The pull indicator closes right away and does not wait for the reload to
                    // finish.
                    refreshlayout.finishRefresh();
            }
        });
        // Only pull-down refresh is used.
        smartRefreshLayout.setEnableLoadMore(false);
    }
}
