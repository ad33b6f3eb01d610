package com.zenraro.zishi.WxPay;

/**
 * The reply of WeChat pay's unified order, read by XStream with "xml" aliased to this class (see
 * JsInterface.weixinpay). It has a field for every element the reply can hold, because that
 * XStream does not skip unknown elements.
 */
public class PrepayIdInfo {

    private String return_code;
    private String return_msg;
    private String appid;
    private String mch_id;
    private String device_info;
    private String nonce_str;
    private String sign;
    private String result_code;
    private String err_code;
    private String err_code_des;
    private String trade_type;
    private String prepay_id;
    private String code_url;

    public String getPrepay_id() {
        return prepay_id;
    }
}
