/*
 * Shows a vertical ruler for picking the user's height in centimetres and saves the choice to the
 * server. onCreateView inflates the layout, makes the root view swallow back-key presses, then
 * calls initpage. initpage reads the stored phone number and avatar path, links the ruler to
 * userHeight and its label, and wires the back, skip and next buttons. Next sends "height@<cm>"
 * from a worker thread and hands the reply to the handler. On SUCCESS the handler caches the
 * height and moves LoginActivity to screen 6.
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
import com.zenraro.zishi.Ruler.VerticalScaleScrollView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SetHeightFragment extends Fragment {
    private View view;
    private String phoneNumber = "";
    private TextView userHeightTxt;
    private VerticalScaleScrollView heightRuler;
    /**
     * Created when the fragment is constructed, so it posts to that thread's looper. The reply
     * handling touches views and toasts, so that thread must be the UI thread.
     */
    private Handler handler =  new Handler();
    /**
     * Returns true for a back-key press, so the activity never receives it and this step cannot be
     * left with the hardware back button. Key-up events and other keys return false and pass on.
     * Works only while the root view holds focus.
     */
    private View.OnKeyListener backlistener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {// 拦截返回键按下
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        return true;
                    default:
                        break;
                }
            }
            return false;
        }
    };
    NetRoundImageView userHeadPic;
    /**
     * Height in centimetres used by next. It stays at 170 until the ruler's scroll callback
     * reports a scale.
     */
    int userHeight = 170;
    String userHeadPicPath = "";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        view =  inflater.inflate(R.layout.fragment_setheight, container, false);

        /////////////////////////////////避免穿透///////////////////
        view.setFocusable(true);
        // The root view must be focusable and focused to receive key events at all; without this
        // the back listener would never fire.
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(backlistener);
        view.requestFocus();
        //////////////////////////////////////////////////////////
        initpage();
        return view;
    }

    private void initpage() {
        // An empty value is treated as not logged in by the next button.
        phoneNumber = SPUtils.getAsString(getContext(), "phoneNumber");
        userHeadPicPath = SPUtils.getAsString(getContext(), "userHeadPic");
        userHeadPic = (NetRoundImageView) view.findViewById(R.id.userHeadPic);
        userHeadPic.setImageURL(userHeadPicPath);
        heightRuler = (VerticalScaleScrollView) view.findViewById(R.id.heightRuler);
        // Sets the ruler's starting position. The label text changes only from the scroll callback
        // below.
        heightRuler.scrollToScale(52);
        userHeightTxt = (TextView) view.findViewById(R.id.userHeightTxt);
        heightRuler.setOnScrollListener(new BaseScaleView.OnScrollListener() {
            @Override
            public void onScaleScroll(int scale) {
                // The ruler scale runs opposite to height. For example, scale 80 gives 250 - 80 =
                // 170 cm, and a larger scale means a shorter height.
                userHeight = 250 - scale;
                Log.i("userHeight", userHeight + "");
                userHeightTxt.setText(userHeight + "cm");
            }
        });


        ///////////////////////////////////返回////////////////////////
        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LoginActivity) getActivity()).showFragment(4);
            }
        });
        ///////////////////////////////////跳过////////////////////////
        view.findViewById(R.id.skipBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LoginActivity) getActivity()).showFragment(6);
            }
        });
        view.findViewById(R.id.nextBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops before any request when no phone number was found at page setup.
                if (phoneNumber.equals("")) {
                    alert("您尚未登录");
                    return;
                }
                // Network I/O runs on a new thread because Android forbids it on the main thread.
                // userHeight is read inside the thread, so the value sent is the one current when
                // the URL is built.
                new Thread(new Runnable() {
                    @Override
                    public void run() {


                        try {
                            // The payload is key@value, for example height@170. It is URL-encoded
                            // by CommonUtil before being appended to the query.
                            String data = "height@" + userHeight;
                            String RequestUrl = "https://www.fitness-app.example/saveUserInfo?phoneNumber=" + phoneNumber + "&data=" + CommonUtil.toURLEncoded(data);
                            URL url = new URL(RequestUrl);
                            //得到连接对象
                            HttpURLConnection connect = (HttpURLConnection) url.openConnection();
                            //设置请求类型
                            connect.setReadTimeout(5000);


                            // Plain GET with the data carried in the query string. Only a 5000 ms
                            // read timeout is set.
                            connect.setRequestMethod("GET");
                            StringBuffer sb = new StringBuffer();
                            BufferedReader br = new BufferedReader(new InputStreamReader(connect.getInputStream(), "UTF-8"));
                            String line = "";
                            // Lines are joined without separators, which is enough to rebuild a
                            // single JSON object.
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }

                            // Parsing and UI updates are posted back to the handler's thread,
                            // because views and toasts must be touched from the UI thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String string = sb.toString();
                                        Log.i("login: ", string);
                                        JSONObject jsonObject = JSON.parseObject(string);
                                        String result = jsonObject.getString("result");
                                        // SUCCESS caches the height under "height" and opens
                                        // screen 6, the same screen the skip button opens. FAIL
                                        // and any other result show the same retry toast. A parse
                                        // error or missing field is only logged.
                                        if ("SUCCESS".equals(result)) {
                                            SPUtils.put(getContext(), "height", userHeight);
                                            ((LoginActivity) getActivity()).showFragment(6);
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
                            // Connection or read failures are only logged. The user gets no toast
                            // and stays on this page.
                            e.printStackTrace();
                        }


                    }
                }).start();


            }
        });

    }

    /**
     * Shows a short toast centred on the screen instead of at the default bottom position.
     */
    private void alert(String string) {
        Toast toast = Toast.makeText(getActivity(), string, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
