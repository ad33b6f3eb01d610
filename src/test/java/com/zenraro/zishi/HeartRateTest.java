/*
 * Drives MainActivity against a simulated heart-rate belt under Robolectric. It checks that a link
 * made through the connect button turns the belt's measurements into the home tab's reading, the
 * My tab's link state and a broadcast to the app's own package. Every test begins in belt with
 * Bluetooth on and the belt advertising. Most then call connect to sign in, answer the Bluetooth
 * permission request and pick the belt, and feed raw measurement bytes through measure. After each
 * test, endProcess closes the HRManager singleton and clears its static field, so no link or
 * manager carries into the next test.
 */
package com.zenraro.zishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zenraro.zishi.devices.EmsSuit;
import com.zenraro.zishi.devices.HeartRateBelt;
import com.zenraro.zishi.start.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The heart-rate belt: MainActivity as the heart-rate profile, from the app's start with a user signed in. */
public class HeartRateTest extends AppTest {
    /**
     * lastBroadcast looks for this action; its "data" extra holds the reading as text and its
     * "connected" extra holds "1" or "0".
     */
    private static final String HR_ACTION = "com.zenraro.zishi.sendbroadcast.hrValue";
    private HeartRateBelt belt;
    private MainActivity main;

    @Before
    public void belt() {
        // Runs before every test, so each test starts with Bluetooth on and the belt advertising
        // but not linked.
        EmsSuit.bluetoothOn(RuntimeEnvironment.getApplication());
        belt = new HeartRateBelt("00:11:22:33:44:66", "HR-Belt");
        belt.advertise(-50);
    }

    @After
    public void endProcess() throws Exception {
        // the next test is a new start of the app: no link and no manager left over
        HRManager.getInstance(RuntimeEnvironment.getApplication()).close();
        // Closing the link is not enough on its own, because the closed instance would still sit
        // in the static field; clearing the field by reflection keeps it from reaching the next
        // test.
        Field instance = HRManager.class.getDeclaredField("managerInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Signs in, presses the connect button, allows the Bluetooth permissions it asks for, picks the
     * belt from the list and waits until it is ready to send.
     */
    private void connect() {
        main = signIn("13800001111");
        click(main, R.id.action_connect);
        // By now the connect press must have asked for permissions; the test takes that last
        // request and requires BLUETOOTH_SCAN among them.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted in the shadow application and also reported through
        // onRequestPermissionsResult, so a later permission check agrees with the answer the
        // activity was given.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        // Running the posted work lets the scan show its device list, which the next lines read.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter found = list.getListView().getAdapter();
        // Exactly one entry is listed, because the belt is the only device advertising; its label
        // begins with the name given in belt.
        assertEquals(1, found.getCount());
        assertTrue(found.getItem(0).toString().startsWith("HR-Belt"));
        shadowOf(list).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The belt sends a measurement as soon as the app listens; the main looper then delivers it. */
    private void measure(int... bytes) {
        // Callers write bytes as ints so that values above 127 stay readable; the cast keeps the
        // low 8 bits, so 180 is sent as (byte) -76.
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        // belt.measure is retried through waitUntil until it reports that the value went out, and
        // the looper then runs the app's handling.
        waitUntil(() -> belt.measure(value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String home() {
        return ((TextView) main.findViewById(R.id.XinlvTxt)).getText().toString();
    }

    private String my() {
        // Reading the link state switches to the My tab first, so later reads of home views happen
        // after that switch.
        click(main, R.id.navigation_my);
        return ((TextView) main.findViewById(R.id.lanyaStateTxt)).getText().toString();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The scan runs from the end, so the newest broadcast with HR_ACTION is returned and
        // broadcasts with other actions are passed over.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (HR_ACTION.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no " + HR_ACTION);
    }

    @Test
    public void connectButtonFindsTheBeltOnlyAndShowsHeartRate() {
        connect();
        // Flags 0x00 mean an 8-bit heart rate with no optional fields, so 72 is the whole reading.
        measure(0x00, 72);
        assertEquals("72", home());
        assertEquals("72", lastBroadcast().getStringExtra("data"));
        assertEquals("1", lastBroadcast().getStringExtra("connected"));
        assertEquals(main.getPackageName(), lastBroadcast().getPackage());
        assertEquals("已连接", my());
    }

    /** Recreated (as on rotation) on the My tab: the restored tabs show the readings, and only the My tab is shown. */
    @Test
    public void recreatedScreenKeepsItsTabs() {
        connect();
        // A second MainActivity is built from the signed-in screen's intent; recreate then
        // rebuilds it from its saved state after the My tab was chosen.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        main = screen.get();
        my();
        main = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Measuring after the recreate shows that the new activity still receives readings.
        measure(0x00, 72);
        assertEquals("72", home());
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> !f.isHidden()).count());
        assertEquals("已连接", my());
    }

    /** Energy expended moves the RR intervals along; 16-bit values are read; a value shorter than its flags say is dropped. */
    @Test
    public void measurementFieldsFollowTheFlags() {
        connect();
        List<Object[]> received = new ArrayList<>();
        HRManagerCallbacks screen = main;
        // The proxy records the arguments of each onHeartRateMeasurementReceived call and passes
        // every call on to the screen, so the home text still updates.
        HRManager.getInstance(main).setManagerCallbacks((HRManagerCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{HRManagerCallbacks.class}, (p, method, args) -> {
                    if (method.getName().equals("onHeartRateMeasurementReceived")) {
                        received.add(args);
                    }
                    return method.invoke(screen, args);
                }));
        // Flags 0x18 mark energy expended and RR intervals with an 8-bit rate, giving rate 90.
        // Energy is read little-endian from 0x02 0x01, which is 0x0102 = 258. The two RR values
        // follow, 0x0400 = 1024 and 0x0320 = 800.
        measure(0x18, 90, 0x02, 0x01, 0x00, 0x04, 0x20, 0x03);
        assertEquals(Arrays.asList(90, true, 258, Arrays.asList(1024, 800)),
                Arrays.asList(received.get(0)).subList(1, 5));
        // Flags 0x11 mark a 16-bit rate with RR intervals and no energy. The rate 180, 0 reads as
        // 180, the energy is null, and the RR pairs give 0x0320 = 800 and 0x0340 = 832.
        measure(0x11, 180, 0, 0x20, 0x03, 0x40, 0x03);
        assertEquals(Arrays.asList(180, false, null, Arrays.asList(800, 832)), Arrays.asList(received.get(1)).subList(1, 5));
        // Flags 0x01 ask for a 16-bit rate, but only one byte follows; no callback is made, and
        // the home text keeps the earlier 180.
        measure(0x01, 0x50);
        assertEquals(2, received.size());
        assertEquals("180", home());
    }

    @Test
    public void disconnectShowsNotConnected() {
        connect();
        measure(0x00, 72);
        // The same button pressed while linked ends the link.
        click(main, R.id.action_connect);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(belt.isConnected());
        assertEquals("-", home());
        // Once the link ends, the broadcast carries an empty reading with "connected" set to "0".
        assertEquals("", lastBroadcast().getStringExtra("data"));
        assertEquals("0", lastBroadcast().getStringExtra("connected"));
        assertEquals(main.getPackageName(), lastBroadcast().getPackage());
        assertEquals("未连接", my());
    }

    @Test
    public void nextStartReconnectsToTheSavedBelt() {
        connect();
        measure(0x00, 72);
        // The belt is switched off first, so the link drops before the app starts again from
        // LunchActivity.
        belt.turnOff();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main = (MainActivity) AppStart.follow(Robolectric.buildActivity(LunchActivity.class).setup().get(), 7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The belt is linked again without any device list being shown, which relies on the belt
        // remembered from the first connect.
        assertTrue(belt.isConnected());
        measure(0x00, 66);
        assertEquals("66", home());
    }
}
