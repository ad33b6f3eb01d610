package com.zenraro.zishi.MyInfo;

import android.util.Log;
import android.widget.DatePicker;

import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 修改出生日期，按 yyyy-MM-dd 保存
 */
public class EditBirthdayFragment extends EditFieldFragment {
    private DatePicker birthDatePicker;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_editbirthday;
    }

    @Override
    protected void initView() {
        birthDatePicker = (DatePicker) view.findViewById(R.id.birthDatePicker);
        birthDatePicker.setMaxDate(System.currentTimeMillis());
    }

    @Override
    protected void loadValue() {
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

    @Override
    protected void onSave() {
        save("birthDate", String.format(Locale.CHINA, "%04d-%02d-%02d", birthDatePicker.getYear(),
                birthDatePicker.getMonth() + 1, birthDatePicker.getDayOfMonth()));
    }
}
