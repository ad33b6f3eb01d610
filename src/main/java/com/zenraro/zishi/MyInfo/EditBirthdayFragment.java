/*
 * Edits the birth date: the picker is capped at today, filled from the saved value through
 * SetBirthdayFragment's helper, and on save its date text goes to the shared save step under the
 * key birthDate.
 */
package com.zenraro.zishi.MyInfo;

import android.widget.DatePicker;

import com.zenraro.zishi.R;
import com.zenraro.zishi.login.SetBirthdayFragment;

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
        // The current time is the latest date allowed, so a birthday in the future cannot be
        // chosen.
        birthDatePicker.setMaxDate(System.currentTimeMillis());
    }

    @Override
    protected void loadValue() {
        SetBirthdayFragment.showSavedDate(birthDatePicker);
    }

    @Override
    protected void onSave() {
        save("birthDate", SetBirthdayFragment.dateOf(birthDatePicker));
    }
}
