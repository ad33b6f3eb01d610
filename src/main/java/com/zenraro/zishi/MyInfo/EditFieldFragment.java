/*
 * Common frame for editing one profile field. Subclasses supply the layout, find their views, fill
 * in the current value and decide what to save; this class wires the back and save buttons and
 * reads the signed-in phone number from settings. save sends key@value on a new thread, then posts
 * the result to the main thread through the Handler. Only a SUCCESS reply stores the value locally
 * and asks MyInfoActivity to reload and hide this fragment; any other reply or exception shows a
 * toast. The host activity must be MyInfoActivity.
 */
package com.zenraro.zishi.MyInfo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenraro.zishi.Common.CommonUtil;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.MyInfoActivity;
import com.zenraro.zishi.R;

/**
 * 个人资料单项修改的公共部分：返回、保存（saveUserInfo，key@value）、存入缓存，再刷新资料页并收起
 */
public abstract class EditFieldFragment extends Fragment {
    protected View view;
    private String phoneNumber = "";
    /**
     * The Handler is bound to the looper of the thread that builds the fragment, which lets the
     * save thread hand its result back to that thread's views.
     */
    private Handler handler = new Handler();

    protected abstract int getLayoutId();

    /** 找到本页的控件 */
    protected abstract void initView();

    /** 填入当前值 */
    protected abstract void loadValue();

    /** 点击保存 */
    protected abstract void onSave();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(getLayoutId(), container, false);
        // initView must run before loadValue, because loadValue fills the views that initView
        // found.
        initView();
        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInput();
                ((MyInfoActivity) getActivity()).hideFragment();
            }
        });
        view.findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSave();
            }
        });
        // The phone number is read here and again each time the fragment is shown, so a save is
        // sent for the user who is signed in at that moment.
        phoneNumber = SPUtils.getAsString(getContext(), "phoneNumber");
        loadValue();
        return view;
    }

    /**
     * 隐藏后再次显示时重新填入当前值
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only showing the fragment reloads; hiding it leaves the fields untouched.
        if (!hidden) {
            phoneNumber = SPUtils.getAsString(getContext(), "phoneNumber");
            loadValue();
        }
    }

    protected void save(final String key, final Object value) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The value is sent through its text form. For example, key city with
                    // "四川省-成都市" sends "city@四川省-成都市", and CommonUtil URL-encodes it.
                    final boolean saved = "SUCCESS".equals(CommonUtil.saveUserInfo(phoneNumber, key + "@" + value));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (saved) {
                                // The local copy is written only after the server has accepted the
                                // value, so settings and server stay in step.
                                SPUtils.put(getContext(), key, value);
                                hideInput();
                                ((MyInfoActivity) getActivity()).loadData();
                                ((MyInfoActivity) getActivity()).hideFragment();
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

    /**
     * 隐藏软键盘
     */
    private void hideInput() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected void alert(String msg) {
        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
