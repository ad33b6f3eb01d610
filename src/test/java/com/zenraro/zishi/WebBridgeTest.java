/*
 * Robolectric tests that drive the app's web screens through the JavaScript object each WebView
 * registers as "AndroidWebView", then check which screen, URL or intent results. Each test signs
 * in, takes the bridge from the WebView's shadow and calls its methods as a page would. It then
 * reads the outcome from the opened activity, the last loaded URL, the server's recorded order or
 * the log. The payment tests poll with waitUntil for work done off the test thread. The Alipay
 * test first registers a Wallet binder as the Alipay app's pay service.
 */
package com.zenraro.zishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.RemoteException;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.android.app.IAlixPay;
import com.alipay.android.app.IRemoteServiceCallback;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.jsinterface.JsInterface;
import com.zenraro.zishi.utils.ActivityCollector;
import com.zenraro.zishi.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

/** Web pages and what a page asks of the app through its "AndroidWebView" bridge, payments included. */
public class WebBridgeTest extends AppTest {

    /**
     * Each screen used here keeps its page in the view with id webView, so one lookup serves the
     * main, titled and untitled screens.
     */
    private static WebView webView(Activity screen) {
        return (WebView) screen.findViewById(R.id.webView);
    }

    /** The bridge the page on that screen talks to. */
    private static JsInterface bridge(Activity screen) {
        // Robolectric's WebView shadow keeps the objects added with addJavascriptInterface by
        // name; a screen that registered nothing under this name gives null.
        return (JsInterface) shadowOf(webView(screen)).getJavascriptInterface("AndroidWebView");
    }

    @Test
    public void pageOpensTitledAndBarlessPages() {
        JsInterface home = bridge(signIn("13800001111"));
        home.loadurl("课程|http://x/a.html");
        WebViewActivity page = next(WebViewActivity.class);
        assertEquals("课程", ((TextView) page.findViewById(R.id.titleTxt)).getText().toString());
        assertEquals("http://x/a.html", shadowOf(webView(page)).getLastLoadedUrl());
        // the page, once loaded, is told who is signed in
        shadowOf(webView(page)).getWebViewClient().onPageFinished(webView(page), "http://x/a.html");
        // The user info is handed over by loading a javascript: URL, so it shows up as the
        // WebView's last loaded URL.
        assertTrue(shadowOf(webView(page)).getLastLoadedUrl().startsWith("javascript:InitUserInfo('"));
        // links on the page's own site open in place, other sites in the browser
        shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), "http://x/d.html");
        assertEquals("http://x/d.html", shadowOf(webView(page)).getLastLoadedUrl());
        shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), "https://www.example.com/");
        assertEquals("https://www.example.com/", started().getDataString());

        JsInterface inPage = bridge(page);
        inPage.openurlnotitle("订单|http://x/b.html");
        WebViewNoTitleActivity plain = next(WebViewNoTitleActivity.class);
        // The untitled layout has no titleTxt view at all, so the lookup returns null rather than
        // an empty text.
        assertNull(plain.findViewById(R.id.titleTxt));
        assertEquals("http://x/b.html", shadowOf(webView(plain)).getLastLoadedUrl());
        // openurl called from an untitled screen still opens a titled WebViewActivity.
        bridge(plain).openurl("课程|http://x/c.html");
        WebViewActivity third = next(WebViewActivity.class);
        assertEquals("http://x/c.html", shadowOf(webView(third)).getLastLoadedUrl());
        click(third, R.id.backBtn);
        assertTrue(third.isFinishing());

        drain();
        // Text without the '|' or ':' separator, and the empty string, must start nothing from any
        // of the five bridge methods, so started() stays null below.
        for (String text : new String[]{"abc", ""}) {
            inPage.loadurl(text);
            inPage.openurl(text);
            inPage.openurlnotitle(text);
            inPage.openlive(text);
            inPage.openvod(text);
        }
        assertNull(started());

        // what closes every page after a payment, before the order list opens
        ActivityCollector.finishAll();
        // Both earlier screens finish, so the collector held the titled and the untitled screen
        // alike.
        assertTrue(page.isFinishing() && plain.isFinishing());
        MainActivity.closeAllAndOpenOrderList();
        // The order list is always opened in an untitled screen at this fixed URL.
        assertEquals("http://www.app-host.example/app/orderManagement.html",
                shadowOf(webView(next(WebViewNoTitleActivity.class))).getLastLoadedUrl());
    }

    @Test
    public void pageOpensCourseToWatchOrWithSuit() {
        MainActivity main = signIn("13800001111");
        JsInterface home = bridge(main);
        drain();
        // "12:34" splits at ':' into courseId 12 and watch id 34; openlive gives type 1 and
        // openvod, below, type 2.
        home.openlive("12:34");
        Intent watch = started();
        assertEquals(WatchActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals("12", watch.getStringExtra("courseId"));
        // WatchActivity reads its watch id and type from the intent during setup, so it is built
        // from the captured intent.
        WatchActivity live = Robolectric.buildActivity(WatchActivity.class, watch).setup().get();
        assertEquals("34", live.watchId);
        assertEquals(1, live.type);

        home.openvod("12:34");
        assertEquals(2, started().getIntExtra("type", 0));

        // A third field, as in "12:34:1", sends the course to OneChannelLauncher instead, and the
        // mode is also stored in preferences as "live" or "vod".
        home.openlive("12:34:1");
        assertEquals(OneChannelLauncher.class.getName(), started().getComponent().getClassName());
        assertEquals("live", SPUtils.getAsString(main, "smsPlayerMode"));
        home.openvod("12:34:1");
        Intent suit = started();
        assertEquals(OneChannelLauncher.class.getName(), suit.getComponent().getClassName());
        assertEquals(2, suit.getIntExtra("type", 0));
        assertEquals("vod", SPUtils.getAsString(main, "smsPlayerMode"));
    }

    @Test
    public void weixinpayOrdersAndSendsPayReq() {
        JsInterface home = bridge(signIn("13800001111"));
        // The page gives the fee as 12.34; the order below records 1234, the same amount in
        // hundredths.
        home.weixinpay("{\"total_fee\":\"12.34\",\"orderSerialNumber\":\"S1\",\"orderName\":\"课程\"}");
        // the stand-in answers a prepay id only to an order with a valid sign
        waitUntil(() -> server.order("S1") != null);
        Map<String, String> order = server.order("S1");
        assertEquals("1234", order.get("total_fee"));
        // WeChat is not installed here: the signed PayReq for the answered prepay id is refused
        waitUntil(() -> ShadowLog.getLogsForTag("WXPayUtils").stream()
                .anyMatch(log -> log.msg.endsWith(order.get("prepay_id"))));
        // With the request refused on the phone, nothing marks the order paid, so it stays NOTPAY.
        assertEquals("NOTPAY", server.order("S1").get("state"));
    }

    @Test
    public void weixinPayAnswerOpensOrderListOnlyWhenPaid() {
        bridge(signIn("13800001111")).loadurl("订单|http://x/pay.html");
        WebViewActivity page = next(WebViewActivity.class);
        drain();
        PayResp resp = new PayResp();
        // A cancelled answer leaves the page open and starts no screen.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        weChatAnswers(resp, WXPayEntryActivity.class);
        assertFalse(page.isFinishing());
        assertNull(started());
        // paid, as only a test sets it
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        weChatAnswers(resp, WXPayEntryActivity.class);
        // Only ERR_OK finishes the open page and opens the order list, whose URL travels as the
        // pageUrl extra.
        assertTrue(page.isFinishing());
        assertEquals("http://www.app-host.example/app/orderManagement.html",
                next(WebViewNoTitleActivity.class).getIntent().getStringExtra("pageUrl"));
    }

    @Test
    public void alipayHandsAnsweredOrderToWallet() {
        JsInterface home = bridge(signIn("13800001111"));
        // an Alipay app on the phone, whose user cancels
        String[] paid = new String[1];
        // The wallet records the order string the SDK hands it and answers with a cancelled
        // result.
        installAlipay(new Wallet() {
            @Override
            public String Pay(String orderInfo) {
                paid[0] = orderInfo;
                return "resultStatus={6001};memo={用户取消};result={}";
            }
        });
        home.alipay("{\"order_no\":\"#N2\",\"orderSerialNumber\":\"S2\",\"total_fee\":\"0.01\"}");
        waitUntil(() -> paid[0] != null);
        // The order string is the assertion message, so a failure shows what reached the wallet.
        assertTrue(paid[0], paid[0].startsWith("app_id=") && paid[0].contains("%22out_trade_no%22%3A%22S2%22")
                && paid[0].contains("&sign="));
        // The cancel answer does not change the server's state, which stays WAIT_BUYER_PAY.
        assertEquals("WAIT_BUYER_PAY", server.order("S2").get("state"));
        // the order values arrive as the page gave them, over https with the app's token
        assertEquals("#N2", server.order("S2").get("orderNumber"));
        assertTrue(server.lastUrl("/AlipayOrder").startsWith("https://"));
    }

    /**
     * Registers a package under the Alipay app's name, then makes binding its IAlixPay intent
     * yield the given binder, so the SDK finds an installed app and talks to the wallet.
     */
    private static void installAlipay(Wallet wallet) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.eg.android.AlipayGphone";
        info.versionName = "10.5.0";
        info.versionCode = 999;
        info.signatures = new Signature[]{new Signature(new byte[]{1})};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.eg.android.AlipayGphone.IAlixPay").setPackage(info.packageName),
                new ComponentName(info.packageName, "MspService"), wallet);
    }

    /** The Alipay app's pay service, as the SDK binds it. */
    private abstract static class Wallet extends IAlixPay.Stub {
        /**
         * Every method except Pay is given a fixed, inert answer, so a test only writes what the
         * payment call returns.
         */
        public String test() { return null; }
        public void registerCallback(IRemoteServiceCallback callback) { }
        public void unregisterCallback(IRemoteServiceCallback callback) { }
        public String prePay(String orderInfo) { return null; }
        public void deployFastConnect() { }
        public boolean manager(String what) { return false; }
        public int getVersion() { return 1; }
        /**
         * The one method that forwards to Pay; the SDK's pay request arrives here with its order
         * string.
         */
        public String pay02(String orderInfo, Map extras) throws RemoteException { return Pay(orderInfo); }
        public void r03(String a, String b, Map extras) { }
        public void registerCallback03(IRemoteServiceCallback callback, String a, Map extras) { }
    }
}
