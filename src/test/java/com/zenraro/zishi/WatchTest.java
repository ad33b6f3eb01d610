/*
 * Plays courses through the app's watch screens under Robolectric, moving the main looper's clock
 * by hand so that timers, frames and scans advance in test time. Tests open the Live tab with
 * live(), which sets a course's start on the test server only while signing in. They then find
 * rows and buttons by their shown text and tap them past the screens' double-tap guard. The EMS
 * test pairs a simulated suit, follows the app's screens with await and checks the suit's command
 * stream in consecutive stretches with received. After each test every Bluetooth device is
 * disconnected, so no suit carries over.
 */
package com.zenraro.zishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.zenraro.zishi.Adapter.HotwordAdapter;
import com.zenraro.zishi.Adapter.PageAdapter;
import com.zenraro.zishi.Adapter.RoomRankAdapter;
import com.zenraro.zishi.devices.EmsSuit;
import com.zenraro.zishi.jsinterface.JsInterface;
import com.zenraro.zishi.share.ShareForWebViewActivity;
import com.zenraro.zishi.start.AppStart;
import com.zenraro.zishi.utils.BleUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Watching a course from the Live tab or a course page, with the belt's heart rate and the EMS suit, up to the result card. */
public class WatchTest extends AppTest {

    /** The shown view with that text on the screen, or null. */
    private static View shown(View view, String text) {
        // A view that is not shown is skipped with its whole subtree. Only exact whole-text
        // matches count, and the first one in depth-first order wins.
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static View shown(Activity screen, String text) {
        return shown(screen.getWindow().getDecorView(), text);
    }

    private static List<String> texts(Activity screen) {
        return AppStart.texts(screen.getWindow().getDecorView());
    }

    private static void idle(Duration duration) {
        // Runs the main looper's tasks that fall due within that span, moving its clock on by the
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Waits while the app's clock runs on. */
    private static void waitFor(BooleanSupplier condition) {
        // Each poll moves the main looper on by 50 ms before checking, so conditions that wait on
        // the app's handlers or timers can come true.
        waitUntil(() -> {
            idle(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Waits until the app starts that screen (passing over others), and starts it. */
    private static <T extends Activity> T await(Class<T> type) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            // Started activities are taken from the queue one by one, and those of other classes
            // are dropped. The loop stops at the first match, so later starts stay queued.
            while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        // The screen is built with the very intent the app started, so it gets that intent's
        // extras.
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    /** Taps a view the way a user does, past the screens' 200 ms guard against double taps. */
    private static void tap(View view) throws InterruptedException {
        // Sleeps in real time so that consecutive taps are more than 200 ms apart; idling
        // afterwards runs what the click posted.
        Thread.sleep(250);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the Live list that shows that course name. */
    private static View row(Activity screen, String courseName) {
        View row = shown(screen, courseName);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    /** Signs in and opens the Live tab, with the course begun that many minutes ago and listed today. */
    private MainActivity live(String phone, int courseId, int minutesAgo, String shows) {
        // The start stays set only while signing in and waiting for the list. Finally clears it
        // even if sign-in fails, so other tests get the server's usual schedule.
        server.setCourseStart(courseId, minutesAgo);
        try {
            MainActivity main = signIn(phone);
            click(main, R.id.navigation_zhibo);
            waitUntil(() -> shown(main, shows) != null);
            return main;
        } finally {
            server.setCourseStart(courseId, null);
        }
    }

    /** No suit left connected for the next test. */
    @After
    public void disconnect() {
        // BleUtils is used as a single shared instance, so its connections would otherwise outlive
        // the test.
        BleUtils.getInstance().disconnectAllDevices();
    }

    @Test
    public void liveCourseShowsBeltHeartRateAndResultCard() throws Exception {
        MainActivity main = live("13800001111", 101, 1, "正在直播 GO");
        tap(shown(main, "正在直播 GO"));
        WatchActivity watch = next(WatchActivity.class);
        assertTrue(texts(watch).contains("正在播放：直播 700101"));

        BluetoothDevice belt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        // The belt's reading is delivered through the main activity's callback, and the watch
        // screen shows it once the looper has run.
        main.onHeartRateMeasurementReceived(belt, 90, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("90", ((TextView) watch.findViewById(R.id.hrValueTxt)).getText().toString());

        // 125 seconds of watching appear as 2 minutes on the card.
        idle(Duration.ofSeconds(125));
        click(watch, R.id.backBtn);
        assertTrue(watch.isFinishing());
        ShareForWebViewActivity card = next(ShareForWebViewActivity.class);
        assertTrue(texts(card).contains("运动： 2min"));
        // nothing measured the calories: the card leaves them out
        assertFalse(card.findViewById(R.id.line3Txt2).isShown());
    }

    @Test
    public void finishedCourseOpensPlayback() throws Exception {
        MainActivity main = live("13800001111", 101, 40, "夜跑燃脂");
        // Begun 40 minutes ago, the course's row offers the playback button, and the screen plays
        // the recording.
        tap(shown(row(main, "夜跑燃脂"), "回放"));
        WatchActivity watch = next(WatchActivity.class);
        assertTrue(texts(watch).contains("正在播放：回放 700101"));
    }

    @Test
    public void vipCourseStaysClosedForUserWhoIsNotVip() throws Exception {
        MainActivity main = live("13800001111", 103, 1, "| 会员课 |");
        // 13800001111 is not VIP, so the watch screen finishes at once with the no-permission
        // toast.
        tap(shown(row(main, "HIIT进阶"), "正在直播 GO"));
        WatchActivity watch = next(WatchActivity.class);
        assertTrue(watch.isFinishing());
        assertEquals("您暂无观看该课程的权限", ShadowToast.getTextOfLatestToast());
    }

    /** The suit's commands without heartbeats and battery requests. */
    private static List<Integer> sent(EmsSuit suit) {
        // Heartbeats and battery requests come at their own pace, so removing them leaves a
        // sequence the test can compare by position.
        return suit.getCommands().stream().filter(c -> c != Cmd.HEART_BEAT.data && c != Cmd.BATTERY.data).collect(Collectors.toList());
    }

    /** Waits until the suit's commands (heartbeats and battery aside) from that index on begin with those; answers the index after them. */
    private static int received(EmsSuit suit, int from, Integer... next) {
        // The wanted stretch must start exactly at index from. For example, from 0 with three
        // commands checks indexes 0 to 2 and answers 3, the start for the next call.
        List<Integer> want = Arrays.asList(next);
        waitUntil(() -> {
            List<Integer> all = sent(suit);
            return all.size() >= from + want.size() && all.subList(from, from + want.size()).equals(want);
        });
        return from + want.size();
    }

    @Test
    public void coursePageWithSuitDrivesSuitAndCardShowsModeCalories() throws Exception {
        bluetoothOn();
        EmsSuit suit = new EmsSuit("00:11:22:33:44:55", "EMS-1CH");
        MainActivity main = live("13800001111", 101, -60, "夜跑燃脂");
        tap(row(main, "夜跑燃脂"));
        WebViewNoTitleActivity page = next(WebViewNoTitleActivity.class);
        // The bridge registered as AndroidWebView is called directly, and openlive opens the
        // one-channel launcher.
        JsInterface bridge = (JsInterface) shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("AndroidWebView");
        bridge.openlive("101:700101:1");
        OneChannelLauncher launcher = next(OneChannelLauncher.class);
        suit.advertise(-50);
        // 1.5 s of looper time lets the scan put the advertising suit in the list, whose first row
        // is then clicked.
        idle(Duration.ofMillis(1500));
        ListView list = launcher.findViewById(R.id.devices_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        SMSWatchActivity watch = await(SMSWatchActivity.class);
        assertTrue(texts(watch).contains("正在播放：直播 700101"));
        // each screen frame moves the app's clock on by 1 ms only, so that the run takes the minutes below
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        idle(Duration.ofSeconds(1));
        // On connecting, the suit gets IN, PAUSE and MODE_AUTO, in that order, before anything
        // else.
        int at = received(suit, 0, Cmd.IN.data, Cmd.PAUSE.data, Cmd.MODE_AUTO.data);

        tap(watch.findViewById(R.id.one_fl_mode_burning));
        at = received(suit, at, Cmd.MODE_BURNING.data);
        // runs 3 minutes, paused 3 minutes, runs 3 minutes
        tap(shown(watch, "开始训练"));
        // 180.5 s of looper time: three minutes of running plus a margin for the tap.
        idle(Duration.ofMillis(180500));
        tap(watch.findViewById(R.id.one_tv_pause_resume));
        // Pausing yields RESUME, the numeric command 177 + 15 - 1, and PAUSE, after which the
        // button shows the resume label.
        at = received(suit, at, Cmd.RESUME.data, 177 + 15 - 1, Cmd.PAUSE.data);
        assertTrue(texts(watch).contains("继续"));
        idle(Duration.ofMinutes(3));
        tap(watch.findViewById(R.id.one_tv_pause_resume));
        idle(Duration.ofMillis(180500));
        tap(watch.findViewById(R.id.one_tv_stop));
        // Stopping needs the confirmation inside the dialog. The suit then gets RESUME, PAUSE, the
        // same numeric command and INTENSITY_DECREASE.
        tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.one_iv_channel_confirm));
        received(suit, at, Cmd.RESUME.data, Cmd.PAUSE.data, 177 + 15 - 1, Cmd.INTENSITY_DECREASE.data);

        ShareForWebViewActivity card = await(ShareForWebViewActivity.class);
        // burning is mode 2: 520 calories an hour, run 6 minutes (paused ones do not count)
        String calories = texts(card).stream().filter(t -> t.startsWith("消耗： ")).findFirst().get();
        // 520 calories an hour over 6 running minutes is 520 × 6 / 60 = 52, allowed half a calorie
        // either way. The minutes line counts all 9 minutes, the pause included.
        assertEquals(52.0, Double.parseDouble(calories.replace("消耗： ", "").replace("cal", "")), 0.5);
        assertTrue(texts(card).contains("运动： 9min"));
    }

    @Test
    public void unusedAdaptersShowBothOfTwoItems() {
        // A bare activity hosts the three adapters, so they are bound without any app screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(host);
        host.setContentView(root);
        RecyclerView words = new RecyclerView(host);
        words.setLayoutManager(new LinearLayoutManager(host));
        words.setAdapter(new HotwordAdapter(Arrays.asList("燃脂", "塑形"), host));
        RecyclerView rank = new RecyclerView(host);
        rank.setLayoutManager(new LinearLayoutManager(host));
        rank.setAdapter(new RoomRankAdapter(JSON.parseArray("[{nickName:'小明',userHeadPic:'',rownum:1,userLevel:3,weekWatchMinutes:45},"
                + "{nickName:'健身达人小红',userHeadPic:'',rownum:9001,userLevel:1,weekWatchMinutes:5}]"), host));
        ViewPager pager = new ViewPager(host);
        TextView one = new TextView(host);
        one.setText("第一页");
        TextView two = new TextView(host);
        two.setText("第二页");
        pager.setAdapter(new PageAdapter(Arrays.asList(one, two), Arrays.asList("一", "二")));
        root.addView(words, new FrameLayout.LayoutParams(-1, 300));
        root.addView(rank, new FrameLayout.LayoutParams(-1, 400));
        root.addView(pager, new FrameLayout.LayoutParams(-1, 100));
        // Idling lets layout run, so the RecyclerViews create their rows before the texts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("燃脂", "塑形"), AppStart.texts(words));
        // Each rank row gives the rank, the name, the level after a v, the minutes and their unit.
        // Rank 9001 shows as a dash, and the six-character name is cut to five characters plus an
        // ellipsis.
        assertEquals(Arrays.asList("1", "小明", "v3", "45", "分钟", "-", "健身达人小...", "v1", "5", "分钟"), AppStart.texts(rank));
        // With ViewPager's default offscreen limit of one, both pages are attached as children.
        assertEquals(2, pager.getChildCount());
    }
}
