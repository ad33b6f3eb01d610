package com.zenraro.zishi;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.vhall.uilibs.Param;

/**
 * The app's Application: keeps the application context for code that has no screen at hand
 * (BleUtils, ToastUtil, WXPayUtils), holds the live-streaming parameters and starts Fresco before
 * any SimpleDraweeView inflates.
 */
public class ZishiApplication extends Application {

    private static Context sContext;

    /** Live-streaming parameters shared by the screens that watch a course. */
    public static Param param;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        param = new Param();
        Fresco.initialize(this);
    }

    /** The application context; set once the application is created. */
    public static Context getCurrentContext() {
        return sContext;
    }
}
