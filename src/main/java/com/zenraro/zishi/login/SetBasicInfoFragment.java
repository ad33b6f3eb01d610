/*
 * Fills the form from values already in SPUtils, then waits for clicks. The next button checks
 * login, nickname and avatar in that order and saves nickname and sex to the server on a new
 * thread. Only after both succeed does it write them to SPUtils and ask LoginActivity for step 4;
 * skip moves on with nothing saved. The avatar takes a separate path: postFile uploads the file,
 * records the returned filepath on the server and then in SPUtils, which is where the next button
 * looks for it. Every network result is handed back through handler before views or toasts are
 * touched.
 */
package com.zenraro.zishi.login;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 第 3 步：昵称、性别和头像。头像由 LoginActivity 选图裁剪后交给 postFile 上传。
 */
public class SetBasicInfoFragment extends Fragment {
    private View view;
    private String phoneNumber = "";
    private EditText nickNameEdit;
    private TextView maleBtn;
    private TextView femaleBtn;
    private NetRoundImageView userHeadPic;
    /**
     * Holds "1" or "2": setSex highlights maleBtn for "1" and femaleBtn for "2", and this value is
     * what gets saved.
     */
    private String sex = "1";
    /**
     * Created with the fragment, so it is bound to the looper of the thread that constructs it;
     * the worker threads and upload callbacks post their results through it.
     */
    private Handler handler = new Handler();
    private View.OnKeyListener backlistener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Consuming the back key's down event keeps the user on this step, while every other
            // key is passed on.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) { //表示按返回键 时的操作
                return true;
            }
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        view = inflater.inflate(R.layout.fragment_setbasicinfo, parent, false);
        // The view has to be focusable and focused, or key events would not reach backlistener.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(backlistener);
        view.requestFocus();

        initpage();

        return view;
    }

    private void initpage() {
        // Read once per view; the next button refuses to save when it is null or empty.
        phoneNumber = SPUtils.getAsString(getContext(), "phoneNumber");
        nickNameEdit = (EditText) view.findViewById(R.id.nickNameEdit);
        maleBtn = (TextView) view.findViewById(R.id.maleBtn);
        femaleBtn = (TextView) view.findViewById(R.id.femaleBtn);
        userHeadPic = (NetRoundImageView) view.findViewById(R.id.userHeadPic);

        //已有的资料先填上
        String nickName = SPUtils.getAsString(getContext(), "nickName");
        if (nickName != null) {
            nickNameEdit.setText(nickName);
        }
        String headPic = SPUtils.getAsString(getContext(), "userHeadPic");
        if (headPic != null && !headPic.equals("")) {
            userHeadPic.setImageURL(headPic);
        }
        // Anything stored other than "2", null included, falls back to "1".
        setSex("2".equals(SPUtils.getAsString(getContext(), "sex")) ? "2" : "1");

        maleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSex("1");
            }
        });
        femaleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSex("2");
            }
        });
        userHeadPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).showPopueWindow();
            }
        });

        view.findViewById(R.id.skipBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).showFragment(4);
            }
        });
        view.findViewById(R.id.nextBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (phoneNumber == null || phoneNumber.equals("")) {
                    alert("您尚未登录");
                    return;
                }
                final String nickName = nickNameEdit.getText().toString().trim();
                if (nickName.equals("")) {
                    alert("请输入昵称");
                    return;
                }
                // Read from SPUtils rather than the view, so it counts only an avatar whose
                // address postFile stored after a successful upload, or one saved earlier.
                String headPic = SPUtils.getAsString(getContext(), "userHeadPic");
                if (headPic == null || headPic.equals("")) {
                    alert("请上传头像");
                    return;
                }
                // Copied at click time, so tapping a different sex while the save is running does
                // not change what is sent or stored.
                final String userSex = sex;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // && short-circuits, so the sex request is sent only after the
                            // nickname request returned SUCCESS, and local values are written only
                            // when both did.
                            final boolean saved = "SUCCESS".equals(CommonUtil.saveUserInfo(phoneNumber, "nickName@" + nickName))
                                    && "SUCCESS".equals(CommonUtil.saveUserInfo(phoneNumber, "sex@" + userSex));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (saved) {
                                        SPUtils.put(getContext(), "nickName", nickName);
                                        SPUtils.put(getContext(), "sex", userSex);
                                        ((LoginActivity) getActivity()).showFragment(4);
                                    } else {
                                        alert("保存失败，请重试");
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    alert("保存失败，请重试");
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }

    private void setSex(String value) {
        sex = value;
        // The chosen button turns green and the other turns white; both are set on each call, so
        // exactly one is highlighted.
        maleBtn.setTextColor(Color.parseColor(sex.equals("1") ? "#57E79F" : "#FFFFFF"));
        femaleBtn.setTextColor(Color.parseColor(sex.equals("2") ? "#57E79F" : "#FFFFFF"));
    }

    /**
     * 上传裁剪后的头像，服务器返回的 filepath 存为 userHeadPic
     */
    public void postFile(File outputFile) {
        // The application context is taken now, while the fragment is attached, and the callback
        // uses it instead of getContext().
        final Context context = getActivity().getApplicationContext();
        CommonUtil.uploadImage(outputFile, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        alert("头像上传失败，请重试");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String path = null;
                boolean ok = false;
                try {
                    // Any failure here, such as a body that is not JSON or a missing filepath,
                    // leaves ok false and ends in the failure toast.
                    final String json = response.body().string();
                    Log.i("upLoadFileByApp", json);
                    JSONObject serverRetObj = JSON.parseObject(json);
                    path = serverRetObj.getString("filepath");
                    //头像地址也存到用户资料里
                    ok = path != null && "SUCCESS".equals(CommonUtil.saveUserInfo(phoneNumber, "userHeadPic@" + path));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Final copies so the posted Runnable can read the outcome.
                final String filepath = path;
                final boolean saved = ok;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (saved) {
                            SPUtils.put(context, "userHeadPic", filepath);
                            // userHeadPic is null until initpage has run, in which case only
                            // SPUtils gets the new address.
                            if (userHeadPic != null) {
                                userHeadPic.setImageURL(filepath);
                            }
                        } else {
                            alert("头像上传失败，请重试");
                        }
                    }
                });
            }
        });
    }

    private void alert(String msg) {
        // After the fragment is detached getActivity returns null, and the message is dropped
        // instead of building a toast.
        if (getActivity() == null) {
            return;
        }
        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
