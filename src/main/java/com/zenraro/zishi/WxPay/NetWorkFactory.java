/*
 * Sends a signed unified-order XML to WeChat pay and checks the reply in three steps: return_code,
 * then result_code, then prepay_id. Each outcome is posted to the main thread through one shared
 * Handler, so Success and Faiulre both run on the UI thread. The OkHttp client and the Handler are
 * static and shared by every order.
 */
package com.zenraro.zishi.WxPay;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts a WeChat pay unified order and reports the reply on the main thread: Success with the
 * reply XML when it holds a prepay id, Faiulre with the reason otherwise.
 */
public class NetWorkFactory {

    public static final String UNIFIED_ORDER_URL = "https://api.mch.weixin.qq.com/pay/unifiedorder";

    private static final MediaType XML = MediaType.parse("text/xml; charset=utf-8");
    private static final OkHttpClient sClient = new OkHttpClient();
    /**
     * Tied to the main looper, so the listener may update views.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void UnfiedOrder(OrederSendInfo info, final Listerner listerner) {
        Request request = new Request.Builder()
                .url(UNIFIED_ORDER_URL)
                .post(RequestBody.create(XML, info.toXml()))
                .build();
        sClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // No reply at all, such as a lost connection; the message gets a prefix and goes
                // to Faiulre.
                fail(listerner, "网络错误: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Non-2xx status; the body is not read.
                    if (!response.isSuccessful()) {
                        fail(listerner, "HTTP " + response.code());
                        return;
                    }
                    final String xml = response.body().string();
                    // return_code reports whether the call itself went through, and result_code
                    // whether the order was made. With return_code SUCCESS, result_code FAIL and
                    // err_code_des "X", Faiulre gets "X". A missing element gives null as the
                    // error.
                    if (!"SUCCESS".equals(element(xml, "return_code"))) {
                        fail(listerner, element(xml, "return_msg"));
                    } else if (!"SUCCESS".equals(element(xml, "result_code"))) {
                        fail(listerner, element(xml, "err_code_des"));
                    } else if (element(xml, "prepay_id") == null) {
                        fail(listerner, "no prepay_id");
                    } else {
                        sHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listerner.Success(xml);
                            }
                        });
                    }
                } finally {
                    // Closes the response on every path, including early returns and exceptions
                    // while reading the body.
                    response.close();
                }
            }
        });
    }

    private static void fail(final Listerner listerner, final String error) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                listerner.Faiulre(error);
            }
        });
    }

    /** The text of the first element named tag, with or without CDATA; null when absent. */
    private static String element(String xml, String tag) {
        // The non-greedy group with DOTALL takes the first matching element, even across line
        // breaks, and strips an optional CDATA wrapper; for example
        // "<prepay_id><![CDATA[wx1]]></prepay_id>" yields "wx1". The tag is inserted into the
        // regex unescaped.
        Matcher m = Pattern.compile("<" + tag + ">\\s*(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?\\s*</" + tag + ">",
                Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Exactly one of these is called per order, always on the main thread.
     */
    public interface Listerner {
        void Success(String xml);

        void Faiulre(String error);
    }
}
