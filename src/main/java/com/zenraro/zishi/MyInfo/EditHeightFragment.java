package com.zenraro.zishi.MyInfo;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenraro.zishi.Common.CommonUtil;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.MyInfoActivity;
import com.zenraro.zishi.R;
import com.zenraro.zishi.Ruler.BaseScaleView;
import com.zenraro.zishi.Ruler.VerticalScaleScrollView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 修改身高：与注册时相同的纵向刻度尺，身高 = 250 - 刻度
 */
public class EditHeightFragment extends Fragment {
    private View view;
    private String phoneNumber = "";
    private VerticalScaleScrollView heightRuler;
    private TextView userHeightTxt;
    private int userHeight = 170;
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_editheight, container, false);
        userHeightTxt = (TextView) view.findViewById(R.id.userHeightTxt);
        heightRuler = (VerticalScaleScrollView) view.findViewById(R.id.heightRuler);
        heightRuler.setOnScrollListener(new BaseScaleView.OnScrollListener() {
            @Override
            public void onScaleScroll(int scale) {
                userHeight = 250 - scale;
                userHeightTxt.setText(userHeight + "cm");
            }
        });

        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MyInfoActivity) getActivity()).hideFragment();
            }
        });
        view.findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(userHeight);
            }
        });
        loadValue();
        return view;
    }

    /**
     * 隐藏后再次显示时回到当前身高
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
        int height = Integer.parseInt(SPUtils.get(getContext(), "height", 0).toString());
        userHeight = height > 0 ? height : 170;
        userHeightTxt.setText(userHeight + "cm");
        heightRuler.setCurScale(250 - userHeight);
    }

    private void save(final int height) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = "height@" + height;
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
                                SPUtils.put(getContext(), "height", height);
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

    private void alert(String msg) {
        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
