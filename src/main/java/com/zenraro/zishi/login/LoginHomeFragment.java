/*
 * Login landing screen: it blocks the back key, shows a header image and links to the user
 * agreement and privacy policy, and gates both login buttons on the agreement checkbox. The phone
 * button asks LoginActivity to show its fragment at index 1, while the WeChat button sends an SDK
 * authorisation request after recording in SPUtils that the pending WeChat action is a login.
 */
package com.zenraro.zishi.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.LoginActivity;
import com.zenraro.zishi.R;
import com.zenraro.zishi.WebViewActivity;
import com.zenraro.zishi.WxPay.WXPayUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class LoginHomeFragment extends Fragment {
    private View view;
    private CheckBox mCheckBox;
    private SimpleDraweeView zhucetitleImg;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_loginhome, container, false);
        // A key listener only receives events while its view holds focus, so the root is made
        // focusable in touch mode and focused before the listener can swallow back presses.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);// 把事件获取焦点
        view.setOnKeyListener(backlistener);// 给布局设置键盘监听。
        view.requestFocus();

        initpage();
        return view;
    }

    /**
     * Posts to the UI thread so it can be called from any thread; the toast is centred on screen.
     */
    private void alert(final String msg) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0); //显示在中间
                toast.show();
            }
        });
    }

    /**
     * Consumes only the back key's ACTION_DOWN, so back cannot leave the login screen; every other
     * key passes on normally.
     */
    private View.OnKeyListener backlistener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // 拦截返回键按下事件
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
            }
            return false;
        }
    };

    private void initpage() {
        mCheckBox = (CheckBox) view.findViewById(R.id.mCheckBox);
        zhucetitleImg = (SimpleDraweeView) view.findViewById(R.id.zhucetitleImg);
        // The timestamp in the query makes each load a new URL, so the image is fetched fresh
        // rather than taken from the cache.
        zhucetitleImg.setImageURI("http://www.sample-host.example/app/images/zhucetitle.png?t="+System.currentTimeMillis());

        // This handler is replaced further down, where the WeChat button gets its own listener;
        // setOnClickListener keeps only the last one set.
        view.findViewById(R.id.weixinLoginBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toNextStep();
            }
        });
        view.findViewById(R.id.telLoginBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toNextStep();
            }
        });
        // Both document links open WebViewActivity through the host activity with request code 20,
        // so results go to the activity.
        view.findViewById(R.id.fwxyBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("pageName","用户协议");
                bundle.putString("pageUrl","http://www.sample-host.example/app/yhxy.html");
                intent.putExtras(bundle);
                getActivity().startActivityForResult(intent, 20);
            }
        });
        view.findViewById(R.id.yszcBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("pageName","隐私政策");
                bundle.putString("pageUrl","http://www.sample-host.example/app/yszc.html");
                intent.putExtras(bundle);
                getActivity().startActivityForResult(intent, 20);
            }
        });

        // Replaces the earlier listener on this button. The checkbox is checked first, then
        // whether the app is installed, and only then is the action stored and the request sent.
        view.findViewById(R.id.weixinLoginBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!mCheckBox.isChecked()) {
                    alert("请选阅读并勾选服务协议及隐私政策");
                    return;
                }
                IWXAPI api = WXPayUtils.getWXAPI();
                if (!api.isWXAppInstalled()) {
                    alert("请先安装微信应用");
                } else {
                    // Stored before sendReq so the value is already set when any response to this
                    // request arrives.
                    SPUtils.put(getContext(),"wxAction","login");
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "wechat_sdk_demo_test";
                    api.sendReq(req);
                }
            }
        });
    }

    /**
     * Shared gate for the phone path: without the box ticked it shows a toast and stays put;
     * otherwise it casts the host to LoginActivity, so this fragment must be hosted by that
     * activity.
     */
    private void toNextStep() {
        if (!mCheckBox.isChecked()) {
            alert("请选阅读并勾选服务协议及隐私政策");
            return;
        }
        ((LoginActivity)getActivity()).showFragment(1);
    }
}
