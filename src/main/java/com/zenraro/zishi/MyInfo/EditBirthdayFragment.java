package com.zenraro.zishi.MyInfo;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 修改出生日期，按 yyyy-MM-dd 保存
 */
public class EditBirthdayFragment extends Fragment {
    private View view;
    private String phoneNumber = "";
    private DatePicker birthDatePicker;
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_editbirthday, container, false);
        birthDatePicker = (DatePicker) view.findViewById(R.id.birthDatePicker);
        birthDatePicker.setMaxDate(System.currentTimeMillis());

        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MyInfoActivity) getActivity()).hideFragment();
            }
        });
        view.findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(String.format(Locale.CHINA, "%04d-%02d-%02d", birthDatePicker.getYear(),
                        birthDatePicker.getMonth() + 1, birthDatePicker.getDayOfMonth()));
            }
        });
        loadValue();
        return view;
    }

    /**
     * 隐藏后再次显示时重新填入当前生日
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
        Calendar calendar = Calendar.getInstance();
        calendar.set(1990, Calendar.JANUARY, 1);
        String birthDate = SPUtils.getAsString(getContext(), "birthDate");
        if (birthDate != null) {
            try {
                calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(birthDate));
            } catch (Exception e) {
                Log.i("birthDate", "no saved birthDate: " + birthDate);
            }
        }
        birthDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    private void save(final String birthDate) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = "birthDate@" + birthDate;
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
                                SPUtils.put(getContext(), "birthDate", birthDate);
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
