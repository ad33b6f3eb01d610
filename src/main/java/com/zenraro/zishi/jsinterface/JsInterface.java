/*
 * Exposes methods the web page calls to open native screens and start payments. The navigation
 * methods parse "title|url" and start a WebView activity on the UI thread. openlive and openvod
 * parse "courseId:watchId[:extra]", save both ids in SPUtils, and pick the player activity by part
 * count. weixinpay builds an order from JSON, sends it through NetWorkFactory, reads the prepay id
 * from the XML reply and passes it to WXPayUtils. alipay fetches an order string from the server
 * on a worker thread, hands the reply to handler, and sendAliPay runs the blocking PayTask on its
 * own thread.
 */
package com.zenraro.zishi.jsinterface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alipay.sdk.app.PayTask;
import com.zenraro.zishi.Common.CommonUtil;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.OneChannelLauncher;
import com.zenraro.zishi.WatchActivity;
import com.zenraro.zishi.WebViewActivity;
import com.zenraro.zishi.WebViewNoTitleActivity;
import com.zenraro.zishi.WxPay.NetWorkFactory;
import com.zenraro.zishi.WxPay.OrederSendInfo;
import com.zenraro.zishi.WxPay.PrepayIdInfo;
import com.zenraro.zishi.WxPay.WXPayUtils;
import com.zenraro.zishi.entity.ResponseEntity;
import com.zenraro.zishi.utils.ActivityCollector;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class JsInterface {


    private WebView mWebView;
    /**
     * The no-arg Handler binds to the Looper of the constructing thread. ZsfzFragment builds this
     * object in onCreateView, on the main thread, so posts run there.
     */
    private Handler handler = new Handler();

    private Activity mActivity;

    private Context mContext;

    /**
     * Every screen launch goes through mActivity; mContext is used only for SPUtils storage.
     */
    public JsInterface(WebView webView, Activity mActivity,Context context) {
        this.mWebView = webView;
        this.mActivity = mActivity;
        this.mContext = context;
    }

    @JavascriptInterface
    public void loadurl(String text) {

        Log.i("loadurl: ", text+"");
        // Null or empty input is ignored.
        if (text == null || "".equals(text)) {
            return;
        }

        // 格式：页面标题|页面地址
        String[] fromText = text.split("\\|");

        // split drops trailing empty parts, so "Title|" yields one part and returns here.
        if (fromText.length < 2) {
            return;
        }

        final String pageName = fromText[0];
        final String pageUrl = fromText[fromText.length - 1];

        // Bridge calls arrive on a WebView background thread, so the launch is moved to the UI
        // thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(mActivity, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("pageName", pageName);
                bundle.putString("pageUrl", pageUrl);
                intent.putExtras(bundle);
                // Every launch in this class uses request code 20.
                mActivity.startActivityForResult(intent, 20);


            }
        });

    }

    @JavascriptInterface
    public void openurl(String text) {

        Log.i("openurl: ", text+"");
        if (text == null || "".equals(text)) {
            return;
        }

        // Same parsing and target activity as loadurl.
        String[] fromText = text.split("\\|");

        if (fromText.length < 2) {
            return;
        }

        final String pageName = fromText[0];

        final String pageUrl = fromText[fromText.length - 1];

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(mActivity, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("pageName", pageName);
                bundle.putString("pageUrl", pageUrl);
                intent.putExtras(bundle);
                mActivity.startActivityForResult(intent, 20);

            }
        });

    }


    @JavascriptInterface
    public void openurlnotitle(String text) {

        Log.i("loadurl: ", text+"");
        if (text == null || "".equals(text)) {
            return;
        }

        String[] fromText = text.split("\\|");

        if (fromText.length < 2) {
            return;
        }

        final String pageName = fromText[0];
        final String pageUrl = fromText[fromText.length - 1];

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                // Differs from loadurl only in the target activity.
                intent.setClass(mActivity, WebViewNoTitleActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("pageName", pageName);
                bundle.putString("pageUrl", pageUrl);
                intent.putExtras(bundle);
                mActivity.startActivityForResult(intent, 20);
            }
        });

    }

    @JavascriptInterface
    public void openlive(String jsString) {

        // There is no null check, so a null argument throws from split. "12:34" opens
        // WatchActivity and "12:34:x" opens OneChannelLauncher.
        String fromText[] = jsString.split(":");

        if (fromText.length < 2) {
            return;
        }

        final String courseId = fromText[0];
        final String watchId = fromText[1];

        // Only the number of parts matters; the third part's content is never read.
        boolean isSmsPlayOneChannel = fromText.length > 2;

        if (isSmsPlayOneChannel) {


            SPUtils.put(mContext, "courseId", courseId);
            SPUtils.put(mContext, "watchId", watchId);

            // The mode is stored only on this branch; the WatchActivity branch leaves any earlier
            // value in place.
            SPUtils.put(mContext, "smsPlayerMode", "live");

            Intent intent = new Intent(mActivity, OneChannelLauncher.class);
            intent.putExtra("courseId", courseId);
            intent.putExtra("watchId", watchId);
            // type 1 marks a live launch and 2 marks a vod launch; both branches pass the same
            // value.
            intent.putExtra("type", 1);

            mActivity.startActivityForResult(intent, 20);

        } else {
            SPUtils.put(mContext, "courseId", courseId);
            SPUtils.put(mContext, "watchId", watchId);

            Intent intent = new Intent(mActivity, WatchActivity.class);
            intent.putExtra("courseId", courseId);
            intent.putExtra("watchId", watchId);
            intent.putExtra("type", 1);

            mActivity.startActivityForResult(intent, 20);


        }


    }

    @JavascriptInterface
    public void openvod(String jsString) {

        String fromText[] = jsString.split(":");

        if (fromText.length < 2) {
            return;
        }

        final String courseId = fromText[0];
        final String watchId = fromText[1];

        boolean isSmsPlayOneChannel = fromText.length > 2;

        if (isSmsPlayOneChannel) {

            SPUtils.put(mContext, "courseId", courseId);
            SPUtils.put(mContext, "watchId", watchId);

            // Same flow as openlive, except for the mode string vod and type 2.
            SPUtils.put(mContext, "smsPlayerMode", "vod");

                Intent intent = new Intent(mActivity, OneChannelLauncher.class);
                intent.putExtra("courseId", courseId);
                intent.putExtra("watchId", watchId);
                intent.putExtra("type", 2);

            mActivity.startActivityForResult(intent, 20);

        } else {
            SPUtils.put(mContext, "courseId", courseId);
            SPUtils.put(mContext, "watchId", watchId);

            Intent intent = new Intent(mActivity, WatchActivity.class);
            intent.putExtra("courseId", courseId);
            intent.putExtra("watchId", watchId);
            intent.putExtra("type", 2);

            mActivity.startActivityForResult(intent, 20);
        }

    }

    @JavascriptInterface
    public void weixinpay(String jsParam ) {

        Log.i("weixinpay", "启动微信支付  "+jsParam);

        try {
                JSONObject jsObj = new JSONObject(jsParam);

                String total_feeString = jsObj.getString("total_fee");
                // 用 BigDecimal(String) 构造，保证金额精确
                BigDecimal total_fee = new BigDecimal(total_feeString);
                // 元转分
                BigDecimal weixinFeeBigDecimal = total_fee.multiply(new BigDecimal("100"));

                // Saved under WXPayOrderCode before the order request is made.
                SPUtils.put(mContext, "WXPayOrderCode", jsObj.getString("orderSerialNumber"));

                WXPayUtils wxPayUtils = new WXPayUtils();
                // A fresh nonce is generated for each payment call.
                String nonceString = wxPayUtils.genNonceStr();
                OrederSendInfo orederSendInfo = new OrederSendInfo("YOUR_WX_APP_ID", "YOUR_WX_MCH_ID", nonceString,
                        jsObj.getString("orderName"), jsObj.getString("orderSerialNumber"),
                        weixinFeeBigDecimal.toBigInteger().toString(), "8.8.8.8", "http://www.app-host.example/wechatPayNotifyUrl", "APP");
                NetWorkFactory.UnfiedOrder(orederSendInfo, new NetWorkFactory.Listerner() {
                    @Override
                    public void Success(String prepayId) {
                        XStream stream = new XStream();
                        // Allows no types by default, then only null, primitives, PrepayIdInfo and
                        // String. The reply's root element xml is mapped to PrepayIdInfo.
                        stream.addPermission(NoTypePermission.NONE);
                        stream.addPermission(NullPermission.NULL);
                        stream.addPermission(PrimitiveTypePermission.PRIMITIVES);
                        stream.allowTypes(new Class[]{PrepayIdInfo.class, String.class});
                        stream.alias("xml", PrepayIdInfo.class);
                        PrepayIdInfo prepayInfo = (PrepayIdInfo) stream.fromXML(prepayId);
                        String prepay_id = prepayInfo.getPrepay_id();

                        WXPayUtils wxPayUtils = new WXPayUtils();
                        wxPayUtils.Pay(prepay_id);
                    }

                    @Override
                    public void Faiulre(String error) {
                    }
                });

            } catch (Exception e) {
                // Catches JSON errors and a non-numeric total_fee before the request is sent;
                // exceptions inside the asynchronous callbacks are not caught here.
                e.printStackTrace();
            }
    }

    /**
     * 支付宝支付业务
     */
    @JavascriptInterface
    public void alipay(String jsParam) {

        Log.i("alipay: ", "222222222222222222  "+jsParam);

        try {

            // Parsed on the calling thread, so malformed JSON reaches the outer catch and no
            // thread is started.
            final JSONObject order = new JSONObject(jsParam);

            // A new thread per call keeps the blocking HTTP request off the bridge and UI threads.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each parameter is URL-encoded. total_fee passes through BigDecimal,
                        // which keeps its scale, so "10.50" stays "10.50".
                        String currentUrl = "https://www.app-host.example/AlipayOrder?appFrom=APP&appToken=YOUR_APP_TOKEN&orderNumber="+CommonUtil.toURLEncoded(order.getString("order_no"))+"&orderSerialNumber="+CommonUtil.toURLEncoded(order.getString("orderSerialNumber"))+"&totalAmount="+CommonUtil.toURLEncoded(new BigDecimal(order.getString("total_fee")).toString());
                        // The token is masked before logging.
                        Log.i("aliPayTest: ",currentUrl.replaceAll("appToken=[^&]*", "appToken=***"));
                        URL url = new URL(currentUrl);
                        //开启请求
                        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                        //设置超时时间
                        connection.setReadTimeout(5*1000);
                        //设置请求方式
                        connection.setRequestMethod("POST");
                        //获取请求结果
                        final StringBuffer sb = new StringBuffer();
                        // The body is joined line by line with no separators.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                connection.getInputStream(), "UTF-8"));

                        String lineString = null;

                        while((lineString = reader.readLine())!=null){
                            sb.append(lineString);
                        }


                        // Parsing and sendAliPay run on the handler's thread, which is the main
                        // thread here.
                        handler.post(new Runnable() {
                            public void run() {
                                try {
                                    String responseText = sb.toString();
                                    Log.i("aliPayTest: ", responseText);
                                    // The order string sits in datalist; a null value ends the
                                    // flow with nothing started.
                                    ResponseEntity<String> responseEntity = JSON.parseObject(responseText, new TypeReference<ResponseEntity<String>>(){});
                                    String aliayOrder = responseEntity.getDatalist();
                                    Log.i("aliPayTest: ", "333333333333333333333 "+(aliayOrder == null));
                                    if(aliayOrder!=null){

                                        //用服务端返回的订单信息调起支付宝支付
                                        sendAliPay(aliayOrder);
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });


                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * payV2 blocks until the payment screen returns, so it runs on a new thread.
     */
    public void sendAliPay(final String orderInfo) {
       
        final Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(mActivity);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                // The status must equal "9000", and the map's whole toString (keys and values) is
                // then searched for GO.
                if(result.get("resultStatus").toString().equals("9000")){
                    Log.i("sendAliPayresult: ","9000");
                    if(result.toString().contains("GO")){
                        //返回订单列表：
                        ActivityCollector.finishAll();
                        openurlnotitle("订单列表|http://www.app-host.example/app/orderManagement.html");
                    }
                }
                // Logs the result map for every outcome.
                Log.i("sendAliPay result: ", "resultresultresultresultresult: " + result);

            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }


}
