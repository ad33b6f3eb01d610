/*
 * WeChat hands its answers to the app's sign-in requests (SendAuth.Req of LoginHomeFragment and
 * SettingsActivity) to this screen, by the name its SDK requires. A granted sign-in's code is traded
 * at WeChat's sign-in API for the open id and the user's WeChat profile; "wxAction", stored before
 * the request, says what they are for: "login" keeps them for the phone login, "settings" binds the
 * open id to the signed-in user. A refused or cancelled answer stores nothing.
 */
package com.zenraro.zishi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.zenraro.zishi.Common.CommonUtil;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.LoginActivity;
import com.zenraro.zishi.SettingsActivity;
import com.zenraro.zishi.WxPay.WXPayUtils;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!WXPayUtils.getWXAPI().handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!WXPayUtils.getWXAPI().handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() != ConstantsAPI.COMMAND_SENDAUTH || resp.errCode != BaseResp.ErrCode.ERR_OK) {
            finish();
            return;
        }
        final String code = ((SendAuth.Resp) resp).code;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject user = null;
                try {
                    JSONObject token = CommonUtil.getJSON("https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + WXPayUtils.APP_ID
                            + "&secret=" + WXPayUtils.APP_SECRET + "&code=" + code + "&grant_type=authorization_code");
                    user = CommonUtil.getJSON("https://api.weixin.qq.com/sns/userinfo?access_token=" + token.getString("access_token")
                            + "&openid=" + token.getString("openid"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final JSONObject userInfo = user;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // WeChat answers a refused code or token with an errcode and no openid
                        if (userInfo != null && userInfo.getString("openid") != null) {
                            signedIn(userInfo);
                        }
                        finish();
                    }
                });
            }
        }).start();
    }

    private void signedIn(JSONObject userInfo) {
        String openId = userInfo.getString("openid");
        String wxAction = SPUtils.getAsString(this, "wxAction");
        if ("login".equals(wxAction) && LoginActivity.instance != null) {
            SPUtils.put(this, "weixinOpenId", openId);
            SPUtils.put(this, "nickName", userInfo.getString("nickname"));
            SPUtils.put(this, "userHeadPic", userInfo.getString("headimgurl"));
            SPUtils.put(this, "sex", userInfo.getString("sex"));
            LoginActivity.instance.showFragment(1);
        } else if ("settings".equals(wxAction) && SettingsActivity.instance != null) {
            SettingsActivity.instance.saveData(openId);
        }
    }
}
