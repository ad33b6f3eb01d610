package com.zenraro.zishi.MyInfo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenraro.zishi.Common.CommonUtil;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.MyInfoActivity;
import com.zenraro.zishi.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 修改个性签名
 */
public class EditSignatureFragment extends Fragment {
    private View view;
    private String phoneNumber = "";
    private EditText signatureEdit;
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_editsignature, container, false);
        signatureEdit = (EditText) view.findViewById(R.id.signatureEdit);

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
                //签名可以清空
                save(signatureEdit.getText().toString().trim());
            }
        });
        loadValue();
        return view;
    }

    /**
     * 隐藏后再次显示时重新填入当前签名
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadValue();
        }
    }

    private void loadValue() {
        phoneNumber = SPUtils.getAsString(getContext(), "phoneNumber");
        String signature = SPUtils.getAsString(getContext(), "signature");
        signatureEdit.setText(signature == null ? "" : signature);
    }

    private void save(final String signature) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = "signature@" + signature;
                    String path = "http://www.app-server.example/saveUserInfo?phoneNumber=" + phoneNumber + "&data=" + CommonUtil.toURLEncoded(data);
                    URL url = new URL(path);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(5000);
                    conn.setRequestMethod("GET");
                    final StringBuffer sb = new StringBuffer();
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    String buff;
                    while ((buff = br.readLine()) != null) {
                        sb.append(buff);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("MyInfoSaveData", sb.toString());
                            JSONObject ret = JSON.parseObject(sb.toString());
                            if ("SUCCESS".equals(ret.getString("result"))) {
                                SPUtils.put(getContext(), "signature", signature);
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
        imm.hideSoftInputFromWindow(signatureEdit.getWindowToken(), 0);
    }

    private void alert(String msg) {
        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
