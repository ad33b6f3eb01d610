/*
 * Lets the user pick a province and city and saves them as one profile field. A selection in the
 * picker updates the province and city fields, which start at a preset pair. The next button sends
 * these to the saveUserInfo endpoint on a worker thread, for the stored phone number. The reply is
 * handled through handler: on "SUCCESS" the value is stored locally as "province-city" and
 * LoginActivity moves to fragment 8, while the skip button goes there without saving.
 */
package com.zenraro.zishi.login;

import android.app.Activity;
import android.graphics.Color;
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
import com.lljjcoder.citypickerview.widget.CityPicker;
import com.zenraro.zishi.Common.CommonUtil;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.LoginActivity;
import com.zenraro.zishi.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SetCityFragment extends Fragment {
    private View view;
    private TextView selectedCity;
    private String phoneNumber = "";
    private Handler handler = new Handler();
    /**
     * Preset values, sent as they are if the user presses next without picking.
     */
    private String province = "四川省";
    private String city = "成都市";
    /**
     * Swallows the down event of the back key while the root view has focus; other keys pass
     * through.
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


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        view = inflater.inflate(R.layout.fragment_setcity, parent, false);
        // Focusable in touch mode so the root view can receive the back key for backlistener.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(backlistener);
        view.requestFocus();

        initpage();

        return view;
    }

    private void initpage() {
        // An empty value means no login has been stored; the next button checks for it.
        phoneNumber = SPUtils.getAsString(getContext(), "phoneNumber");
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
                ((LoginActivity) getActivity()).showFragment(6);
            }
        });
        view.findViewById(R.id.skipBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).showFragment(8);
            }
        });
        view.findViewById(R.id.nextBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stored phone number, a toast is shown and no request is sent.
                if(phoneNumber.equals("")){
                    alert("您尚未登录");
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // The data parameter packs field name and value together, as "city@"
                            // followed by province and city joined by a hyphen, so province P and
                            // city C give "city@P-C".
                            String dataField = "city@"+province+"-"+city;
                            String uriAPI = "https://www.app-server.example/saveUserInfo?phoneNumber="+phoneNumber+"&data="+CommonUtil.toURLEncoded(dataField);
                            URL url = new URL(uriAPI);
                            // Blocking GET on the worker thread, with a 5000 ms read timeout.
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setReadTimeout(5000);
                            conn.setRequestMethod("GET");
                            final StringBuffer sb=new StringBuffer();
                            BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                            String line;
                            while ((line = bufferedReader.readLine()) != null) {
                                sb.append(line);
                            }
                            // The reply is parsed on the thread of handler, so the toast and the
                            // fragment switch run there.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        String result=sb.toString();
                                        Log.i("login: ", result);
                                        final JSONObject jsonObject = JSON.parseObject(result);
                                        String resultA = jsonObject.getString("result");
                                        // Only "SUCCESS" saves the value locally and moves on; any
                                        // other result stays on this screen and shows a toast.
                                        if ("SUCCESS".equals(resultA)){
                                            SPUtils.put(getContext(), "city",province+"-"+city);
                                            ((LoginActivity) getActivity()).showFragment(8);
                                        } else if ("FAIL".equals(resultA)){
                                            alert("保存失败，请重试");
                                        } else {
                                            alert("保存失败，请重试");
                                        }

                                    }catch (Exception e) {
                                        // A reply that cannot be parsed is only printed to the
                                        // log, and the screen stays unchanged.
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }catch (Exception e) {
                            // Connection and read failures are likewise only logged, with no
                            // message to the user.
                            e.printStackTrace();
                        }
                    }
                }).start();


            }
        });


    }



    private void selectAddress() {
        // Opens the picker at the preset province and city; the choice arrives through the
        // listener below.
        CityPicker cityPicker = cityPicker(getActivity(), "四川省", "成都市");
        cityPicker.show();

        //监听方法
        cityPicker.setOnCityItemClickListener(new CityPicker.OnCityItemClickListener() {
            @Override
            public void onSelected(String... citySelected) {
                //省份
                province = citySelected[0];
                //城市
                city = citySelected[1];

                selectedCity.setText(province+city);
            }
            @Override
            public void onCancel() {

            }
        });

    }


    /** 只选省和市的选择器，从 province、city 开始；修改资料时也用它 */
    public static CityPicker cityPicker(Activity activity, String province, String city) {
        // Province and city wheels wrap around, the district wheel does not, only province and
        // city are offered, and seven rows are visible at text size 16.
        return new CityPicker.Builder(activity)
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
    }

    /**
     * Unlike the alert in SetCheckCodeFragment, this one neither checks for a detached fragment
     * nor switches threads, so it has to be called on the UI thread.
     */
    private void alert(String msg){
        Toast toast = Toast.makeText(getActivity(),msg,Toast.LENGTH_SHORT);

        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
