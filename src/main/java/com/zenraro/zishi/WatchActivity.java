/*
 * Plays the course whose watchId an earlier screen stored in SPUtils. It tracks how long the
 * screen stays in the foreground, and on leaving it hands the results to the score card. onCreate
 * may stop at the permission check before anything is set up. Otherwise it registers the
 * heart-rate receiver and then starts the player, and onDestroy relies on that order. onResume and
 * onPause add up foreground time, and leave() turns that total into stored seconds. Subclasses
 * change only the layout and the calorie figure.
 */
package com.zenraro.zishi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.vhall.uilibs.WatchPlayer;
import com.zenraro.zishi.Common.SPUtils;
import com.zenraro.zishi.share.ShareForWebViewActivity;

/**
 * 观看课程: extra type 为 1 时看直播, 2 时看回放; 要看的 watchId 由打开者先存入 SPUtils
 * (同时存 courseId, 列表页还存 allowWatch). allowWatch 为 "false" 的课程(无权观看的会员课或专属课)不打开.
 * 打开期间显示 MainActivity 广播的心率. 离开时存下观看秒数 watchTime 和本次消耗 courseCalorie,
 * 并打开成绩卡 ShareForWebViewActivity.
 */
public class WatchActivity extends AppCompatActivity {

    /** MainActivity 发出的心率广播: data 为心率文字, connected 为 "1"(已连接) 或 "0" */
    public static final String ACTION_HR_VALUE = "com.zenraro.zishi.sendbroadcast.hrValue";

    /**
     * Filled in onCreate from SPUtils and the intent extra; protected so subclasses can read them.
     */
    protected String watchId;
    protected int type;

    /**
     * Stays null only when onCreate finished at the allowWatch check, which onDestroy uses to know
     * nothing was set up.
     */
    private WatchPlayer mPlayer;
    private TextView mWatchStateTxt;
    private TextView mHrValueTxt;

    /** 之前各次在前台观看的毫秒数 */
    private long mWatchedMillis;
    /** 本次回到前台的时刻, 不在前台时为 0 */
    private long mResumedAt;
    /**
     * Makes leave() run once, so a second back press neither saves again nor opens a second score
     * card.
     */
    private boolean mLeft;

    private BroadcastReceiver mHrReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("data");
            boolean connected = "1".equals(intent.getStringExtra("connected"));
            // Registered without a handler, so this runs on the main thread and may touch views;
            // for example connected "1" with data "92" shows "92", while connected "0" or empty
            // data shows "-".
            mHrValueTxt.setText(connected && data != null && !data.isEmpty() ? data : "-");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        // allowWatch 只对这一次打开有效: 读过即删, 以免影响之后从网页打开的课程
        String allowWatch = SPUtils.getAsString(this, "allowWatch");
        SPUtils.remove(this, "allowWatch");
        // Only the exact string "false" blocks; a missing value (null) lets the course play.
        if ("false".equals(allowWatch)) {
            Toast.makeText(this, "您暂无观看该课程的权限", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        watchId = SPUtils.getAsString(this, "watchId");
        // A missing extra falls back to live.
        type = getIntent().getIntExtra("type", WatchPlayer.TYPE_LIVE);

        mWatchStateTxt = (TextView) findViewById(R.id.watchStateTxt);
        mHrValueTxt = (TextView) findViewById(R.id.hrValueTxt);
        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        IntentFilter filter = new IntentFilter(ACTION_HR_VALUE);
        // From API 33 the NOT_EXPORTED flag limits the receiver to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mHrReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mHrReceiver, filter);
        }

        mPlayer = new WatchPlayer(new WatchPlayer.Listener() {
            @Override
            public void onStateChanged(int state, String id, int playType) {
                String what = (playType == WatchPlayer.TYPE_LIVE ? "直播 " : "回放 ") + id;
                mWatchStateTxt.setText(state == WatchPlayer.STATE_PLAYING ? "正在播放：" + what : "已停止：" + what);
            }
        });
        mPlayer.play(watchId, type);
    }

    /** 页面布局, 子类换成带更多控件的布局(须含 backBtn, watchStateTxt, hrValueTxt) */
    protected int getLayoutId() {
        return R.layout.activity_watch;
    }

    /** 本次课程消耗的卡路里; 只看视频时没有测量, 为 0(成绩卡不显示消耗) */
    protected float getCourseCalorie() {
        return 0f;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so the span
        // measured stays right.
        mResumedAt = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onPause() {
        addWatchedTime();
        super.onPause();
    }

    private void addWatchedTime() {
        // Clearing mResumedAt keeps one foreground span from being added twice when leave() and
        // then onPause both call this; e.g. resumed at 10,000 ms and paused at 70,500 ms adds
        // 60,500 ms.
        if (mResumedAt > 0) {
            mWatchedMillis += SystemClock.elapsedRealtime() - mResumedAt;
            mResumedAt = 0;
        }
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    /**
     * 离开观看: 停止播放, 存下观看秒数和消耗, 打开成绩卡并关闭本页.
     */
    protected void leave() {
        if (mLeft) return;
        mLeft = true;
        // Stops the player only while it is playing.
        if (mPlayer.getState() == WatchPlayer.STATE_PLAYING) {
            mPlayer.stop();
        }
        addWatchedTime();
        // Integer division drops the part-second, so 60,500 ms is stored as 60.
        SPUtils.put(this, "watchTime", mWatchedMillis / 1000);
        SPUtils.put(this, "courseCalorie", getCourseCalorie());
        startActivity(new Intent(this, ShareForWebViewActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // 未通过 allowWatch 检查时播放器和广播接收都没有建立
        if (mPlayer != null) {
            // Receiver registration happens just before the player is built, so a non-null player
            // means there is a receiver to unregister.
            unregisterReceiver(mHrReceiver);
            if (mPlayer.getState() == WatchPlayer.STATE_PLAYING) {
                mPlayer.stop();
            }
        }
        super.onDestroy();
    }
}
