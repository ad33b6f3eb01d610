/*
 * Watches a course (as WatchActivity does, which it extends) while driving the one-channel EMS
 * suit with the controls that SMSWatchActivity_ViewBinding binds, through OneChannelControlActivity's
 * own rules: its device start-up with heartbeat and battery polling, intensity steps, stop sequence,
 * work time, mode marking, control dimming and battery icon. Opened by OneChannelLauncher with extras type and
 * todevice (ControlConfig.CTRLDEV). When a session ends (stopped, run out, or left while running)
 * the screen closes and the result card opens with the calories of the chosen mode's base calorie
 * times the minutes run.
 */
package com.zenraro.zishi;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.zenraro.zishi.btcontrol.OneChannelWorkItem;
import com.zenraro.zishi.utils.BleUtils;
import com.zenraro.zishi.utils.ControlConfig;
import com.zenraro.zishi.utils.CountDownTimer;
import com.zenraro.zishi.utils.EventNotifyHelper;
import com.zenraro.zishi.utils.ToastUtil;
import com.zenraro.zishi.view.CircleProgressBar;
import com.zenraro.zishi.view.WaveProgressBar;
import com.zenraro.zishi.view.tickseekbar.OnSeekChangeListener;
import com.zenraro.zishi.view.tickseekbar.SeekParams;
import com.zenraro.zishi.view.tickseekbar.TickSeekBar;

import java.util.ArrayList;

/**
 * Implements the notification delegate so that didReceivedNotification gets events 21 and 1236.
 * initData registers it only after the device is found, and onDestroy removes it under the same
 * device check.
 */
public class SMSWatchActivity extends WatchActivity implements EventNotifyHelper.NotificationCenterDelegate {
    private static final String TAG = SMSWatchActivity.class.getSimpleName();

    //region views (SMSWatchActivity_ViewBinding)
    @BindView(R.id.one_time_progress)
    CircleProgressBar mTimeProgressBar;
    @BindView(R.id.one_tv_mode_tittle)
    TextView mModeTitleView;
    @BindView(R.id.one_tv_total_time)
    TextView mTotleTimeView;
    @BindView(R.id.one_tv_intensity)
    TextView mIntensityView;
    @BindView(R.id.one_iv_battery)
    ImageView mBatteryView;
    @BindView(R.id.one_fl_mode_auto)
    FrameLayout mModeAutoLayout;
    @BindView(R.id.one_fl_mode_burning)
    FrameLayout mModeBurningLayout;
    @BindView(R.id.one_fl_mode_relex)
    FrameLayout mModeRelexLayout;
    @BindView(R.id.one_fl_mode_shaping)
    FrameLayout mModeShapingLayout;
    @BindView(R.id.one_fl_mode_massage)
    FrameLayout mModeMassageLayout;
    @BindView(R.id.one_fl_mode_aerobic)
    FrameLayout mModeAerobicLayout;
    @BindView(R.id.one_btn_intensity_decrease)
    ImageButton mIntensityDecreaseButton;
    @BindView(R.id.one_btn_intensity_increase)
    ImageButton mIntensityIncreaseButton;
    @BindView(R.id.one_btn_time_decrease)
    ImageButton mTimeDecreaseButton;
    @BindView(R.id.one_btn_time_increase)
    ImageButton mTimeIncreaseButton;
    @BindView(R.id.one_tsb_time_control)
    TickSeekBar mTimeSeekBar;
    @BindView(R.id.one_tsb_intensity_control)
    WaveProgressBar mIntensitySeekBar;
    @BindView(R.id.one_fl_start_layout)
    FrameLayout mStartLayout;
    @BindView(R.id.one_fl_stop_layout)
    LinearLayout mStopLayout;
    @BindView(R.id.one_tv_pause_resume)
    TextView mPauseResumeView;
    @BindView(R.id.one_tv_stop)
    TextView mStopView;
    //endregion

    /** 与 mModeCmdList 同序; 下标 + 1 即 ControlConfig 的模式号(M1..M6) */
    private ArrayList<FrameLayout> mModeList = new ArrayList<>();
    /**
     * mModeIndex indexes this array and mModeList together, so both must keep the same six entries
     * in the same order.
     */
    private Cmd mModeCmdList[] = new Cmd[]{Cmd.MODE_AUTO, Cmd.MODE_BURNING, Cmd.MODE_RELEX, Cmd.MODE_SHAPING, Cmd.MODE_MASSAGE, Cmd.MODE_AEROBIC};

    /**
     * Upper bound in minutes for the time-increase button; the lower bound is 0, which startRun
     * refuses.
     */
    private static final int TIME_MAX = 30;
    /**
     * Top intensity level, used as the wave bar's max and as the increase button's limit.
     */
    private static final int INTENSITY_MAX = 20;

    /**
     * Stays null when the address from the intent is not among the connected devices; the activity
     * then finishes, and onResume and onDestroy skip all device work.
     */
    private BleDevice mBleDevice;
    /**
     * Makes the start-up sequence in onResume run only on the first resume of this instance.
     */
    private boolean mInitalized; /** 初始化标志 */
    private boolean mRunning;    /** 是否运行中 */
    private boolean mPaused;     /** 是否暂停了 */
    private int mTotleTime = 15; /** 训练时长(分钟) */
    /**
     * Each startRun creates a new timer, so this is null until the first start; onDestroy checks
     * for that.
     */
    private CountDownTimer mTimer;
    /** 本次训练已运行的秒数(暂停不计) */
    private int mRunSeconds;
    /**
     * Level 0..INTENSITY_MAX. Only the intensity buttons change it, during an unpaused run, and
     * stop resets it to 0.
     */
    private int mIntensity = 0;
    /**
     * Selected mode, 0..5; mode changes are refused while running.
     */
    private int mModeIndex = 0;
    private long mLastClickTimestamp;   // 上次点击时间(用来做防抖)

    /**
     * Dialogs are built on first use and then reused; onDestroy drops the references.
     */
    private AlertDialog mStopWarningDialog;
    private AlertDialog mFinishDialog;
    private AlertDialog mExitWarningDialog;

    /** 心跳、电量查询和延迟命令都在这里运行 */
    private Handler mHadler = new Handler();

    //region lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 课程未打开(allowWatch 为 false)
        if (isFinishing()) return;
        // Views must be bound before initData, which configures them.
        ButterKnife.bind(this);
        initData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_smswatch;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 第一次显示时先暂停设备, 再发当前模式, 然后开始心跳和电量查询
        if (!mInitalized && mBleDevice != null) {
            // Set before starting, so a later resume does not resend the start-up commands.
            mInitalized = true;
            OneChannelControlActivity.setModeSelected(mModeList.get(mModeIndex), true, mModeTitleView);
            updateViewAlpha();
            OneChannelControlActivity.startDevice(mHadler, mBleDevice, mModeCmdList[mModeIndex]);
        }
    }

    @Override
    public void onBackPressed() {
        // 训练中先确认; 确认后结束训练并离开
        if (mRunning) {
            // Confirming this dialog calls leave without stop, so the device commands from stop
            // are not sent here; onDestroy still sends stopDevice.
            showExitWarningDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        mStopWarningDialog = null;
        mFinishDialog = null;
        mExitWarningDialog = null;
        // mTimer is null if no run was started.
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mBleDevice != null) {
            // Device shutdown runs through the same handler that carries the heartbeat and battery
            // polling.
            OneChannelControlActivity.stopDevice(mHadler, mBleDevice);
            removeEventObserver();
        }
        super.onDestroy();
    }

    /** 所选模式的基础卡路里（每小时）× 运行的小时数 */
    @Override
    protected float getCourseCalorie() {
        // 3600f keeps the division in floating point; integer division would give 0 for any run
        // under an hour. Example: mode index 2 uses mode 3, and a 900 s run at a base of 400 gives
        // 400 * 0.25 = 100.
        return ControlConfig.getModeBaseCalorie(mModeIndex + 1) * (mRunSeconds / 3600f);
    }
    //endregion

    //region user interface
    private void initData() {
        // 获取蓝牙设备
        String targetAddr = getIntent().getStringExtra(ControlConfig.CTRLDEV);
        // Takes the first connected device whose address equals the intent's extra.
        for (BleDevice device : BleUtils.getInstance().getConnetedDevices()) {
            if (device.getBleAddress().equals(targetAddr)) {
                mBleDevice = device;
                break;
            }
        }
        if (mBleDevice == null) {
            // 被断开连接的情况
            ToastUtil.showToast(getString(R.string.one_channel_connect_fail));
            // This finish happens before observers are registered, which matches onDestroy
            // skipping removal when mBleDevice is null.
            finish();
            return;
        }
        initEventObserver();

        // 6种模式
        mModeList.add(mModeAutoLayout);
        mModeList.add(mModeBurningLayout);
        mModeList.add(mModeRelexLayout);
        mModeList.add(mModeShapingLayout);
        mModeList.add(mModeMassageLayout);
        mModeList.add(mModeAerobicLayout);

        // 刺激强度
        mIntensitySeekBar.setMax(INTENSITY_MAX);
        mIntensitySeekBar.setColor(Color.parseColor("#58E79F"), Color.parseColor("#58E79F"));
        // Intensity starts at 0 on a new screen.
        mIntensitySeekBar.setProgress(mIntensity);
        mIntensityView.setText("Lv." + mIntensity);

        // 时间
        mTimeSeekBar.setProgress(mTotleTime);
        mTimeSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Dragging the time bar sets the session length directly and rescales the circle's
                // max to seconds.
                mTotleTime = seekParams.progress;
                mTotleTimeView.setText(String.valueOf(mTotleTime));
                mTimeProgressBar.setMax(mTotleTime * 60);
            }

            @Override
            public void onStartTrackingTouch(TickSeekBar tickSeekBar) {
            }

            @Override
            public void onStopTrackingTouch(TickSeekBar tickSeekBar) {
            }
        });
        mTotleTimeView.setText(String.valueOf(mTotleTime));
        // progress的单位是 秒, 显示剩余的 分:秒
        mTimeProgressBar.setProgressFormatter(new CircleProgressBar.ProgressFormatter() {
            @Override
            public CharSequence format(int progress, int max) {
                // Remaining time from elapsed seconds: a 15-minute total with progress 75 gives
                // 825 s, shown as 13:45.
                int restTime = mTotleTime * 60 - progress;
                int minutes = restTime / 60;
                int second = restTime % 60;
                return (minutes < 10 ? "0" + minutes : "" + minutes) + ":" + (second < 10 ? "0" + second : "" + second);
            }
        });
        // The max is in seconds, to match the progress that onTick sets.
        mTimeProgressBar.setMax(mTotleTime * 60);
        mPauseResumeView.setText("暂停");
    }

    public void onModeSelected(View view) {
        if (!isClickable()) return;
        // Acts only while stopped, and only when the tapped layout is not already the current
        // mode.
        if (!mRunning && mModeIndex != mModeList.indexOf(view)) {
            for (ViewGroup fl : mModeList) {
                // Layouts are matched by view id; every layout is updated so only the tapped one
                // shows as selected.
                boolean selected = view.getId() == fl.getId();
                OneChannelControlActivity.setModeSelected(fl, selected, mModeTitleView);
                if (selected) {
                    mModeIndex = mModeList.indexOf(view);
                    // The new mode command goes straight to the BLE work queue.
                    BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(mBleDevice, mModeCmdList[mModeIndex].data));
                }
            }
        }
    }

    // on operation button clicked
    public void onButtonClicked(View view) {
        if (!isClickable()) return;
        switch (view.getId()) {
            case R.id.one_btn_intensity_decrease:
                // Intensity moves only during an unpaused run and stays within 0..INTENSITY_MAX;
                // the new level is passed with the command.
                if (mRunning && !mPaused && mIntensity >= 1) {
                    --mIntensity;
                    mIntensitySeekBar.setProgress(mIntensity);
                    mIntensityView.setText("Lv." + mIntensity);
                    OneChannelControlActivity.sendIntensityDecrease(mBleDevice, mIntensity);
                }
                break;
            case R.id.one_btn_intensity_increase:
                if (mRunning && !mPaused && mIntensity < INTENSITY_MAX) {
                    ++mIntensity;
                    mIntensitySeekBar.setProgress(mIntensity);
                    mIntensityView.setText("Lv." + mIntensity);
                    OneChannelControlActivity.sendIntensityIncrease(mBleDevice, mIntensity);
                }
                break;
            case R.id.one_btn_time_decrease:
                // Time can be changed only while stopped, and it can reach 0.
                if (!mRunning && mTotleTime >= 1) {
                    --mTotleTime;
                    updateTotalTime();
                }
                break;
            case R.id.one_btn_time_increase:
                if (!mRunning && mTotleTime < TIME_MAX) {
                    ++mTotleTime;
                    updateTotalTime();
                }
                break;
        }
    }

    private void updateTotalTime() {
        // Keeps the seek bar, the minutes label and the circle's max (in seconds) in step.
        mTimeSeekBar.setProgress(mTotleTime);
        mTotleTimeView.setText(String.valueOf(mTotleTime));
        mTimeProgressBar.setMax(mTotleTime * 60);
    }

    // on start button clicked
    public void startRun(View view) {
        if (!isClickable()) return;
        // A second start during a run is ignored.
        if (mRunning) return;
        // A zero-minute session is refused with a toast.
        if (mTotleTime == 0) {
            ToastUtil.showToast(getString(R.string.one_channel_time_warning));
            return;
        }
        mRunning = true;
        mPaused = false;
        // Elapsed seconds restart at 0, so calories count only this run.
        mRunSeconds = 0;
        mStartLayout.setVisibility(View.GONE);
        mStopLayout.setVisibility(View.VISIBLE);
        mPauseResumeView.setText("暂停");
        // Dims the controls to match the running state.
        updateViewAlpha();

        // Session length in ms: 15 min gives 900000, and the 30-minute cap keeps it well within
        // int range.
        final long millisInFuture = mTotleTime * 60 * 1000/*min*/;
        mTimer = new CountDownTimer(millisInFuture, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Elapsed seconds from the remaining time: 900000 total with 840000 left gives 60
                // s.
                mRunSeconds = (int) ((millisInFuture - millisUntilFinished) / 1000);
                mTimeProgressBar.setProgress(mRunSeconds);
                // The time bar shows whole minutes left, truncated: 840000 ms gives 14.
                mTimeSeekBar.setProgress((int) (millisUntilFinished / (1000 * 60)));
            }

            @Override
            public void onFinish() {
                // Sets the full session length so the calories cover the whole run; stop then
                // resets the device and controls before the finish dialog shows.
                mRunSeconds = (int) (millisInFuture / 1000);
                stop();
                showFinishDialog();
            }
        };
        mTimer.start();
        // 先 RESUME, 150ms 后发工作时间
        BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(mBleDevice, Cmd.RESUME.data));
        final int workTime = OneChannelControlActivity.getWorkTimeData(mTotleTime);
        // workTime is computed once, before the delay, from the length in minutes.
        mHadler.postDelayed(() -> BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(mBleDevice, workTime)), 150);
    }

    // on pause / resume clicked
    public void pauseOrResume(View view) {
        if (!isClickable()) return;
        if (!mRunning) return;
        // Pause and resume toggle the timer and the device together, so paused time adds nothing
        // to mRunSeconds.
        if (mPaused) {
            mPaused = false;
            mTimer.resume();
            BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(mBleDevice, Cmd.RESUME.data));
        } else {
            mPaused = true;
            mTimer.pause();
            BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(mBleDevice, Cmd.PAUSE.data));
        }
        // The label names the next action.
        mPauseResumeView.setText(mPaused ? "继续" : "暂停");
        updateViewAlpha();
    }

    // on stop clicked
    public void stopRun(View view) {
        if (!isClickable()) return;
        if (mRunning) {
            // Stopping during a run goes through a confirmation dialog.
            showStopWarningDialog();
        }
    }

    /** 结束本次训练: 设备命令同 OneChannelControlActivity(暂停、工作时间复位为15分钟、强度归零、当前模式) */
    private void stop() {
        mRunning = false;
        mPaused = false;
        mStopLayout.setVisibility(View.GONE);
        mStartLayout.setVisibility(View.VISIBLE);

        // Cancels the countdown so mRunSeconds keeps its value for the calorie count.
        mTimer.cancel();
        mTimeProgressBar.setProgress(0);
        updateViewAlpha();

        // sendStop gets the intensity before the reset to 0 below, so this call must stay ahead of
        // that reset.
        OneChannelControlActivity.sendStop(mHadler, mBleDevice, mModeCmdList[mModeIndex], mIntensity);
        // The controls return to the 15-minute default and Lv.0 for the next run.
        mTotleTime = 15;
        mTimeSeekBar.setProgress(mTotleTime);
        mIntensity = 0;
        mIntensitySeekBar.setProgress(mIntensity);
        mIntensityView.setText("Lv." + mIntensity);
    }

    private boolean isClickable() {
        // One 200 ms debounce is shared by all buttons: after an accepted click at 1000 ms, a
        // click at 1150 is dropped and one at 1250 is accepted. Dropped clicks do not move the
        // timestamp.
        long current = System.currentTimeMillis();
        if (current - mLastClickTimestamp < 200) {
            return false;
        }
        mLastClickTimestamp = current;
        return true;
    }

    private void updateViewAlpha() {
        // Passes the run state plus every control that the shared helper dims or enables.
        OneChannelControlActivity.updateViewAlpha(mRunning, mPaused, mIntensityDecreaseButton, mIntensityIncreaseButton,
                mIntensitySeekBar, mTimeDecreaseButton, mTimeIncreaseButton, mTimeSeekBar, mModeList);
    }

    // 结束训练前确认; 确认后结束训练并打开成绩卡
    private void showStopWarningDialog() {
        if (mStopWarningDialog == null) {
            View view = View.inflate(this, R.layout.one_channel_warning_dialog, null);
            // The lambda reads mStopWarningDialog at click time, after it has been assigned below.
            view.findViewById(R.id.one_iv_channel_confirm).setOnClickListener((v) -> {
                mStopWarningDialog.dismiss();
                // stop runs before leave, so the device is reset and mRunSeconds is frozen by
                // then.
                stop();
                leave();
            });
            view.findViewById(R.id.one_iv_channel_cancel).setOnClickListener((v) -> mStopWarningDialog.dismiss());
            mStopWarningDialog = createDialog(view);
        }
        mStopWarningDialog.show();
    }

    // 训练中退出前确认
    private void showExitWarningDialog() {
        if (mExitWarningDialog == null) {
            View view = View.inflate(this, R.layout.one_channel_exit_dialog, null);
            view.findViewById(R.id.one_iv_channel_confirm).setOnClickListener((v) -> {
                mExitWarningDialog.dismiss();
                // Leaves without calling stop; the seconds elapsed so far stay in mRunSeconds.
                leave();
            });
            view.findViewById(R.id.one_iv_channel_cancel).setOnClickListener((v) -> mExitWarningDialog.dismiss());
            mExitWarningDialog = createDialog(view);
        }
        mExitWarningDialog.show();
    }

    // 运行完毕后提示, 确认后打开成绩卡
    private void showFinishDialog() {
        if (mFinishDialog == null) {
            View view = View.inflate(this, R.layout.one_channel_finish_dialog, null);
            view.findViewById(R.id.one_iv_channel_confirm).setOnClickListener((v) -> {
                mFinishDialog.dismiss();
                leave();
            });
            // This dialog has no cancel button, and createDialog makes it non-cancelable, so
            // confirm is the only way out.
            mFinishDialog = createDialog(view);
        }
        mFinishDialog.show();
    }

    private AlertDialog createDialog(View view) {
        AlertDialog dialog = new AlertDialog
                .Builder(this)
                .setView(view)
                .setCancelable(false)
                .create();
        // ColorDrawable(0) is fully transparent, so only the inflated layout is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return dialog;
    }
    //endregion

    //region Event
    // 21: 电池电量, 1236: 退出界面
    private void initEventObserver() {
        EventNotifyHelper.getInstance().addObserver(this, 21);
        EventNotifyHelper.getInstance().addObserver(this, 1236);
    }

    private void removeEventObserver() {
        EventNotifyHelper.getInstance().removeObserver(this, 21);
        EventNotifyHelper.getInstance().removeObserver(this, 1236);
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        if (id == 21) {
            // 实时返回的电池值(两字节, 高位在前)
            byte data[] = (byte[]) args[0];
            // & 0xff undoes sign extension: bytes 0x01, 0x2C give 256 + 44 = 300, and a byte 0x9C
            // counts as 156, not -100.
            int battery = (data[0] & 0xff) << 8 | (data[1] & 0xff);
            Log.d(TAG, "didReceivedNotification : batteryLevel = " + battery);
            // The icon change is posted to the UI thread, since views may only be changed there.
            runOnUiThread(() -> OneChannelControlActivity.updateBatteryIcon(mBatteryView, battery));
        } else if (id == 1236) {
            // Closes the screen without stop; onDestroy then shuts the device down.
            finish();
        }
    }
    //endregion
}
