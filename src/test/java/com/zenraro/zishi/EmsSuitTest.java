/*
 * Runs the one-channel EMS flow end to end against an EmsSuit, whose getCommands list the tests
 * read to check what the app wrote. Each test signs in, opens the launcher from the My page,
 * connects to the first listed device and checks both the commands sent and what the control
 * screen shows. Heartbeats are left out of most checks, so the lists count only commands the
 * user's actions cause. Screens opened here are kept in opened and torn down in reverse order
 * after each test.
 */
package com.zenraro.zishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenraro.zishi.devices.EmsSuit;
import com.zenraro.zishi.start.AppStart;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** The EMS suit: found and connected from the My page (OneChannelLauncher), then driven (OneChannelControlActivity). */
public class EmsSuitTest extends AppTest {
    /**
     * Expected command codes, read from Cmd, so the assertions compare the same int values the app
     * sends.
     */
    private static final int IN = Cmd.IN.data, OUT = Cmd.OUT.data, HEART_BEAT = Cmd.HEART_BEAT.data,
            BATTERY = Cmd.BATTERY.data, PAUSE = Cmd.PAUSE.data, RESUME = Cmd.RESUME.data, AUTO = Cmd.MODE_AUTO.data,
            BURNING = Cmd.MODE_BURNING.data, UP = Cmd.INTENSITY_INCREASE.data, DOWN = Cmd.INTENSITY_DECREASE.data;
    /**
     * Set by launcher(); commands() and received() need it, so every test goes through launcher()
     * first.
     */
    private EmsSuit suit;
    /** The screens opened here; closed after each test, so that none of them reacts in the next. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() {
        // Newest first, so a screen is destroyed before the screen that opened it.
        Collections.reverse(opened);
        for (ActivityController<?> screen : opened) {
            // Screens a test has already destroyed itself, as backAndLeave does, are skipped;
            // tearing them down twice would fail.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // Lets writes and callbacks still queued settle, so they do not leak into the next test.
        run(500);
    }

    /** Starts the screen the app asked for last of that type, as the system does. */
    private <T extends android.app.Activity> ActivityController<T> open(Class<T> type) {
        Intent intent;
        // Drops each started Intent of another type and stops at the first one still queued for
        // this type; the loop body is meant to be empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()))) {
        }
        assertNotNull(type.getSimpleName() + " not opened", intent);
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen;
    }

    /** Lets the app's clock run on while the queue thread writes to the suit. */
    private static void run(long ms) {
        // Each 50 ms step on the looper clock gets 5 ms of real sleep, so run(1500) is 30 steps
        // and about 150 ms of wall time for the app's background thread.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The screen takes taps 200 ms apart (by the wall clock). */
    private static void pause() {
        try {
            // 210 ms clears the 200 ms guard with a 10 ms margin.
            Thread.sleep(210);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the suit received, heartbeats left out, once at least n commands came. */
    private List<Integer> received(int n) {
        // At most 1000 rounds of run(50), each a single 50 ms step with its 5 ms of sleep.
        for (int i = 0; i < 1000 && commands().size() < n; i++) {
            run(50);
        }
        // The failure message lists what did arrive.
        assertTrue("suit got " + commands(), commands().size() >= n);
        return commands();
    }

    private List<Integer> commands() {
        return suit.getCommands().stream().filter(c -> c != HEART_BEAT).collect(Collectors.toList());
    }

    private static List<Integer> tail(List<Integer> list, int from) {
        // A view of the list from index from onward; e.g. tail(received(5), 4) is just the fifth
        // command.
        return list.subList(from, list.size());
    }

    /** A signed-in user with Bluetooth on taps the EMS entry of the My page; the suit and another device advertise. */
    private OneChannelLauncher launcher() {
        // Permissions and Bluetooth come first, so the launcher's scan can run once the screen
        // opens.
        bluetoothOn();
        suit = new EmsSuit("00:11:22:33:44:55", "EMS-1CH");
        suit.advertise(-50);
        // A second advertiser with another name; findAndConnect expects a single row, so the
        // launcher has to leave this one out.
        new EmsSuit("00:11:22:33:44:66", "Polar H10").advertise(-60);
        MainActivity main = signIn("13800001111");
        click(main, R.id.navigation_my);
        click(main, R.id.emsBtn);
        return open(OneChannelLauncher.class).get();
    }

    /** Taps the first listed device; answers the screen the app opens once the suit answered IN. */
    private ActivityController<OneChannelControlActivity> connect(OneChannelLauncher launcher) {
        ListView list = launcher.findViewById(R.id.devices_list);
        // Row 0 is the suit, the only device expected in the list.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(Collections.singletonList(IN), received(1));
        // Gives the launcher 100 ms after IN to ask for the control screen.
        run(100);
        ActivityController<OneChannelControlActivity> control = open(OneChannelControlActivity.class);
        // The control screen is told which suit to drive through the "todevice" extra.
        assertEquals("00:11:22:33:44:55", control.getIntent().getStringExtra("todevice"));
        return control;
    }

    private OneChannelControlActivity control() {
        OneChannelLauncher launcher = launcher();
        // As findAndConnect shows, 1500 ms is when the splash is gone and the device list is up.
        run(1500);
        OneChannelControlActivity control = connect(launcher).get();
        // Right after IN the control screen sends PAUSE, AUTO and BATTERY, in that order.
        assertEquals(Arrays.asList(IN, PAUSE, AUTO, BATTERY), received(4));
        // Accepts the agreement, which the control screen shows first, as findAndConnect checks.
        click(control, R.id.control_agree);
        return control;
    }

    /** Clicks as a user does, past the screen's 200 ms guard against double taps. */
    private static void tap(OneChannelControlActivity control, int id, int times) {
        for (int i = 0; i < times; i++) {
            pause();
            control.findViewById(id).performClick();
        }
    }

    private static void tapText(OneChannelControlActivity control, String label) {
        pause();
        ArrayList<View> found = new ArrayList<>();
        control.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Taps the first view showing that label.
        found.get(0).performClick();
    }

    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The confirm button belongs to the dialog's own layout, so it is looked up in the dialog.
        dialog.findViewById(R.id.one_iv_channel_confirm).performClick();
    }

    @Test
    public void findAndConnect() {
        OneChannelLauncher launcher = launcher();
        assertTrue(launcher.findViewById(R.id.splash_layout).isShown());
        run(1500);
        assertFalse(launcher.findViewById(R.id.splash_layout).isShown());
        click(launcher, R.id.one_channel_show_agreement);
        assertTrue(launcher.findViewById(R.id.agreement_layout).isShown());
        click(launcher, R.id.one_channel_hide_agreement);
        assertFalse(launcher.findViewById(R.id.agreement_layout).isShown());

        ListView list = launcher.findViewById(R.id.devices_list);
        // One row, although two devices advertise.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(AppStart.texts(list).contains("EMS-1CH"));
        ActivityController<OneChannelControlActivity> screen = connect(launcher);
        assertTrue(screen.get().findViewById(R.id.control_agreement_layout).isShown());
        assertEquals(Arrays.asList(IN, PAUSE, AUTO, BATTERY), received(4));
        click(screen.get(), R.id.control_agree);
        // The agreement stays hidden across a pause and resume once it has been accepted.
        screen.pause().resume();
        assertFalse(screen.get().findViewById(R.id.control_agreement_layout).isShown());
    }

    @Test
    public void modeAndTime() {
        OneChannelControlActivity control = control();
        assertFalse(control.findViewById(R.id.control_agreement_layout).isShown());
        tap(control, R.id.one_fl_mode_burning, 1);
        // The fifth command, the first after the four sent on connecting, is the mode change.
        assertEquals(Arrays.asList(BURNING), tail(received(5), 4));
        assertEquals("燃脂", text(control, R.id.one_tv_mode_tittle));

        tap(control, R.id.one_btn_time_increase, 16);
        assertEquals("30", text(control, R.id.one_tv_total_time));
        tap(control, R.id.one_btn_time_decrease, 31);
        // 31 decreases from 30 go past 0, and the shown time stays at 0.
        assertEquals("0", text(control, R.id.one_tv_total_time));
        tapText(control, "开始训练");
        assertEquals(control.getString(R.string.one_channel_time_warning), ShadowToast.getTextOfLatestToast());
        // Starting with no time only shows the toast: the count stays at the five commands sent
        // before.
        assertEquals(5, received(5).size());
        assertTrue(control.findViewById(R.id.one_fl_start_layout).isShown());
    }

    @Test
    public void session() {
        OneChannelControlActivity control = control();
        tap(control, R.id.one_btn_time_increase, 5);
        tapText(control, "开始训练");
        // Starting sends RESUME and then one more code, after the four sent on connecting.
        assertEquals(Arrays.asList(RESUME, 196), tail(received(6), 4));
        run(5_000);
        // The first word of the remaining-time text must be below 20 after 5 s; on failure the
        // message shows the whole text.
        assertTrue(text(control, R.id.smsTimeLeft), Double.parseDouble(text(control, R.id.smsTimeLeft).split(" ")[0]) < 20);
        tap(control, R.id.one_btn_intensity_increase, 1);
        // before counts the commands sent up to the first increase, so only the second tap is
        // measured.
        int before = received(7).size();
        tap(control, R.id.one_btn_intensity_increase, 1);
        // One tap from Lv.1 to Lv.2 sends seven UP commands.
        assertEquals(Collections.nCopies(7, UP), tail(received(before + 7), before));
        assertEquals("Lv.2", text(control, R.id.one_tv_intensity));
        tapText(control, "暂停/继续");
        tapText(control, "暂停/继续");
        assertEquals(Arrays.asList(PAUSE, RESUME), tail(received(before + 9), before + 7));
        tap(control, R.id.one_tv_stop, 1);
        // Tapping stop sends nothing until the dialog is confirmed.
        assertEquals(before + 9, commands().size());
        confirm();
        // PAUSE, 15 minutes, the decreases from level 2 (2 + 7 + 5), the mode
        List<Integer> stop = tail(received(before + 26), before + 9);
        // After confirming, 17 commands come: PAUSE, one more code, fourteen DOWN and the mode,
        // indices before + 9 to before + 26.
        assertEquals(Arrays.asList(PAUSE, 191), stop.subList(0, 2));
        assertEquals(Collections.nCopies(14, DOWN), stop.subList(2, 16));
        assertEquals(Integer.valueOf(AUTO), stop.get(16));
        assertEquals("Lv.0", text(control, R.id.one_tv_intensity));
        assertEquals("15", text(control, R.id.one_tv_total_time));
        assertEquals("15mins", text(control, R.id.smsTimeLeft));
    }

    @Test
    public void battery() {
        OneChannelControlActivity control = control();
        // Right after connecting, the suit's battery reading shows 98% with the fullest icon.
        assertEquals("剩余电量98%", text(control, R.id.one_iv_battery_txt));
        assertEquals(R.drawable.one_channel_battery_5, batteryIcon(control));
        suit.setBattery(3600);
        // Two minutes on the looper clock, enough in this test for the screen to read the battery
        // again.
        run(120_000);
        assertEquals("剩余电量24%", text(control, R.id.one_iv_battery_txt));
        assertEquals(R.drawable.one_channel_battery_2, batteryIcon(control));
        assertEquals(control.getString(R.string.one_channel_power_low), ShadowToast.getTextOfLatestToast());
    }

    private static int batteryIcon(OneChannelControlActivity control) {
        // getCreatedFromResId tells which drawable resource the icon was set from.
        return shadowOf(((ImageView) control.findViewById(R.id.one_iv_battery)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void backAndLeave() {
        OneChannelControlActivity control = control();
        // The controller of the control screen, the last one opened.
        ActivityController<?> screen = opened.get(opened.size() - 1);
        tapText(control, "开始训练");
        run(4000);
        // Heartbeats reach the suit once training runs; the unfiltered list is read here.
        assertTrue(suit.getCommands().contains(HEART_BEAT));
        click(control, R.id.returnBtn);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Cancelling the dialog keeps the screen open.
        dialog.findViewById(R.id.one_iv_channel_cancel).performClick();
        assertFalse(control.isFinishing());
        // Back asks through the same dialog, and confirming it finishes the screen.
        control.onBackPressed();
        confirm();
        assertTrue(control.isFinishing());
        // Destroying the screen runs its teardown, which sends the leaving commands.
        screen.pause().stop().destroy();
        // The start's RESUME, one more code, then OUT on leaving.
        assertEquals(Arrays.asList(RESUME, 191, OUT), tail(received(7), 4));
        int beats = suit.getCommands().size();
        run(10_000);
        // The unfiltered count must not grow during 10 s of looper time: leaving stops the
        // heartbeats too.
        assertEquals("no heartbeat after leaving", beats, suit.getCommands().size());
    }
}
