package com.zenraro.zishi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.zenraro.zishi.devices.EmsSuit;
import com.zenraro.zishi.server.AppServer;
import com.zenraro.zishi.start.AppStart;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests share: the server stand-in, the app's start, sign-in through its screens, waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppStart.server();
    }

    /** Runs the main looper until the condition holds, while the app's threads talk to the server. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }

    /** The next activity the app asked to start, started. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull(type.getSimpleName() + " not started", intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** WeChat's answer, sent to the app's entry screen the way WeChat sends it; answers that screen, started. */
    public static <T extends Activity> T weChatAnswers(BaseResp resp, Class<T> entry) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        return next(entry);
    }

    /** Bluetooth on, with the location and Bluetooth permissions that the suit screens ask for granted. */
    public static void bluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        EmsSuit.bluetoothOn(RuntimeEnvironment.getApplication());
    }

    /** Picasso hands its images over after a delay on the app's clock: waits while the clock runs. */
    public static void imageShown(ImageView image) {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return image.getDrawable() != null;
        });
    }

    /** What the app asked to start since the last call. */
    public static Intent started() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Forgets what was asked to start so far (the main screen asks for permissions). */
    public static void drain() {
        while (started() != null) {
            // dropped
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Drags a view by dx, dy in a tenth of a second, as a finger does. */
    public static void drag(View view, float dx, float dy) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the app's start to the login screen's check-code step for that number, with the code sent. */
    public LoginActivity toCheckCode(String phone) {
        LoginActivity login = (LoginActivity) AppStart.follow(Robolectric.buildActivity(LunchActivity.class).setup().get(), 7);
        click(login, R.id.mCheckBox);
        click(login, R.id.telLoginBtn);
        ((EditText) login.findViewById(R.id.phoneNumber)).setText(phone);
        click(login, R.id.nextBtn);
        waitUntil(() -> server.lastSmsCode(phone) != null);
        return login;
    }

    /** Types a code digit by digit, as a user does. */
    public static void typeCode(Activity login, String code) {
        for (char c : code.toCharArray()) {
            ((EditText) login.findViewById(R.id.et_code)).append(String.valueOf(c));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs a user with an avatar in from the app's start; answers the main screen. */
    public MainActivity signIn(String phone) {
        LoginActivity login = toCheckCode(phone);
        typeCode(login, server.lastSmsCode(phone));
        waitUntil(login::isFinishing);
        return next(MainActivity.class);
    }
}
