/*
 * Runs a timed session on one connected BLE device. The user picks one of six modes and a
 * duration, then starts the session, changes intensity between levels 0 and 20, pauses or resumes,
 * and stops. Every device action is a OneChannelWorkItem queued on the BleUtils singleton.
 * Heartbeat and battery requests repeat on a Handler while the activity lives, and battery replies
 * and a close request arrive through EventNotifyHelper. The shared flags mRunning and mPaused
 * decide which handlers act and how updateViewAlpha dims the controls. A CountDownTimer drives the
 * circular progress and calls stop when time runs out. The first onResume sends the start-up
 * commands, and onDestroy stops the periodic tasks and sends OUT.
 */
package com.zenraro.zishi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.zenraro.zishi.btcontrol.OneChannelWorkItem;
import com.zenraro.zishi.utils.BleUtils;
import com.zenraro.zishi.utils.CountDownTimer;
import com.zenraro.zishi.utils.EventNotifyHelper;
import com.zenraro.zishi.utils.ToastUtil;
import com.zenraro.zishi.view.CircleProgressBar;
import com.zenraro.zishi.view.WaveProgressBar;
import com.zenraro.zishi.view.tickseekbar.OnSeekChangeListener;
import com.zenraro.zishi.view.tickseekbar.SeekParams;
import com.zenraro.zishi.view.tickseekbar.TickSeekBar;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as an EventNotifyHelper observer from onCreate until onDestroy, so
 * didReceivedNotification can be called for ids 21 and 1236 at any time in between.
 */
public class OneChannelControlActivity extends AppCompatActivity implements EventNotifyHelper.NotificationCenterDelegate {
    private static final String TAG = OneChannelControlActivity.class.getSimpleName();

    //region method
    @BindView(R.id.returnBtn)
    LinearLayout mBackView;
    @BindView(R.id.one_tv_mode_tittle)
    TextView mModeTitleView;
    /**
     * Filled by initData in a fixed order. mModeIndex indexes both this list and mModeCmdList, so
     * the two must keep the same order.
     */
    private ArrayList<LinearLayout> mModeList = new ArrayList<>();
    @BindView(R.id.one_fl_mode_auto)
    LinearLayout mModeAutoLayout;
    @BindView(R.id.one_fl_mode_burning)
    LinearLayout mModeBurningLayout;
    @BindView(R.id.one_fl_mode_relex)
    LinearLayout mModeRelexLayout;
    @BindView(R.id.one_fl_mode_shaping)
    LinearLayout mModeShapingLayout;
    @BindView(R.id.one_fl_mode_massage)
    LinearLayout mModeMassageLayout;
    @BindView(R.id.one_fl_mode_aerobic)
    LinearLayout mModeAerobicLayout;
    /**
     * One command per mode, parallel to mModeList: position 0 is MODE_AUTO and position 5 is
     * MODE_AEROBIC.
     */
    private Cmd mModeCmdList[];
    @BindView(R.id.one_tv_intensity)
    TextView mIntensityView;
    @BindView(R.id.one_btn_intensity_decrease)
    ImageButton mIntensityDecreaseButton;
    @BindView(R.id.one_btn_intensity_increase)
    ImageButton mIntensityIncreaseButton;
    @BindView(R.id.one_tv_total_time)
    TextView mTotleTimeView;
    @BindView(R.id.one_btn_time_decrease)
    ImageButton mTimeDecreaseButton;
    @BindView(R.id.one_btn_time_increase)
    ImageButton mTimeIncreaseButton;
    @BindView(R.id.one_fl_start_layout)
    FrameLayout mStartLayout;
    @BindView(R.id.one_fl_stop_layout)
    FrameLayout mStopLayout;
    @BindView(R.id.one_time_progress)
    CircleProgressBar mTimeProgressBar;

    /**
     * The time and intensity buttons enforce the same ranges (0..30 and 0..20) with their own
     * guards, and the intensity bar's max is set to INTENSITY_MAX.
     */
    private static final int TIME_MAX = 30;
    private static final int INTENSITY_MAX = 20;
    private static final int INTENSITY_STEP = 1;
    private static final int TIME_STEP = 1;
    @BindView(R.id.one_tsb_intensity_control)
    WaveProgressBar mIntensitySeekBar;
    @BindView(R.id.one_tsb_time_control)
    TickSeekBar mTimeSeekBar;
    @BindView(R.id.one_tv_stop)
    ImageView mStopView;
    private AlertDialog mStopWarningDialog;
    private AlertDialog mFinishDialog;
    private AlertDialog mExitWarningDialog;
    private AlertDialog mAgreementDialog;
    @BindView(R.id.control_agreement_layout)
    View mAgreementLayout;
    @BindView(R.id.control_agreement_content)
    TextView mAgreementContent;
    private boolean mAgreed;
    private BleDevice mBleDevice;

    /**
     * Set on the first onResume, so the start-up commands and the periodic tasks are sent once per
     * activity instance and not on every return from the background.
     */
    private boolean mInitalized; /** 初始化标志 */
    private boolean mRunning;    /** 是否运行中 */
    /**
     * Only meaningful while mRunning is true. stop() clears both flags together.
     */
    private boolean mPaused;     /** 是否暂停了 */
    /**
     * Read by enableKeepScreenOn so that the keep-screen flag is never set while the activity is
     * in the background.
     */
    private boolean mActivityPaused; // Activity是否处于Paused状态
    /**
     * Session length in minutes, 0..30. It starts at 15, and stop() restores it to 15.
     */
    private int mTotleTime = 15;
    private CountDownTimer mTimer;
    /**
     * Local level 0..20. The device only receives increase and decrease steps, so this counter
     * must stay in step with the items already queued.
     */
    private int mIntensity = 0;
    private int mModeIndex = 0;

    /**
     * One timestamp shared by every handler that calls isClickable, so a tap on one control also
     * blocks a tap on another for 200 ms.
     */
    private long mLastClickTimestamp;   // 上次点击时间(用来做防抖)
    //endregion

    //region heartbeat & battery
    private static final long HEART_BEAT_MILLS = 3800; // handshake heartbeat
    private static final long BATTERY_CHECK_MILLS = 120 * 1000; // 2 minutes
    /**
     * Created together with the activity, so it runs on the main thread's Looper. The heartbeat,
     * battery polling and the 150 ms delayed commands all run here.
     */
    private Handler mHadler = new Handler();

    @BindView(R.id.one_iv_battery)
    ImageView mBatteryView;
    @BindView(R.id.one_iv_battery_txt)
    TextView mBatteryTextView;
    private int mBatteryValue;

    /**
     * On first resume the device is paused first. The mode command follows 150 ms later, the
     * heartbeat starts at 300 ms and battery polling at 450 ms. The staggered delays fix the order
     * of these writes and spread them out. Shared with SMSWatchActivity.
     */
    static void startDevice(Handler handler, BleDevice device, Cmd mode) {
        BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, Cmd.PAUSE.data));
        // 稍后发送当前模式命令
        handler.postDelayed(() -> BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, mode.data)), 150);
        // Reschedules itself before queuing, so a heartbeat item goes out every 3800 ms until
        // stopDevice removes the callback. Each item is flagged with markAsHeartBeat before it is
        // queued.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(this, HEART_BEAT_MILLS);
                OneChannelWorkItem oneChannelWorkItem = new OneChannelWorkItem(device, Cmd.HEART_BEAT.data);
                oneChannelWorkItem.markAsHeartBeat();
                BleUtils.getInstance().addWorkItem(oneChannelWorkItem);
            }
        }, 300);
        BleUtils.getInstance().setHeartBeatMillis(HEART_BEAT_MILLS);
        // Asks for the battery level every two minutes. The reply arrives as event 21 and is
        // handled in didReceivedNotification.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, Cmd.BATTERY.data));
                handler.postDelayed(this, BATTERY_CHECK_MILLS);
            }
        }, 450);
    }

    /**
     * The repeating tasks are removed before OUT is queued, so the screen queues no further
     * heartbeat or battery request after it. The heartbeat period passed to BleUtils is set to -1
     * at the same time.
     */
    static void stopDevice(Handler handler, BleDevice device) {
        handler.removeCallbacksAndMessages(null);
        BleUtils.getInstance().setHeartBeatMillis(-1L);
        BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, Cmd.OUT.data));
    }

    private static final long SCREEN_DELAY_MS = 2 * 60 * 1000; // 两分钟
    private boolean mKeepScreenOn;
    /**
     * Posted on mBackView by keepScreenOnForAWhile. When it fires after SCREEN_DELAY_MS, the
     * window may sleep again.
     */
    private Runnable resetScreenOnRunnable = () -> {
        mKeepScreenOn = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    };
//endregion

    //region lifecycle
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_channel_control);
        ButterKnife.bind(this);
        // Registered before initData, which can call finish() when the device is missing.
        // onDestroy still removes both ids, so adding and removing stay paired.
        initEventObserver();
        initData();

        mAgreementContent.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityPaused = false;
        checkAgreementStateWhenResume();
        if(!mInitalized) {
            mInitalized = true;
            mBackView.setVisibility(View.VISIBLE);
            setModeSelected(mModeList.get(mModeIndex), true, mModeTitleView);
            updateViewAlpha();
            startDevice(mHadler, mBleDevice, mModeCmdList[mModeIndex]);
        }
        // Restores the keep-screen flag that onPause cleared when the user comes back to a running
        // session. This works only because mActivityPaused is reset above; otherwise
        // enableKeepScreenOn would return early.
        if(mRunning) {
            enableKeepScreenOn(true);
        }
    }

    @Override
    protected void onPause() {
        // Mode and time are written to storage on every pause. The screen flag is dropped so that
        // a backgrounded session does not hold the display on.
        saveToPreference();
        mActivityPaused = true;
        resetScreenOn();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // While a session runs, Back opens a confirmation dialog instead of leaving.
        if(mRunning) {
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
        mAgreementDialog = null;

        if(mTimer != null) {
            mTimer.cancel();
        }
        stopDevice(mHadler, mBleDevice);
        removeEventObserver();
        super.onDestroy();
    }

    //endregion

    //region user interface

    private void initData() {
        // Skips all setup if a session is already running.
        if(mRunning) return;
        // 获取蓝牙设备
        if(getIntent() != null) {
            // The device is found by matching the "todevice" extra against the addresses of the
            // devices BleUtils reports as connected. With no match, mBleDevice stays null.
            String targetAddr = getIntent().getStringExtra("todevice");
            for(BleDevice device : BleUtils.getInstance().getConnetedDevices()) {
                if(targetAddr.equals(device.getBleAddress())) {
                    mBleDevice = device;
                    break;
                }
            }
        }
        if(mBleDevice == null) {
            // 被断开连接的情况
            ToastUtil.showToast(getString(R.string.one_channel_connect_fail));
            // finish() only schedules closing the activity; the rest of initData still runs in
            // this call.
            finish();
        }

        // 6种模式
        mModeList.add(mModeAutoLayout);
        mModeList.add(mModeBurningLayout);
        mModeList.add(mModeRelexLayout);
        mModeList.add(mModeShapingLayout);
        mModeList.add(mModeMassageLayout);
        mModeList.add(mModeAerobicLayout);
        // Same order as mModeList above, because one index selects both the layout and its
        // command.
        mModeCmdList = new Cmd[]{Cmd.MODE_AUTO, Cmd.MODE_BURNING, Cmd.MODE_RELEX, Cmd.MODE_SHAPING, Cmd.MODE_MASSAGE, Cmd.MODE_AEROBIC};

        // 刺激强度seekbar
        mIntensitySeekBar.setMax(INTENSITY_MAX);
        mIntensitySeekBar.setColor(Color.parseColor("#58E79F"), Color.parseColor("#58E79F"));

        // 时间细调seekbar
        initSmsData();
        // initSmsData has just stored mode 0 and the current mTotleTime (15 on a new instance), so
        // this read returns those values. The defaults 0 and 20 apply only when the keys are
        // absent.
        readFromPreference();
        // Intensity always starts at level 0; it is never stored.
        mIntensity = 0;
        mIntensitySeekBar.setProgress(mIntensity);
        mTimeSeekBar.setProgress(mTotleTime);
        // Dragging the bar sets mTotleTime and updates the progress maximum in seconds.
        // updateViewAlpha disables the bar while a session runs, so a drag only affects the next
        // session.
        mTimeSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                mTotleTime = seekParams.progress;
                mTotleTimeView.setText(String.valueOf(mTotleTime));
                mTimeProgressBar.setMax(mTotleTime * 60);
                smsTimeLeft.setText(mTotleTime + " mins");
            }

            @Override
            public void onStartTrackingTouch(TickSeekBar tickSeekBar) {
            }

            @Override
            public void onStopTrackingTouch(TickSeekBar tickSeekBar) {
            }
        });

        //region Time
        mIntensityView.setText("Lv." + String.valueOf(mIntensity));
        mTotleTimeView.setText(String.valueOf(mTotleTime));
        // progress counts elapsed seconds. For example, with 15 minutes total and progress 125,
        // 900 - 125 leaves 775 seconds, which shows as "12:55".
        mTimeProgressBar.setProgressFormatter(new CircleProgressBar.ProgressFormatter() {
            @Override
            public CharSequence format(int progress, int max) {
                // progress的单位是 秒
                int total = mTotleTime * 60;
                int restTime = total - progress;
                int minutes = restTime / 60;
                int second = restTime % 60;

                return (minutes < 10 ? "0" + minutes : "" + minutes) + ":" + (second < 10 ? "0" + second : "" + second);
            }
        });
        // The maximum is in seconds so that onTick can pass elapsed seconds straight in: 15
        // minutes gives 900.
        mTimeProgressBar.setMax(mTotleTime * 60);
        //endregion
    }

    @OnClick(R.id.returnBtn)
    public void myBack() {
        onBackPressed();
    }

    public void onModeSelected(View view) {
        if(!isClickable()) return;
        // Ignored while running or when the current mode is tapped again. For a new mode, every
        // layout is re-marked and exactly one mode command is sent.
        if(!mRunning && mModeIndex != mModeList.indexOf(view)) {
            for(ViewGroup fl : mModeList) {
                // Matched by view id. view is one of the list's entries, so indexOf returns its
                // position.
                boolean selected = view.getId() == fl.getId();
                setModeSelected(fl, selected, mModeTitleView);
                if(selected) {
                    mModeIndex = mModeList.indexOf(view);
                    BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(mBleDevice, mModeCmdList[mModeIndex].data));
                }
            }
        }
    }

    static void setModeSelected(ViewGroup fl, boolean selected, TextView modeTitleView) {
        // Selection is applied to each child rather than to the layout itself. The title is copied
        // from a TextView child, and the last one wins if there are several.
        for(int i = 0; i < fl.getChildCount(); i++) {
            View child = fl.getChildAt(i);
            child.setSelected(selected);
            if(selected && child instanceof TextView) {
                modeTitleView.setText(((TextView) child).getText());
            }
        }
    }


    // 设置工作时间的命令数据
    static int getWorkTimeData(int mintue) {
        // Turns minutes into the value sent to set the work time: 1 becomes 177, 15 becomes 191
        // and 30 becomes 206.
        return mintue + 177 - 1;
    }

    // on operation button clicked
    public void onButtonClicked(View view) {
        if(!isClickable()) return;
        switch (view.getId()) {
            case R.id.one_btn_intensity_decrease:
                // Acts only while running and not paused, lowering a level of 1..20 to 0..19. The
                // number of items sent mirrors the increase case: 2→1 sends 7, matching the 7 sent
                // for 1→2. The steps 3→2, 18→17 and 19→18 send 2, 20→19 sends 3, 1→0 sends one
                // item with extra argument 5, and every other step sends one item.
                if(mRunning && !mPaused && mIntensity >= 1) {
                    --mIntensity;
                    mIntensitySeekBar.setProgress(mIntensity);
                    mIntensityView.setText("Lv." + String.valueOf(mIntensity));

                    sendIntensityDecrease(mBleDevice, mIntensity);
                }
                break;
            case R.id.one_btn_intensity_increase:
                // Raises a level of 0..19 to 1..20. 0→1 sends one item, 1→2 sends seven, 2→3,
                // 17→18 and 18→19 send two each, 19→20 sends three, and every other step sends
                // one.
                if(mRunning && !mPaused && mIntensity <= 19) {
                    ++mIntensity;
                    mIntensitySeekBar.setProgress(mIntensity);
                    mIntensityView.setText("Lv." + String.valueOf(mIntensity));

                    sendIntensityIncrease(mBleDevice, mIntensity);
            }
                break;
            case R.id.one_btn_time_decrease:
                // Time changes only while stopped. The guard keeps the value within 0..30 and
                // updates the seekbar, the number, the progress maximum and the minutes label
                // together.
                if(!mRunning && mTotleTime >= 1) {
                    --mTotleTime;
                    mTimeSeekBar.setProgress(mTotleTime);
                    mTotleTimeView.setText(String.valueOf(mTotleTime));
                    mTimeProgressBar.setMax(mTotleTime * 60);
                    smsTimeLeft.setText(String.valueOf(mTotleTime) + "mins");
                }
                break;
            case R.id.one_btn_time_increase:
                if(!mRunning && mTotleTime <= 29) {
                    ++mTotleTime;
                    mTimeSeekBar.setProgress(mTotleTime);
                    mTotleTimeView.setText(String.valueOf(mTotleTime));
                    mTimeProgressBar.setMax(mTotleTime * 60);
                    smsTimeLeft.setText(String.valueOf(mTotleTime) + "mins");
                }
                break;
        }
    }

    /** Queues the decrease items for a step down to intensity; the counts are described in onButtonClicked. */
    static void sendIntensityDecrease(BleDevice device, int intensity) {
        if (intensity == 0) {
            BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, Cmd.INTENSITY_DECREASE.data, 5));
        } else if (intensity == 1) {
            for (int i = 0; i < 7; i++) {
                BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, Cmd.INTENSITY_DECREASE.data));
            }
        } else if (intensity == 2) {
            for (int i = 0; i < 2; i++) {
                BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, Cmd.INTENSITY_DECREASE.data));
            }
        } else if (intensity == 17) {
            for (int i = 0; i < 2; i++) {
                BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, Cmd.INTENSITY_DECREASE.data));
            }
        } else if (intensity == 18) {
            for (int i = 0; i < 2; i++) {
                BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, Cmd.INTENSITY_DECREASE.data));
            }
        } else if (intensity == 19) {
            for (int i = 0; i < 3; i++) {
                BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, Cmd.INTENSITY_DECREASE.data));
            }
        } else {
            BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, Cmd.INTENSITY_DECREASE.data));
        }
    }

    /** Queues the increase items for a step up to intensity; the counts are described in onButtonClicked. */
    static void sendIntensityIncrease(BleDevice device, int intensity) {
        if(intensity == 2){
            for(int i = 0; i < 7; i++){
                BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, Cmd.INTENSITY_INCREASE.data));
            }
        }else if(intensity == 3){
            for(int i = 0; i < 2; i++){
                BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, Cmd.INTENSITY_INCREASE.data));
            }
        }else if(intensity == 18){
            for(int i = 0; i < 2; i++){
                BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, Cmd.INTENSITY_INCREASE.data));
            }
        }else if(intensity == 19){
            for(int i = 0; i < 2; i++){
                BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, Cmd.INTENSITY_INCREASE.data));
            }
        }else if(intensity == 20){
            for(int i = 0; i < 3; i++){
                BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, Cmd.INTENSITY_INCREASE.data));
            }
        }else {
            BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, Cmd.INTENSITY_INCREASE.data));
        }
    }

    // on start button clicked
    public void startRun(View view) {
        if(!isClickable()) return;
        if(mRunning) {
            // nothing happpens
        } else {
            // A session of zero minutes is refused with a toast, and nothing is sent.
            if(mTotleTime == 0) {
                ToastUtil.showToast(getString(R.string.one_channel_time_warning));
                return;
            }
            mRunning = true;
            mPaused = false;

            mStartLayout.setVisibility(View.GONE);
            mStopLayout.setVisibility(View.VISIBLE);

            updateViewAlpha();
            // The product is computed in int: 30 minutes gives 1,800,000 ms, which fits easily.
            long millisInFuture = mTotleTime * 60 * 1000/*min*/;
            mTimer = new CountDownTimer(millisInFuture, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Example: with millisInFuture 900,000 and millisUntilFinished 754,000,
                    // progress becomes 146 seconds. The seekbar shows 12 whole minutes (integer
                    // division), and the label reads "12.6 mins".
                    mTimeProgressBar.setProgress((int) ((millisInFuture - millisUntilFinished) / 1000));
                    mTimeSeekBar.setProgress((int) (millisUntilFinished / (1000 * 60)));
                    DecimalFormat df = new DecimalFormat("#.0");
                    String formatTime = df.format(millisUntilFinished/(1000.0*60));
                    smsTimeLeft.setText(formatTime + " mins");
                }

                @Override
                public void onFinish() {
                    // stop() resets the state and queues the device commands before the finish
                    // dialog appears.
                    stop();
                    showFinishgDialog();
                }
            };
            mTimer.start();
            // RESUME goes first, and the work-time value follows 150 ms later, for example 191 for
            // 15 minutes.
            BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(mBleDevice, Cmd.RESUME.data));
            mHadler.postDelayed(() -> BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(mBleDevice, getWorkTimeData(mTotleTime))), 150);

            // Keeps the screen on for the whole run, with no timeout until stop or pause.
            enableKeepScreenOn(true);
        }
    }

    // on pause button clicked
    public void pauseOrResume(View view) {
        if(!isClickable()) return;
        // Relies on the mTimer that startRun created. The timer and the device receive a matching
        // pause or resume, and then the controls are dimmed again to match mPaused.
        if(mPaused) {
            mPaused = !mPaused;
            mTimer.resume();
            BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(mBleDevice, Cmd.RESUME.data));
        } else {
            mPaused = !mPaused;
            mTimer.pause();
            BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(mBleDevice, Cmd.PAUSE.data));
        }
        updateViewAlpha();
    }

    // on stop button clicked
    public void stopRun(View view) {
        if(!isClickable()) return;
        if(mRunning) {
            // Stopping needs confirmation; the dialog's confirm button calls stop().
            showStopWarningDialog();
        }
    }

    /**
     * Reached from the stop dialog's confirm button and from the timer's onFinish, and both happen
     * only after startRun has created mTimer.
     */
    private void stop() {
        mRunning = false;
        mPaused = false;
        mStopLayout.setVisibility(View.GONE);
        mStartLayout.setVisibility(View.VISIBLE);

        mTimer.cancel();
        mTimeProgressBar.setProgress(0);
        updateViewAlpha();

        sendStop(mHadler, mBleDevice, mModeCmdList[mModeIndex], mIntensity);
        // reset timer & intensity
        mTotleTime = 15;
        mTimeSeekBar.setProgress(mTotleTime);
        mTotleTimeView.setText(String.valueOf(mTotleTime));
        mTimeProgressBar.setMax(mTotleTime * 60);
        smsTimeLeft.setText(String.valueOf(mTotleTime) + "mins");
        resetIntensity();

        // Passing false does not release the screen at once; keepScreenOnForAWhile keeps it on for
        // two more minutes.
        enableKeepScreenOn(false);
    }

    /**
     * Queue order on the device: PAUSE, then the work time for 15 minutes, then the intensity's
     * decrease items, and finally the mode command 150 ms later. Shared with SMSWatchActivity.
     */
    static void sendStop(Handler handler, BleDevice device, Cmd mode, int intensity) {
        BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, Cmd.PAUSE.data));
        handler.postDelayed(() -> BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, mode.data)), 150);
        BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, getWorkTimeData(15)));
        // Sends one item for each level from the current one down to 0: plain items for levels 3
        // and up, argument 2 at level 2, 7 at level 1 and 5 at level 0. From level 3, for example,
        // four items go out. Even at level 0, one item with argument 5 is sent.
        while(intensity >= 0){
            if(intensity == 0){
                BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, Cmd.INTENSITY_DECREASE.data, 5));
            }else if(intensity == 1){
                BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, Cmd.INTENSITY_DECREASE.data, 7));
            }else if(intensity == 2){
                BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, Cmd.INTENSITY_DECREASE.data, 2));
            }else {
                BleUtils.getInstance().addWorkItem(new OneChannelWorkItem(device, Cmd.INTENSITY_DECREASE.data));
            }
            --intensity;

        }
    }

    private void resetIntensity() {
        // sendStop has queued the decrease items; the display goes back to level 0.
        mIntensity = 0;
        mIntensitySeekBar.setProgress(mIntensity);
        mIntensityView.setText("Lv." + String.valueOf(mIntensity));
    }

    private boolean isClickable() {
        long current = System.currentTimeMillis();
        // Rejected taps do not move the timestamp. For example, a tap accepted at 0 ms blocks a
        // tap at 150 ms, and a tap at 210 ms is accepted.
        if(current - mLastClickTimestamp < 200) {
            return false;
        }
        mLastClickTimestamp = current;
        return true;
    }

    private void updateViewAlpha() {
        updateViewAlpha(mRunning, mPaused, mIntensityDecreaseButton, mIntensityIncreaseButton, mIntensitySeekBar,
                mTimeDecreaseButton, mTimeIncreaseButton, mTimeSeekBar, mModeList);
    }

    static void updateViewAlpha(boolean running, boolean paused, View intensityDecreaseButton, View intensityIncreaseButton,
                                View intensitySeekBar, View timeDecreaseButton, View timeIncreaseButton, View timeSeekBar,
                                List<? extends View> modeList) {
        // Intensity controls look active only while running and not paused. Time controls and mode
        // layouts look active only while stopped. The click handlers enforce the same conditions
        // themselves.
        intensityDecreaseButton.setAlpha(running && !paused ? 1.0f : 0.4f);
        intensityIncreaseButton.setAlpha(running && !paused ? 1.0f : 0.4f);
        intensitySeekBar.setAlpha(running && !paused ? 1.0f : 0.4f);

        timeDecreaseButton.setAlpha(running ? 0.4f : 1.0f);
        timeIncreaseButton.setAlpha(running ? 0.4f : 1.0f);
        timeSeekBar.setAlpha(running ? 0.4f : 1.0f);
        // Only the time bar is actually disabled. The other controls are just dimmed and rely on
        // their handlers' guards.
        timeSeekBar.setEnabled(!running);

        for(View view : modeList) {
            view.setAlpha(running ? 0.4f : 1.0f);
        }
    }

    // 停止前提示对话框...
    private void showStopWarningDialog() {
        // Built on first use and reused afterwards. The listeners read the field, which is
        // assigned before the dialog can be shown. It is not cancelable, so only its buttons close
        // it, and the transparent background lets the custom layout's shape show.
        if(mStopWarningDialog == null) {
            View view = View.inflate(this, R.layout.one_channel_warning_dialog, null);
            view.findViewById(R.id.one_iv_channel_confirm).setOnClickListener((v) -> {
                mStopWarningDialog.dismiss();
                stop();
            });
            view.findViewById(R.id.one_iv_channel_cancel).setOnClickListener((v) -> {
                mStopWarningDialog.dismiss();
            });
            mStopWarningDialog = new AlertDialog
                    .Builder(this)
                    .setView(view)
                    .setCancelable(false)
                    .create();
            mStopWarningDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        mStopWarningDialog.show();
    }

    // 退出前提示对话框...
    private void showExitWarningDialog() {
        // Follows the same lazy, reusable, non-cancelable pattern as the stop dialog. Confirm
        // leaves the screen even though a session is running.
        if(mExitWarningDialog == null) {
            View view = View.inflate(this, R.layout.one_channel_exit_dialog, null);
            view.findViewById(R.id.one_iv_channel_confirm).setOnClickListener((v) -> {
                mExitWarningDialog.dismiss();
                // super是防止再次触发此处的“退出提示”
                super.onBackPressed();
            });
            view.findViewById(R.id.one_iv_channel_cancel).setOnClickListener((v) -> {
                mExitWarningDialog.dismiss();
            });
            mExitWarningDialog = new AlertDialog
                    .Builder(this)
                    .setView(view)
                    .setCancelable(false)
                    .create();
            mExitWarningDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        mExitWarningDialog.show();
    }

    // 运行完毕后提示
    private void showFinishgDialog() {
        // Has only a confirm button. The session state was already reset by stop() before the
        // dialog is shown.
        if(mFinishDialog == null) {
            View view = View.inflate(this, R.layout.one_channel_finish_dialog, null);
            view.findViewById(R.id.one_iv_channel_confirm).setOnClickListener((v) -> mFinishDialog.dismiss());
            mFinishDialog = new AlertDialog
                    .Builder(this)
                    .setView(view)
                    .setCancelable(false)
                    .create();
            mFinishDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        mFinishDialog.show();
    }

    @BindView(R.id.smsTimeLeft)
    TextView smsTimeLeft;
    // 初始化sp中的数据
    private void initSmsData(){
        // Every time initData runs, the stored mode is overwritten with 0 and the time with the
        // current mTotleTime, before readFromPreference reads them back.
        SharedPreferences sharedPreferences = getSharedPreferences("userdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("modeIndex", 0);
        editor.putInt("time", mTotleTime);
        editor.commit();
    }
    // 数据写入sp
    private void saveToPreference() {
        // commit() writes synchronously on the main thread, and this runs on every onPause.
        SharedPreferences sharedPreferences = getSharedPreferences("userdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("modeIndex", mModeIndex);
        editor.putInt("time", mTotleTime);
        editor.commit();
    }

    // 读取sp中数据
    private void readFromPreference() {
        SharedPreferences sharedPreferences = getSharedPreferences("userdata", Context.MODE_PRIVATE);
        mModeIndex = sharedPreferences.getInt("modeIndex", 0);
        // The default of 20 is used only if no "time" key has ever been written.
        mTotleTime = sharedPreferences.getInt("time", 20);
    }
//endregion

    //region battery & screen
    private void updateBatteryIcon(int battery) {
        // Only the top is clamped. The percent maps 3526..3986 onto 10..100 with integer division:
        // 3986 gives 100, 3756 gives 230*90/460+10 = 55, and values below 3526 give less than 10.
        battery = (battery > 3986 ? 3986 : battery);
        int percent = (battery - 3526) * (100 - 10) / 460 + 10;

        mBatteryTextView.setText("剩余电量" + percent + "%");
        updateBatteryIcon(mBatteryView, battery);
    }

    static void updateBatteryIcon(ImageView batteryView, int battery) {
        // Bands 110 apart above 3526 pick one of five icons. The two lowest bands also show a
        // toast, which repeats on every report; polling produces a report about every two minutes.
        if (battery > 3876) {
            batteryView.setImageResource(R.drawable.one_channel_battery_5);
        } else if (battery > 3766 && battery <= 3876) {
            batteryView.setImageResource(R.drawable.one_channel_battery_4);
        } else if (battery > 3656 && battery <= 3766) {
            batteryView.setImageResource(R.drawable.one_channel_battery_3);
        } else if (battery > 3526 && battery <= 3656) {
            batteryView.setImageResource(R.drawable.one_channel_battery_2);
            ToastUtil.showToast(batteryView.getContext().getString(R.string.one_channel_power_low));
        } else {
            batteryView.setImageResource(R.drawable.one_channel_battery_1);
            ToastUtil.showToast(batteryView.getContext().getString(R.string.one_channel_power_off));
        }

    }


    // 2分钟不锁屏
    private void keepScreenOnForAWhile() {
        // Returns while indefinite keep-on is active, so it never shortens it. Otherwise it
        // cancels any pending reset and starts a fresh two-minute window.
        if(mKeepScreenOn) return;
        mBackView.removeCallbacks(resetScreenOnRunnable);
        // keep
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mBackView.postDelayed(resetScreenOnRunnable, SCREEN_DELAY_MS);
    }

    // 重设屏幕选项
    private void resetScreenOn() {
        mKeepScreenOn = false;
        mBackView.removeCallbacks(resetScreenOnRunnable);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void enableKeepScreenOn(boolean yes) {
        // Ignored while the activity is paused, so the background never holds the screen on.
        // onResume reapplies the flag for a running session.
        if(mActivityPaused) return;
        mKeepScreenOn = yes;
        if(mKeepScreenOn) {
            mBackView.removeCallbacks(resetScreenOnRunnable);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // Turning off does not clear the flag at once; it gives the two-minute grace period.
            keepScreenOnForAWhile();
        }
    }

    //endregion

    //region Event
    // 21: 电池电量, 1236: 退出界面
    public void initEventObserver() {
        // Must stay paired with removeEventObserver, which onDestroy calls with the same two ids.
        EventNotifyHelper.getInstance().addObserver(this, 21);
        EventNotifyHelper.getInstance().addObserver(this, 1236);
    }

    public void removeEventObserver() {
        EventNotifyHelper.getInstance().removeObserver(this, 21);
        EventNotifyHelper.getInstance().removeObserver(this, 1236);
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        if(id == 21) {
            // 实时返回的电池值
            byte data[] = (byte[]) args[0];
            // The two bytes are read big-endian. The & 0xff stops sign extension: byte 0x8C would
            // otherwise be -116. For example, {0x0F, 0x8C} gives 15*256 + 140 = 3980.
            int battery = (data[0] & 0xff) << 8 | (data[1] & 0xff);
            Log.d(TAG, "didReceivedNotification : batteryLevel = " + battery);

            // The view update is moved to the UI thread with runOnUiThread before any view is
            // touched.
            runOnUiThread(() -> {
                updateBatteryIcon(battery);
            });
        } else if(id == 1236) {
            // finish() leads to onDestroy, which stops the periodic tasks and sends OUT.
            finish();
        }
    }


    //endregion

    //region agreement
    public void showAgreement() {
        Log.d(TAG, "showAgreement : mAgreed = " + mAgreed);
        // The isShown check stops a visible panel from fading in again. The 200 ms fade plays
        // while the visibility is switched at once.
        if(!mAgreementLayout.isShown()) {
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setDuration(200);
            mAgreementLayout.startAnimation(anim);
            mAgreementLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideAgreement() {
        Log.d(TAG, "hideAgreement : mAgreed = " + mAgreed);
        if(mAgreementLayout.isShown()) {
            AlphaAnimation anim = new AlphaAnimation(1, 0);
            anim.setDuration(200);
            mAgreementLayout.startAnimation(anim);
            mAgreementLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Stores "agreement" as true in "userdata" and makes the time bar draggable again.
     */
    public void agree(View v) {
        Log.d(TAG, "agree");
        mAgreed = true;
        mTimeSeekBar.setUserSeekable(true);
        hideAgreement();
        SharedPreferences sharedPreferences = getSharedPreferences("userdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("agreement", true);
        editor.commit();
    }
    /**
     * Only hides the panel. mAgreed and the stored flag stay unchanged, so a time bar that was
     * locked stays locked.
     */
    public void disagree(View v) {
        Log.d(TAG, "disagree");
        hideAgreement();

    }
    private void checkAgreementStateWhenResume() {
        SharedPreferences sharedPreferences = getSharedPreferences("userdata", Context.MODE_PRIVATE);
        // Defaults to false when nothing is stored. If not yet agreed, the time bar is locked and
        // the panel is shown.
        mAgreed = sharedPreferences.getBoolean("agreement", false);
        Log.d(TAG, "checkAgreementStateWhenResume : mAgreed = " + mAgreed);
        if(!mAgreed) {
            mTimeSeekBar.setUserSeekable(false);
            showAgreement();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private void showAgreementDialog() {
        // No dialog is shown while the agreement panel is visible. Confirm replaces the dialog
        // with that panel.
        if(mAgreementLayout.isShown()) {
            return;
        }
        if(mAgreementDialog == null) {
            View view = View.inflate(this, R.layout.one_channel_agreement_dialog, null);
            view.findViewById(R.id.one_iv_channel_confirm).setOnClickListener((v) -> {
                mAgreementDialog.dismiss();
                showAgreement();
            });
            mAgreementDialog = new AlertDialog
                    .Builder(this)
                    .setView(view)
                    .setCancelable(false)
                    .create();
            mAgreementDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        mAgreementDialog.show();
    }
    //endregion
}
