package com.zenraro.zishi.MyInfo;

import android.graphics.Color;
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
import com.lljjcoder.citypickerview.widget.CityPicker;
import com.zenraro.zishi.Common.CommonUtil;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.MyInfoActivity;
import com.zenraro.zishi.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 修改所在城市：与注册时相同的省市选择器，按“省-市”保存
 */
public class EditCityFragment extends Fragment {
    private View view;
    private String phoneNumber = "";
    private TextView selectedCity;
    private String province = "四川省";
    private String city = "成都市";
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_editcity, container, false);
        selectedCity = (TextView) view.findViewById(R.id.selectedCity);

        view.findViewById(R.id.selectCityBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAddress();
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
                save(province + "-" + city);
            }
        });
        loadValue();
        return view;
    }

    /**
     * 隐藏后再次显示时回到当前城市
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
        String saved = SPUtils.getAsString(getContext(), "city");
        if (saved != null && saved.contains("-")) {
            province = saved.substring(0, saved.indexOf("-"));
            city = saved.substring(saved.indexOf("-") + 1);
        }
        selectedCity.setText(province + city);
    }

    private void selectAddress() {
        CityPicker cityPicker = new CityPicker.Builder(getActivity())
                .textSize(16)
                .title(" ")
                .backgroundPop(Color.parseColor("#000000"))
                .titleBackgroundColor("#000000")
                .titleTextColor("#000000")
                .confirTextColor("#ffffff")
                .cancelTextColor("#ffffff")
                .province(province)
                .city(city)
                .textColor(Color.parseColor("#000000"))
                .provinceCyclic(true)
                .cityCyclic(true)
                .districtCyclic(false)
                .visibleItemsCount(7)
                .itemPadding(10)
                .backgroundPop(1)
                .onlyShowProvinceAndCity(true)
                .build();
        cityPicker.show();

        cityPicker.setOnCityItemClickListener(new CityPicker.OnCityItemClickListener() {
            @Override
            public void onSelected(String... citySelected) {
                province = citySelected[0];
                city = citySelected[1];
                selectedCity.setText(province + city);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void save(final String cityValue) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = "city@" + cityValue;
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
                                SPUtils.put(getContext(), "city", cityValue);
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
