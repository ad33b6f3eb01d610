/*
 * Stand-in for the lljjcoder city picker library, written from the app's calls only:
 * a bottom dialog with a title bar (取消 / title / 确定) and two wheels, province and city,
 * over the data file citypicker/cities.json (the 34 provincial divisions and their
 * prefecture-level cities) read from the class path.
 */
package com.lljjcoder.citypickerview.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class CityPicker {

    private static final String DATA_FILE = "citypicker/cities.json";

    /** Province names, and the cities of each province at the same index. */
    private static String[] provinceNames;
    private static String[][] cityNames;

    public interface OnCityItemClickListener {
        /** Gets the chosen province and city. */
        void onSelected(String... citySelected);

        void onCancel();
    }

    private final Builder config;
    private OnCityItemClickListener listener;

    private CityPicker(Builder config) {
        this.config = config;
    }

    public void setOnCityItemClickListener(OnCityItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the picker at the bottom of the screen, on the configured province and city.
     */
    public void show() {
        loadData();
        final Context context = config.context;
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(config.backgroundPop);

        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(Color.parseColor(config.titleBackgroundColor));
        TextView cancel = titleButton(context, "取消", config.cancelTextColor);
        TextView title = new TextView(context);
        title.setText(config.title);
        title.setTextColor(Color.parseColor(config.titleTextColor));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.textSize);
        title.setGravity(Gravity.CENTER);
        TextView confirm = titleButton(context, "确定", config.confirmTextColor);
        titleBar.addView(cancel);
        titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        titleBar.addView(confirm);
        root.addView(titleBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        int padding = dp(context, config.itemPadding);
        wheels.setPadding(padding, padding, padding, padding);
        final NumberPicker provincePicker = wheel(context);
        final NumberPicker cityPicker = wheel(context);
        wheels.addView(provincePicker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        wheels.addView(cityPicker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(wheels, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        int province = Math.max(0, Arrays.asList(provinceNames).indexOf(config.province));
        setValues(provincePicker, provinceNames, config.provinceCyclic);
        provincePicker.setValue(province);
        setValues(cityPicker, cityNames[province], config.cityCyclic);
        cityPicker.setValue(Math.max(0, Arrays.asList(cityNames[province]).indexOf(config.city)));
        provincePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                setValues(cityPicker, cityNames[newVal], config.cityCyclic);
                cityPicker.setValue(0);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    int p = provincePicker.getValue();
                    // Only two values are passed here, province and city. The library's picker
                    // also passes the district and the postal code, so a caller that reads index 2
                    // or 3 gets an ArrayIndexOutOfBoundsException with this stub.
                    listener.onSelected(provinceNames[p], cityNames[p][cityPicker.getValue()]);
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    private TextView titleButton(Context context, String text, String color) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(Color.parseColor(color));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.textSize);
        int padding = dp(context, 12);
        button.setPadding(padding, padding, padding, padding);
        return button;
    }

    private NumberPicker wheel(Context context) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            picker.setTextColor(config.textColor);
            picker.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, config.textSize,
                    context.getResources().getDisplayMetrics()));
        }
        return picker;
    }

    /** Replaces the picker's items (the old ones are cleared first so the range always fits). */
    private static void setValues(NumberPicker picker, String[] values, boolean cyclic) {
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        picker.setWrapSelectorWheel(cyclic);
    }

    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /** Reads the provinces and their cities once. */
    private static synchronized void loadData() {
        if (provinceNames != null) {
            return;
        }
        JSONArray provinces;
        try (InputStream in = CityPicker.class.getClassLoader().getResourceAsStream(DATA_FILE)) {
            if (in == null) {
                throw new IllegalStateException(DATA_FILE + " is not on the class path");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            provinces = JSON.parseArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DATA_FILE, e);
        }
        String[] names = new String[provinces.size()];
        String[][] cities = new String[provinces.size()][];
        for (int i = 0; i < provinces.size(); i++) {
            JSONObject province = provinces.getJSONObject(i);
            names[i] = province.getString("name");
            cities[i] = province.getJSONArray("cities").toArray(new String[0]);
        }
        cityNames = cities;
        provinceNames = names;
    }

    public static class Builder {

        private final Context context;
        private int textSize = 18;
        private String title = "选择地区";
        private int backgroundPop = Color.WHITE;
        private String titleBackgroundColor = "#EEEEEE";
        private String titleTextColor = "#333333";
        private String confirmTextColor = "#1E88E5";
        private String cancelTextColor = "#666666";
        private String province;
        private String city;
        private int textColor = Color.parseColor("#333333");
        private boolean provinceCyclic = true;
        private boolean cityCyclic = true;
        private int itemPadding = 5;

        public Builder(Context context) {
            this.context = context;
        }

        /** Text size of the wheels and the title bar, in sp. */
        public Builder textSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /** Background color of the picker. */
        public Builder backgroundPop(int color) {
            this.backgroundPop = color;
            return this;
        }

        public Builder titleBackgroundColor(String color) {
            this.titleBackgroundColor = color;
            return this;
        }

        public Builder titleTextColor(String color) {
            this.titleTextColor = color;
            return this;
        }

        public Builder confirTextColor(String color) {
            this.confirmTextColor = color;
            return this;
        }

        public Builder cancelTextColor(String color) {
            this.cancelTextColor = color;
            return this;
        }

        /** Province shown first. */
        public Builder province(String province) {
            this.province = province;
            return this;
        }

        /** City shown first (within the first province). */
        public Builder city(String city) {
            this.city = city;
            return this;
        }

        /** Text color of the wheels. */
        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder provinceCyclic(boolean cyclic) {
            this.provinceCyclic = cyclic;
            return this;
        }

        public Builder cityCyclic(boolean cyclic) {
            this.cityCyclic = cyclic;
            return this;
        }

        /** The data file has no districts, so there is no district wheel. */
        public Builder districtCyclic(boolean cyclic) {
            return this;
        }

        /** NumberPicker always shows three rows. */
        public Builder visibleItemsCount(int count) {
            return this;
        }

        /** Padding around the wheels, in dp. */
        public Builder itemPadding(int padding) {
            this.itemPadding = padding;
            return this;
        }

        /** Only province and city are shown: the data file has no districts. */
        public Builder onlyShowProvinceAndCity(boolean only) {
            return this;
        }

        public CityPicker build() {
            return new CityPicker(this);
        }
    }
}
