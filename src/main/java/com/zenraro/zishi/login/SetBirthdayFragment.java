/*
 * Presets the picker through showSavedDate and waits for one of three buttons. Back returns to
 * step 3 and skip goes to step 5 without saving. Next sends the picked date to the server on a new
 * thread and, on SUCCESS, stores it in SPUtils and moves to step 5; each result is posted back
 * through handler. Back presses are swallowed while the page has focus, as on the previous step.
 * The two static helpers work on any DatePicker, reading or producing the same yyyy-MM-dd text.
 */
package com.zenraro.zishi.login;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenraro.zishi.Common.CommonUtil;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.LoginActivity;
import com.zenraro.zishi.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 第 4 步：出生日期，按 yyyy-MM-dd 保存。
 */
public class SetBirthdayFragment extends Fragment {
    private View view;
    private String phoneNumber = "";
    private DatePicker birthDatePicker;
    private Handler handler = new Handler();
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
        view = inflater.inflate(R.layout.fragment_setbirthday, parent, false);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(backlistener);
        // Focus is what lets backlistener see the back key.
        view.requestFocus();

        initpage();

        return view;
    }

    private void initpage() {
        phoneNumber = SPUtils.getAsString(getContext(), "phoneNumber");
        birthDatePicker = (DatePicker) view.findViewById(R.id.birthDatePicker);
        // Uses the moment the page is built, so a birth date after today cannot be picked.
        birthDatePicker.setMaxDate(System.currentTimeMillis());
        showSavedDate(birthDatePicker);

        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).showFragment(3);
            }
        });
        view.findViewById(R.id.skipBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).showFragment(5);
            }
        });
        view.findViewById(R.id.nextBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (phoneNumber == null || phoneNumber.equals("")) {
                    alert("您尚未登录");
                    return;
                }
                // Read on the main thread before the worker starts; the worker only sends the
                // string.
                final String birthDate = dateOf(birthDatePicker);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only an exact SUCCESS reply counts; anything else, null included,
                            // shows the retry toast.
                            final boolean saved = "SUCCESS".equals(CommonUtil.saveUserInfo(phoneNumber, "birthDate@" + birthDate));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (saved) {
                                        SPUtils.put(getContext(), "birthDate", birthDate);
                                        ((LoginActivity) getActivity()).showFragment(5);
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
        });
    }

    /** 已保存的生日优先，否则从 1990-01-01 开始选；修改资料时也用它 */
    public static void showSavedDate(DatePicker picker) {
        Calendar calendar = Calendar.getInstance();
        // set changes only year, month and day; the time of day stays at the current time, which
        // updateDate ignores.
        calendar.set(1990, Calendar.JANUARY, 1);
        String birthDate = SPUtils.getAsString(picker.getContext(), "birthDate");
        // A null value keeps the default, and a string the parser rejects throws, is logged and
        // also keeps it.
        if (birthDate != null) {
            try {
                calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(birthDate));
            } catch (Exception e) {
                Log.i("birthDate", "no saved birthDate: " + birthDate);
            }
        }
        // Calendar.MONTH and DatePicker both count months from 0, so the value passes through
        // unchanged.
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /** 选中的日期，yyyy-MM-dd */
    public static String dateOf(DatePicker picker) {
        // getMonth is 0-based, hence the +1, and %02d pads, so month index 0 and day 5 become
        // "-01-05" after a four-digit year. This is the format showSavedDate parses back.
        return String.format(Locale.CHINA, "%04d-%02d-%02d", picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
    }

    private void alert(String msg) {
        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
