/*
 * Runs the SMS verification step of login: it masks and shows the stored phone number, requests a
 * code, collects four digits through a hidden EditText mirrored into four boxes, and posts them
 * with the stored profile fields to the login endpoint. Typed characters go from the TextWatcher
 * into the codes list, and showCode redraws the boxes and starts login once the fourth digit
 * arrives. isSubmiting allows one login request at a time and is cleared on every failure path, so
 * a new four-digit entry can retry. waitResendSms and runnable form a 60-second resend countdown,
 * driven through handler, which sendSms checks before sending again.
 */
package com.zenraro.zishi.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenraro.zishi.Common.CommonUtil;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.LoginActivity;
import com.zenraro.zishi.R;
import com.zenraro.zishi.entity.Users;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SetCheckCodeFragment extends Fragment {
    private TextView tv_code1, tv_code2, tv_code3, tv_code4;
    private EditText et_code;
    private View view;
    private InputMethodManager imm;
    /**
     * Digits entered so far, in entry order; afterTextChanged keeps the list at four or fewer, and
     * the delete-key listener trims it from the end.
     */
    private List<String> codes = new ArrayList<>();
    private TextView nextBtnText;
    String phoneNumber = "";
    private TextView subtitle;
    /**
     * Created with the fragment, so it posts to the thread that constructed it; network results
     * and the countdown ticks are delivered through it.
     */
    private Handler handler = new Handler();
    /**
     * Consumes the down event of the back key on the root view, so the hardware back key does
     * nothing while this view has focus; other keys pass through.
     */
    private View.OnKeyListener backlistener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) { //表示按返回键 时的操作
                return true;
            }
            return false;
        }
    };

    /**
     * Set when four digits trigger login and cleared on each failure path; it stays true after a
     * successful login.
     */
    private boolean isSubmiting = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        view = inflater.inflate(R.layout.fragment_setcheckcode, parent, false);
        // The root view must be focusable in touch mode to receive key events for backlistener.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(backlistener);
        view.requestFocus();

        initpage();
        loadView();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to this screen re-reads the phone number and asks for
        // a new code unless the countdown is still running.
        initpagedata();
    }


    private void initpage() {
        subtitle = (TextView) view.findViewById(R.id.subtitle);
        nextBtnText = (TextView) view.findViewById(R.id.nextBtnText);

        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zeroing the counter and dropping pending ticks stops the countdown, so sendSms
                // is not blocked when the user comes back to this screen.
                if(runnable != null){
                    waitResendSms = 0;
                    handler.removeCallbacks(runnable);
                }
                ((LoginActivity) getActivity()).showFragment(1);
            }
        });

    }

    private void initpagedata() {
        phoneNumber = SPUtils.get(getContext(), "phoneNumber", "").toString();
        // Masks the middle digits: for "12345678901", the first three characters, four asterisks
        // and everything from index 7 give "123****8901".
        String ph1 = phoneNumber.substring(0, 3);
        String ph2 = ph1 + "****" + phoneNumber.substring(7, phoneNumber.length());
        subtitle.setText("验证码已发送至"+ph2+".请查收");

        sendSms();
    }



    private void loadView() {
        imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        initView(view);
        initEvent();
    }

    private void initView(View view) {
        tv_code1 = view.findViewById(R.id.tv_code1);
        // Shows the cursor mark in the first box, which is what showCode draws when codes is
        // empty.
        tv_code1.setText("|");
        tv_code2 = view.findViewById(R.id.tv_code2);
        tv_code3 = view.findViewById(R.id.tv_code3);
        tv_code4 = view.findViewById(R.id.tv_code4);
        // The EditText only collects input; its text is cleared on each change, and the four
        // TextViews display the digits.
        et_code = view.findViewById(R.id.et_code);
        et_code.requestFocus();

        // Tapping any of the four boxes gives focus back to the hidden EditText, so typing
        // continues there.
        view.findViewById(R.id.tv_code1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_code.requestFocus();
            }
        });
        view.findViewById(R.id.tv_code2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_code.requestFocus();
            }
        });
        view.findViewById(R.id.tv_code3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_code.requestFocus();
            }
        });
        view.findViewById(R.id.tv_code4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_code.requestFocus();
            }
        });

        // Resend button; sendSms returns at once while the countdown is above zero.
        view.findViewById(R.id.nextBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSms();
                et_code.requestFocus();
            }
        });
    }

    private void initEvent() {

        et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field re-enters this callback with an empty Editable, and this
                // check ignores that call.
                if (s != null && s.length() > 0) {
                    et_code.setText("");
                    String content = s.toString();
                    // A four-character change, such as a pasted or autofilled code, replaces any
                    // digits already entered instead of being appended to them.
                    if (content.length() == 4) {
                        codes.clear();
                    }
                    for (char c : content.toCharArray()) {
                        // Characters past the fourth are dropped; showCode runs after each added
                        // character, so the fourth one triggers login.
                        if (codes.size() < 4) {
                            Log.i("afterTextChanged", String.valueOf(c));

                            codes.add(String.valueOf(c));
                            showCode();
                        }
                    }
                }
            }

        });

        et_code.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Backspace removes the most recent digit and redraws the boxes; when the list is
                // empty, the event is left to the system.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && codes.size() > 0) {
                    codes.remove(codes.size() - 1);
                    showCode();
                    return true;
                }
                return false;
            }
        });

    }


    /**
     * Each box shows its digit if entered, the cursor mark if it is the next position, or nothing
     * otherwise; with two digits the boxes read digit, digit, "|", empty, and with four all digits
     * show and no cursor remains.
     */
    private void showCode() {
        String code0 = codes.size() >= 1 ? codes.get(0) : "";
        String code1 = codes.size() >= 2 ? codes.get(1) : "";
        String code2 = codes.size() >= 3 ? codes.get(2) : "";
        String code3 = codes.size() >= 4 ? codes.get(3) : "";


        String text0 = codes.size() == 0 ? "|" : code0;
        String text1 = codes.size() == 1 ? "|" : code1;
        String text2 = codes.size() == 2 ? "|" : code2;
        String text3 = codes.size() == 3 ? "|" : code3;

        tv_code1.setText(text0);
        tv_code2.setText(text1);
        tv_code3.setText(text2);
        tv_code4.setText(text3);

        // The flag blocks a second login while one is pending, for example when the last digit is
        // deleted and retyped before the reply arrives.
        if (codes.size() >= 4 && !isSubmiting) {
            isSubmiting = true;
            login();
        }
    }

    /**
     * Reads the entered code and the stored profile fields, then runs a blocking GET on a new
     * thread, because Android does not allow network calls on the main thread.
     */
    private void login() {
        String smsCode = getPhoneCode();
        Log.i("SMSCODE", smsCode);
        hintKeyBoard();

        String nickName = SPUtils.get(getContext(), "nickName", "").toString();
        // Carets are removed from the stored nickname before it is sent.
        nickName = nickName.replace("^","");
        String userHeadPic = SPUtils.get(getContext(), "userHeadPic", "").toString();
        String weixinOpenId = SPUtils.get(getContext(), "weixinOpenId", "").toString();
        String sex = SPUtils.get(getContext(), "sex", "1").toString();
        // A final copy is needed because nickName is reassigned above, and the anonymous Runnable
        // can only capture effectively final locals.
        final String finalNickName = nickName;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String uriAPI = "https://www.app-server.example/usersLogin?phoneNumber=" + phoneNumber + "&smsCode="+smsCode+"&weixinOpenId="+CommonUtil.toURLEncoded(weixinOpenId)+"&userHeadPic="+CommonUtil.toURLEncoded(userHeadPic)+"&nickName="+CommonUtil.toURLEncoded(finalNickName)+"&sex="+CommonUtil.toURLEncoded(sex);
                    Log.i("PHONELOGIN", uriAPI);

                    URL url = new URL(uriAPI);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Read timeout of 5000 ms; a server that is too slow ends in the outer catch.
                    conn.setReadTimeout(5000);
                    conn.setRequestMethod("GET");
                    final StringBuffer sb = new StringBuffer();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }

                    // The network wait stays on the worker thread, while parsing and UI updates
                    // run through handler on its own thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String result = sb.toString();
                                Log.i("smslogin: ", result);

                                final JSONObject jsonObject = JSON.parseObject(result);
                                final String resultA = jsonObject.getString("result");
                                Log.i("resultA", resultA);

                                final JSONObject datalist = jsonObject.getJSONObject("datalist");
                                // A missing datalist or userInfo object makes the getters that
                                // follow throw, and the catch below reports that as a failed
                                // login.
                                final String status = datalist.getString("status");


                                final JSONObject userInfo = datalist.getJSONObject("userInfo");
                                final Users entity = new Users();
                                entity.setUserName(userInfo.getString("userName"));
                                entity.setPhoneNumber(userInfo.getString("phoneNumber"));
                                entity.setWeixinOpenId(userInfo.getString("weixinOpenId"));
                                entity.setNickName(userInfo.getString("nickName"));
                                entity.setUserHeadPic(userInfo.getString("userHeadPic"));
                                entity.setSex(userInfo.getString("sex"));
                                entity.setBirthDate(userInfo.getString("birthDate"));
                                entity.setHeight(userInfo.getInteger("height"));
                                entity.setWeight(userInfo.getInteger("weight"));
                                entity.setCity(userInfo.getString("city"));
                                entity.setWeekWatchTimes(userInfo.getInteger("weekWatchTimes"));
                                entity.setTotalWatchTimes(userInfo.getInteger("totalWatchTimes"));
                                entity.setWeekWatchMinutes(userInfo.getInteger("weekWatchMinutes"));
                                entity.setTotalWatchMinutes(userInfo.getInteger("totalWatchMinutes"));
                                entity.setVipDueTime(userInfo.getString("vipDueTime"));
                                entity.setIsVip(userInfo.getInteger("isVip"));
                                entity.setPoints(userInfo.getInteger("points"));
                                entity.setAppToken(userInfo.getString("appToken"));

                                // "SUCCESS" and "UserExist" both count as logged in; any other
                                // result clears isSubmiting, so a retyped code can retry.
                                if ("SUCCESS".equals(resultA) || "UserExist".equals(resultA)){
                                    Log.i("setLoginInfo",entity.getPhoneNumber());
                                    setLoginInfo(entity,status);
                                }else if("FAIL".equals(resultA)){
                                    isSubmiting = false;
                                    alert("登录失败，请重试");
                                }else{
                                    isSubmiting = false;
                                    alert("登录失败，请重试");
                                }
                            } catch (Exception e) {
                                isSubmiting = false;
                                alert("登录失败，请重试");
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    // Connection or read errors show the exception message; alert moves to the UI
                    // thread on its own.
                    isSubmiting = false;
                    alert(e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Seconds left before another code may be requested; set to 60 after a successful send.
     */
    int waitResendSms = 0;
    /**
     * Each tick shows the remaining seconds, reposts itself one second later and decrements, so
     * starting from 60 the label counts 60 down to 1 and then shows the resend text.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(waitResendSms > 0){
                nextBtnText.setText(waitResendSms + "秒后可重发");
                handler.postDelayed(this, 1000);
                waitResendSms--;
            }else{
                nextBtnText.setText("重新获取验证码");
                handler.removeCallbacks(runnable);
            }
        }
    };
    /**
     * Copies the user fields into SPUtils storage, then chooses the next screen from the head
     * picture and the status taken from datalist.
     */
    private void setLoginInfo(final Users entity, final String userstatus) {
        Log.i("setLoginInfo",entity.getPhoneNumber());

        SPUtils.put(getContext(), "status", entity.getStatus());
        SPUtils.put(getContext(), "userName", entity.getUserName());
        SPUtils.put(getContext(), "nickName", entity.getNickName());
        SPUtils.put(getContext(), "phoneNumber", entity.getPhoneNumber());
        SPUtils.put(getContext(), "userHeadPic", entity.getUserHeadPic());
        SPUtils.put(getContext(), "sex", entity.getSex());
        SPUtils.put(getContext(), "signature", entity.getSignature());

        String birthDate = entity.getBirthDate();
        // Server birth dates are cut to the date only, so "2000-01-02 08:30:00" becomes
        // "2000-01-02"; if parsing fails or the value is null, the raw value is stored.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sdf.parse(birthDate);
            SimpleDateFormat sdd = new SimpleDateFormat("yyyy-MM-dd");
            birthDate = sdd.format(date);

        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }
        SPUtils.put(getContext(), "birthDate", birthDate);
        SPUtils.put(getContext(), "height", entity.getHeight());
        SPUtils.put(getContext(), "weight", entity.getWeight());
        SPUtils.put(getContext(), "city", entity.getCity());
        SPUtils.put(getContext(), "weixinOpenId", entity.getWeixinOpenId());
        SPUtils.put(getContext(), "weekWatchTimes", entity.getWeekWatchTimes());
        SPUtils.put(getContext(), "totalWatchTimes", entity.getTotalWatchTimes());
        SPUtils.put(getContext(), "weekWatchMinutes", entity.getWeekWatchMinutes());
        SPUtils.put(getContext(), "totalWatchMinutes", entity.getTotalWatchMinutes());
        SPUtils.put(getContext(), "userGroupIds", entity.getUserGroupIds());
        SPUtils.put(getContext(), "vipDueTime", entity.getVipDueTime());
        SPUtils.put(getContext(), "isVip", entity.getIsVip());
        SPUtils.put(getContext(), "points", entity.getPoints());
        SPUtils.put(getContext(), "appToken", entity.getAppToken());

        handler.post(new Runnable() {
            @Override
            public void run() {
                // A non-empty head picture with a status other than "newUser" goes to fragment 9;
                // otherwise the button label changes and fragment 3 is shown.
                if (!entity.getUserHeadPic().equals("") && !userstatus.equals("newUser")) {
                    //有头像则是老用户
                    ((LoginActivity) getActivity()).showFragment(9);
                } else {
                    //没头像则是新用户
                    nextBtnText.setText("登录成功，正在跳转...");
                    Log.i("页面跳转","进入下一页");
                    ((LoginActivity) getActivity()).showFragment(3);
                }
            }
        });
    }

    private void setColor() {
        String color = "#999999";
        int intColor = Color.parseColor(color);
        String currentColor = "#3F8EED";
        int intCurrentColor = Color.parseColor(currentColor);
        if (codes.size() == 0) {
            tv_code1.setBackgroundColor(intCurrentColor);
        }

        if (codes.size() == 1) {
            tv_code2.setBackgroundColor(intCurrentColor);
        }
        if (codes.size() == 2) {
            tv_code3.setBackgroundColor(intCurrentColor);
        }
        if (codes.size() >= 3) {
            tv_code4.setBackgroundColor(intCurrentColor);
        }
    }

    /**
     * 弹出软键盘
     */
    public void showSoftInput() {
        // imm and et_code are set only once loadView has run, so calling this earlier does
        // nothing; the request is posted 200 ms later on the EditText's queue.
        if (imm != null) {
            if(et_code!=null){
                et_code.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imm.showSoftInput(et_code, 0);
                    }
                }, 200);
            }

        }
    }

    public void hintKeyBoard() {

        InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard through the root view's window token before the login request goes
        // out.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 获取验证码
     */
    public String getPhoneCode() {
        // Joins the digits in entry order, so ["1","2","3","4"] gives "1234"; fewer digits give a
        // shorter string.
        StringBuilder phoneCode = new StringBuilder();
        for (String letter : codes) {
            phoneCode.append(letter);
        }
        return phoneCode.toString();
    }

    private void alert(final String msg){
        // Returns quietly when the fragment is no longer attached, since network callbacks can
        // arrive after that happens.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // runOnUiThread lets worker threads and OkHttp callbacks call this method.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast= Toast.makeText(activity,msg,Toast.LENGTH_SHORT);

                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    private void sendSms(){
        // While the countdown runs, repeat requests are ignored.
        if(waitResendSms > 0){
            //倒计时没结束
            return;
        }
        String smsUrl = "";

        // Only an 11-character number is sent; anything else shows a toast instead.
        if(phoneNumber.length()!=11){
            alert("请输入正确的手机号码");
            return;
        }

        smsUrl = "https://www.app-server.example/sendSms?phoneNumber=" + phoneNumber;

        OkHttpClient client = new OkHttpClient();
        Request  request = new Request.Builder()
                .url(smsUrl)
                .get()
                .build();

        // enqueue runs the request off the main thread, and both callbacks run on an OkHttp
        // background thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("lOGIN", e.toString());
                alert("验证码发送失败，请重试");
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read here for logging; an OkHttp response body can be consumed only
                // once.
                Log.d("lOGIN", "onResponse: "+response.body().string());
                // A non-2xx response reports failure without starting the countdown.
                if (!response.isSuccessful()) {
                    alert("验证码发送失败，请重试");
                    return;
                }
                //成功发送
                waitResendSms = 60;
                handler.postDelayed(runnable, 1000);
            }
        });
    }



}
