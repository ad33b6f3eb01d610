/*
 * Follows the app's first start under Robolectric, screen by screen, each one built from the
 * Intent the previous one asked to start. The launch screen starts StartActivity straight away;
 * after the looper clock is moved on, StartActivity starts MainActivity and finishes itself, and
 * MainActivity in turn asks for LoginActivity. Each step checks which class the next Intent names.
 */
package com.zenraro.zishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startGoesToLogin() {
        Activity lunch = Robolectric.buildActivity(LunchActivity.class).setup().get();
        Intent next = shadowOf(lunch).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, next).setup();
        // Seven seconds on the main looper's clock, enough in this test for the splash's delayed
        // start of the main screen to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        Intent main = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // the splash is done once the main screen is on its way: back from there does not come to it
        assertTrue(start.get().isFinishing());
        Activity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent login = shadowOf(mainActivity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Only checks that the login screen can be created and set up from the Intent it was
        // started with.
        Robolectric.buildActivity(LoginActivity.class, login).setup();
    }
}
