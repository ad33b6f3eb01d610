package com.zenraro.zishi;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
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
        // Fresco runs on Java code only: Java heap byte buffers instead of native memory chunks,
        // the Java transcoder, and no native library loading. With the default config a missing
        // native library (libimagepipeline) makes every image download stall without an error.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(this, config, null, false);
    }

    /** The application context; set once the application is created. */
    public static Context getCurrentContext() {
        return sContext;
    }
}
