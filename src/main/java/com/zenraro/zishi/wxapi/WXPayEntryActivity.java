/*
 * WeChat hands the result of a pay request (WXPayUtils.Pay) to this screen, by the name its SDK
 * requires. A paid order does what Alipay's success path in JsInterface does: every page closes and
 * the order list opens. Any other answer leaves the order page as it is.
 */
package com.zenraro.zishi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.zenraro.zishi.MainActivity;
import com.zenraro.zishi.WxPay.WXPayUtils;
import com.zenraro.zishi.utils.ActivityCollector;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXPayUtils.getWXAPI().handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WXPayUtils.getWXAPI().handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            ActivityCollector.finishAll();
            MainActivity.closeAllAndOpenOrderList();
        }
    }
}
