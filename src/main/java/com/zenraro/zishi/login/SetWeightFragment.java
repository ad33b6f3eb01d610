/*
 * Lets the user pick a body weight on a horizontal ruler and saves it to the server as one step of
 * the login flow. initpage reads the phone number and head-picture path stored by earlier steps,
 * shows the picture, and updates userWeight and its label as the ruler scrolls. Next sends
 * "weight@<value>" to the saveUserInfo endpoint on a new thread. The reply is then posted back
 * through the Handler, and on SUCCESS the weight is also stored locally and the activity moves to
 * fragment 7. Skip goes to fragment 7 without saving, and Back goes to fragment 5.
 */
package com.zenraro.zishi.login;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenraro.zishi.Common.CommonUtil;
import com.zenraro.zishi.Common.NetRoundImageView;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.LoginActivity;
import com.zenraro.zishi.R;
import com.zenraro.zishi.Ruler.BaseScaleView;
import com.zenraro.zishi.Ruler.HorizontalScaleScrollView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SetWeightFragment extends Fragment {

    private HorizontalScaleScrollView weightRuler;
    private String phoneNumber = "";
    /**
     * Created with no Looper argument, so posted runnables run on the thread that constructs the
     * fragment, which is where the reply handling touches views.
     */
    private Handler handler = new Handler();
    private View view;
    /**
     * Consumes the Back key-down while the root view holds focus, so the system Back press does
     * not leave this step.
     */
    private View.OnKeyListener backlistener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            } else {
                return false;
            }
        }
    };
    NetRoundImageView userHeadPic;
    /**
     * The value sent on Next; it changes only through the ruler's scroll callback, so it stays 45
     * until the ruler reports a scale.
     */
    int userWeight = 45;
    private TextView userWeightTxt;
    String userHeadPicPath = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_setweight, container, false);
        this.view.setFocusable(true);
        this.view.setFocusableInTouchMode(true);
        this.view.setOnKeyListener(backlistener);
        this.view.requestFocus();
        initpage();
        return this.view;
    }


    private void initpage() {
        phoneNumber = SPUtils.getAsString(getContext(), "phoneNumber");
        userHeadPicPath = SPUtils.getAsString(getContext(), "userHeadPic");
        userHeadPic=this.view.findViewById(R.id.userHeadPic);
        userHeadPic.setImageURL(userHeadPicPath);

        weightRuler = this.view.findViewById(R.id.weightRuler);
        // Moves the ruler to scale 15 without calling the scroll listener here, so userWeight and
        // its label are not changed by this call.
        weightRuler.setCurScale(15);
        userWeightTxt = this.view.findViewById(R.id.userWeightTxt);

        weightRuler.setOnScrollListener(new BaseScaleView.OnScrollListener() {
            @Override
            public void onScaleScroll(int scale) {
                // Each reported scale is taken as kilograms directly; for example, a scale of 60
                // sets userWeight to 60 and the label to "60kg".
                userWeight = scale;
                Log.i("userWeight", "" + userWeight);
                userWeightTxt.setText(userWeight + "kg");
            }
        });

        this.view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).showFragment(5);
            }
        });
        this.view.findViewById(R.id.skipBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).showFragment(7);
            }
        });


        this.view.findViewById(R.id.nextBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stored phone number there is no user to save the weight under, so only a
                // toast is shown and no request is sent.
                if (phoneNumber.equals("")) {
                    alert("您尚未登录");
                    return;
                }

                // Network I/O runs off the main thread, which Android requires; every UI change
                // returns through handler.post.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // With userWeight 60 this is "weight@60", which goes through
                            // CommonUtil.toURLEncoded before it is appended as the data parameter.
                            String userInfo = "weight" + "@" + userWeight;
                            String ComUrl = "https://www.training-app.example/saveUserInfo?phoneNumber=" + phoneNumber + "&data=" + CommonUtil.toURLEncoded(userInfo);
                            URL url = new URL(ComUrl);
                            //通过url打开http连接
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            //设置http连接属性
                            conn.setReadTimeout(5000);// 设置超时间为5秒
                            conn.setRequestMethod("GET");//设置请求方法
                            //接受响应的输入流
                            final StringBuffer sb = new StringBuffer();
                            // The body is read as UTF-8 and its lines are joined without
                            // separators. If the connection or read throws, the outer catch only
                            // prints the trace and no toast appears.
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                            String str;
                            while ((str = bufferedReader.readLine()) != null) {
                                sb.append(str);
                            }

                            // Parsing and UI updates are handed to the Handler's thread because
                            // views and toasts must be touched there.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        //解析返回JSON
                                        String info = sb.toString();
                                        Log.i("login: ", info);
                                        // A parse error or a null object lands in the catch below,
                                        // which only prints the stack trace, and the page stays as
                                        // it is.
                                        JSONObject obj = JSON.parseObject(info);

                                        String result = obj.getString("result");

                                        // Only "SUCCESS" advances. "FAIL", any other value and a
                                        // missing result all show the same retry toast.
                                        if ("SUCCESS".equals(result)) {
                                            // The local copy is written only after the server
                                            // confirms, so the stored weight matches what was
                                            // saved remotely.
                                            SPUtils.put(getContext(), "weight", userWeight);
                                            ((LoginActivity) getActivity()).showFragment(7);
                                        } else if ("FAIL".equals(result)) {
                                            alert("保存失败，请重试");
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
        });
    }

    /**
     * Shows a short toast centered on the screen instead of at the default position.
     */
    private void alert(String s) {
        Toast toast = Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
