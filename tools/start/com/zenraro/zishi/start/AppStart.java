/*
 * The start command (see README): runs the app under Robolectric with the web server stand-in, from
 * LunchActivity as the launcher starts it, follows every activity it opens while the main looper runs,
 * then prints the activity on top with the texts on its screen and saves that screen as
 * target/screen.png.
 */
package com.zenraro.zishi.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenraro.zishi.LunchActivity;
import com.zenraro.zishi.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static AppServer server;

    /** Starts the server stand-in once for this JVM and points the app at it. */
    public static AppServer server() throws Exception {
        if (server == null) {
            server = AppServer.start(0);
            server.useAsProxy();
        }
        return server;
    }

    /**
     * Starts what was asked to start, one activity after the other, letting the main looper run
     * the given seconds after each; answers the activity on top at the end.
     */
    public static Activity follow(Activity from, int seconds) {
        Application app = RuntimeEnvironment.getApplication();
        Activity top = from;
        Intent next;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                System.out.println("Not in the app: " + next);
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                top = Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        }
        return top;
    }

    /** The texts on a screen, in the order of its views. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void start() throws Exception {
        server();
        Activity top = follow(Robolectric.buildActivity(LunchActivity.class).setup().get(), 8);
        View screen = top.getWindow().getDecorView();
        System.out.println("On top: " + top.getClass().getName());
        for (String text : texts(screen)) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }
}
