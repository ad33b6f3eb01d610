/*
 * Holds one order's parameters and signs them once in the constructor with WXPayUtils.createSign.
 * toXml later rebuilds the same parameter map, adds the stored sign and writes the XML. The class
 * has no setters, so the sign always matches the values that are sent.
 */
package com.zenraro.zishi.WxPay;

import java.util.Map;
import java.util.TreeMap;

/**
 * The parameters of a WeChat pay unified order (an APP payment), signed with the merchant's API
 * key when created.
 */
public class OrederSendInfo {

    private String appid;
    private String mch_id;
    private String nonce_str;
    private String body;
    private String out_trade_no;
    /** Amount in fen. */
    private String total_fee;
    private String spbill_create_ip;
    private String notify_url;
    private String trade_type;
    private String sign;

    public OrederSendInfo(String appid, String mch_id, String nonce_str, String body, String out_trade_no,
                          String total_fee, String spbill_create_ip, String notify_url, String trade_type) {
        this.appid = appid;
        this.mch_id = mch_id;
        this.nonce_str = nonce_str;
        this.body = body;
        this.out_trade_no = out_trade_no;
        this.total_fee = total_fee;
        this.spbill_create_ip = spbill_create_ip;
        this.notify_url = notify_url;
        this.trade_type = trade_type;
        // Must come after every field is assigned, because the signature covers all nine values.
        this.sign = WXPayUtils.createSign(unsignedParams());
    }

    private Map<String, String> unsignedParams() {
        // TreeMap keeps keys in name order, so the XML goes appid, body, mch_id, nonce_str,
        // notify_url, out_trade_no, sign, spbill_create_ip, total_fee, trade_type.
        Map<String, String> params = new TreeMap<>();
        params.put("appid", appid);
        params.put("mch_id", mch_id);
        params.put("nonce_str", nonce_str);
        params.put("body", body);
        params.put("out_trade_no", out_trade_no);
        params.put("total_fee", total_fee);
        params.put("spbill_create_ip", spbill_create_ip);
        params.put("notify_url", notify_url);
        params.put("trade_type", trade_type);
        return params;
    }

    /** The order as the XML document the unified order API takes (empty parameters left out). */
    public String toXml() {
        Map<String, String> params = unsignedParams();
        // Added only after signing; createSign also skips a "sign" key.
        params.put("sign", sign);
        StringBuilder sb = new StringBuilder("<xml>");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = entry.getValue();
            // Skipping null or empty values matches createSign, so the parameters sent are exactly
            // the ones signed.
            if (value == null || value.equals("")) {
                continue;
            }
            // "&" is replaced first so the later entities are not escaped twice; "A&B<1>" becomes
            // "A&amp;B&lt;1&gt;".
            sb.append('<').append(entry.getKey()).append('>')
                    .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                    .append("</").append(entry.getKey()).append('>');
        }
        return sb.append("</xml>").toString();
    }
}
