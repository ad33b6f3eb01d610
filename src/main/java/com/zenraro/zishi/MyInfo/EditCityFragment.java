/*
 * Edits the city, held as separate province and city fields. They are read from the saved
 * "province-city" text, shown joined without the dash, changed through the same picker as
 * registration, and saved back joined with a dash.
 */
package com.zenraro.zishi.MyInfo;

import android.widget.TextView;

import com.lljjcoder.citypickerview.widget.CityPicker;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.R;
import com.zenraro.zishi.login.SetCityFragment;

/**
 * 修改所在城市：与注册时相同的省市选择器，按“省-市”保存
 */
public class EditCityFragment extends EditFieldFragment {
    private TextView selectedCity;
    /**
     * These defaults are shown when no valid value is saved, and they are passed to the picker as
     * its current choice.
     */
    private String province = "四川省";
    private String city = "成都市";

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_editcity;
    }

    @Override
    protected void initView() {
        selectedCity = (TextView) view.findViewById(R.id.selectedCity);
        view.findViewById(R.id.selectCityBtn).setOnClickListener(v -> selectAddress());
    }

    @Override
    protected void loadValue() {
        String saved = SPUtils.getAsString(getContext(), "city");
        // The text is split at the first dash, so "四川省-成都市" gives province 四川省 and city 成都市. A
        // saved value without a dash leaves the fields as they are.
        if (saved != null && saved.contains("-")) {
            province = saved.substring(0, saved.indexOf("-"));
            city = saved.substring(saved.indexOf("-") + 1);
        }
        selectedCity.setText(province + city);
    }

    @Override
    protected void onSave() {
        save("city", province + "-" + city);
    }

    private void selectAddress() {
        CityPicker cityPicker = SetCityFragment.cityPicker(getActivity(), province, city);
        cityPicker.show();

        cityPicker.setOnCityItemClickListener(new CityPicker.OnCityItemClickListener() {
            @Override
            public void onSelected(String... citySelected) {
                // A selection only updates the fields and the label; nothing is stored until the
                // save button is pressed.
                province = citySelected[0];
                city = citySelected[1];
                selectedCity.setText(province + city);
            }

            @Override
            public void onCancel() {

            }
        });
    }
}
