/*
 * Shows the logged-in phone number, masked, and whether a WeChat account is linked, both read from
 * SPUtils storage by initpagedata. It also wires the buttons for back, feedback, about, logout and
 * WeChat bind or unbind. Unbinding goes through saveData. saveData sends "-" as the new open id to
 * the server on a worker thread, then hands the reply to the main-thread handler, which on SUCCESS
 * stores the value and refreshes the labels. Binding records "settings" under wxAction and sends a
 * WeChat SendAuth request. onCreate publishes the activity in the static instance field, and
 * saveData is public.
 */
package com.zenraro.zishi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebStorage;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenraro.zishi.Common.CommonUtil;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.WxPay.WXPayUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Empty means not logged in; the bind button refuses to act in that case. initpagedata reloads
     * it from storage.
     */
    String phoneNumber = "";
    /**
     * null, "" and "-" all count as "not linked"; "-" is the value sent and stored when unlinking.
     */
    String weixinOpenId = "";
    TextView userPhoneTxt;
    TextView wxBindTxt;

    public static SettingsActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The static field points to the most recently created settings screen.
        this.instance = this;

        this.initpage();
    }

    private void initpage() {
        userPhoneTxt = (TextView) this.findViewById(R.id.userPhoneTxt);
        wxBindTxt = (TextView) this.findViewById(R.id.wxBindTxt);

        // The two text views must be found first, because initpagedata writes into them.
        this.initpagedata();

        this.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.findViewById(R.id.fankuiBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current millisecond time is appended so each feedback URL is different.
                SettingsActivity.this.openpage("帮助反馈", "http://www.sample-host.example/app/feedback.html?t=" + System.currentTimeMillis());
            }
        });
        this.findViewById(R.id.aboutBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingsActivity.this, AboutActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                startActivityForResult(intent, 20);
            }
        });
        this.findViewById(R.id.quitLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wipes stored preferences, such as the phone number and open id, and all WebView
                // storage before returning to login.
                SPUtils.clear(getBaseContext());
                WebStorage.getInstance().deleteAllData();

                Intent intent = new Intent();
                intent.setClass(SettingsActivity.this, LoginActivity.class);
                // CLEAR_TOP: if LoginActivity is already in the task, the activities above it are
                // closed and it is brought forward instead of stacked again.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                finish();
            }
        });

        this.findViewById(R.id.wxBindBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (phoneNumber.equals("")) {
                    alert("您尚未登录");
                    return;
                }

                // A linked account leads to a confirmation dialog whose OK unlinks it; an unlinked
                // one starts WeChat authorization.
                if (weixinOpenId != null && !weixinOpenId.equals("") && !weixinOpenId.equals("-")) {
                    new AlertDialog.Builder(SettingsActivity.this).setTitle("确定解绑")
                            .setMessage("解绑后，下次使用微信登录需要 重新授权")
                            .setIcon(R.mipmap.logo)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {//添加确定按钮
                                @Override
                                public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
                                    saveData("-");
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {//添加取消按钮
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
                } else {
                    IWXAPI api = WXPayUtils.getWXAPI();
                    if (!api.isWXAppInstalled()) {
                        alert("请先安装微信应用");
                    } else {
                        // Records under wxAction that this authorization was started from
                        // settings.
                        SPUtils.put(getBaseContext(), "wxAction", "settings");

                        SendAuth.Req req = new SendAuth.Req();
                        // snsapi_userinfo asks for user-info permission; the state string is sent
                        // with the request.
                        req.scope = "snsapi_userinfo";
                        req.state = "wechat_sdk_demo_test";
                        api.sendReq(req);
                    }

                }
            }
        });
    }

    private void openpage(String pageName, String pageUrl) {
        Intent intent = new Intent();
        intent.setClass(this, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("pageName", pageName);
        bundle.putString("pageUrl", pageUrl);
        intent.putExtras(bundle);
        startActivityForResult(intent, 20);
    }

    /**
     * Network I/O runs on a new thread. The payload is "weixinOpenId@" plus the id, URL-encoded;
     * the phone number goes into the query unencoded. Any exception is only printed, so the user
     * sees nothing on a network failure.
     */
    public void saveData(final String newWeixinOpenId) {
        new Thread(new Runnable() {
            @Override
            public void run() { //run()在新的线程中运行

                try {
                    String data = "weixinOpenId@" + newWeixinOpenId;

                    URL url = new URL("https://www.sample-host.example/saveUserInfo?" +
                            "phoneNumber=" + phoneNumber + "&data=" + CommonUtil.toURLEncoded(data));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Only the read timeout is set, at five seconds.
                    conn.setReadTimeout(5 * 1000);
                    conn.setRequestMethod("GET");
                    final StringBuffer sb = new StringBuffer();

                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String str;
                    // Lines are joined without separators, which does not matter for a single JSON
                    // reply.
                    while ((str = reader.readLine()) != null) {
                        sb.append(str);
                    }

                    //返回UI主线程
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                String strresult = sb.toString();
                                Log.i("login: ", strresult);

                                // The reply must be a JSON object with a "result" field; a parse
                                // error is caught below and only printed.
                                JSONObject loginState = JSON.parseObject(strresult);
                                String result = loginState.getString("result");

                                if ("SUCCESS".equals(result)) {
                                    SPUtils.put(getBaseContext(), "weixinOpenId", newWeixinOpenId);

                                    // This already runs on the main thread, so runOnUiThread
                                    // executes the refresh at once.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SettingsActivity.this.initpagedata();
                                        }
                                    });

                                } else if ("FAIL".equals(result)) {
                                    // FAIL and any other result value show the same failure toast.
                                    alert("保存失败，请重试");
                                    return;
                                } else {
                                    alert("保存失败，请重试");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Created during construction on the main thread, so runnables posted to it run on the main
     * looper.
     */
    private Handler handler = new Handler();

    /**
     * Reloads the phone number and open id from storage, then redraws both labels; it runs at
     * start and after a successful save.
     */
    private void initpagedata() {
        phoneNumber = SPUtils.getAsString(this, "phoneNumber");
        weixinOpenId = SPUtils.getAsString(this, "weixinOpenId");

        // 号码过短时无法打码，直接显示
        String tel = this.phoneNumber.length() >= 7
                ? this.phoneNumber.substring(0, 3) + "****" + this.phoneNumber.substring(7, this.phoneNumber.length())
                : this.phoneNumber;

        this.userPhoneTxt.setText(tel);
        if (weixinOpenId != null && !weixinOpenId.equals("") && !weixinOpenId.equals("-")) {
            this.wxBindTxt.setText("已绑定");
        } else {
            this.wxBindTxt.setText("未绑定");
        }
    }

    /**
     * Short toast placed at the center of the screen.
     */
    private void alert(String msg) {
        Toast toast = Toast.makeText(SettingsActivity.this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
