package com.zenraro.zishi.WxPay;

import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zenraro.zishi.ZishiApplication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

/**
 * WeChat sign-in and pay: the app's WeChat API object, random nonces, the MD5 signature of WeChat
 * pay and the signed PayReq that opens WeChat's pay screen for a prepay id.
 * The ids and the API key are placeholders; fill in the merchant's values.
 */
public class WXPayUtils {

    private static final String TAG = "WXPayUtils";

    /** The app's id at the WeChat open platform (the one JsInterface orders with). */
    public static final String APP_ID = "YOUR_WX_APP_ID";
    /** The app's secret at the WeChat open platform, for WeChat sign-in (WXEntryActivity). */
    public static final String APP_SECRET = "YOUR_WX_APP_SECRET";
    /** The merchant id of WeChat pay. */
    public static final String MCH_ID = "YOUR_WX_MCH_ID";
    /** The merchant's API key that signs pay requests. */
    public static final String API_KEY = "YOUR_WX_API_KEY";

    private static IWXAPI sApi;
    private static final SecureRandom sRandom = new SecureRandom();

    /** The app's WeChat API, created and registered with APP_ID on first use. */
    public static synchronized IWXAPI getWXAPI() {
        if (sApi == null) {
            sApi = WXAPIFactory.createWXAPI(ZishiApplication.getCurrentContext(), APP_ID, true);
            sApi.registerApp(APP_ID);
        }
        return sApi;
    }

    /** A random 32-character nonce (MD5 hex of random bytes). */
    public String genNonceStr() {
        byte[] seed = new byte[16];
        sRandom.nextBytes(seed);
        return md5Hex(seed);
    }

    /** Sends WeChat a signed PayReq for the prepay id of a unified order. */
    public void Pay(String prepayId) {
        PayReq req = new PayReq();
        req.appId = APP_ID;
        req.partnerId = MCH_ID;
        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        req.nonceStr = genNonceStr();
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);

        Map<String, String> params = new TreeMap<>();
        params.put("appid", req.appId);
        params.put("partnerid", req.partnerId);
        params.put("prepayid", req.prepayId);
        params.put("package", req.packageValue);
        params.put("noncestr", req.nonceStr);
        params.put("timestamp", req.timeStamp);
        req.sign = createSign(params);

        IWXAPI api = getWXAPI();
        if (!api.sendReq(req)) {
            Log.e(TAG, "Pay: WeChat did not take the pay request for prepay id " + prepayId);
        }
    }

    /**
     * WeChat pay's signature: the non-empty parameters sorted by name as k1=v1&k2=v2..., then
     * "&key=" and the API key, MD5 in upper-case hex.
     */
    static String createSign(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            String value = entry.getValue();
            if (value == null || value.equals("") || entry.getKey().equals("sign")) {
                continue;
            }
            sb.append(entry.getKey()).append('=').append(value).append('&');
        }
        sb.append("key=").append(API_KEY);
        return md5Hex(sb.toString().getBytes(StandardCharsets.UTF_8)).toUpperCase();
    }

    private static String md5Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has MD5
            throw new IllegalStateException(e);
        }
    }
}
