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
import com.zenraro.zishi.Ruler.HorizontalScaleScrollView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 修改体重：与注册时相同的横向刻度尺，刻度就是体重
 */
public class EditWeightFragment extends Fragment {
    private View view;
    private String phoneNumber = "";
    private HorizontalScaleScrollView weightRuler;
    private TextView userWeightTxt;
    private int userWeight = 45;
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_editweight, container, false);
        userWeightTxt = (TextView) view.findViewById(R.id.userWeightTxt);
        weightRuler = (HorizontalScaleScrollView) view.findViewById(R.id.weightRuler);
        weightRuler.setOnScrollListener(new BaseScaleView.OnScrollListener() {
            @Override
            public void onScaleScroll(int scale) {
                userWeight = scale;
                userWeightTxt.setText(userWeight + "kg");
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
                save(userWeight);
            }
        });
        loadValue();
        return view;
    }

    /**
     * 隐藏后再次显示时回到当前体重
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
        int weight = Integer.parseInt(SPUtils.get(getContext(), "weight", 0).toString());
        userWeight = weight > 0 ? weight : 45;
        userWeightTxt.setText(userWeight + "kg");
        weightRuler.setCurScale(userWeight);
    }

    private void save(final int weight) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = "weight@" + weight;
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
                                SPUtils.put(getContext(), "weight", weight);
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
