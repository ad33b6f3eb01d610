/*
 * Stand-in for the JPush push library's JCommonService, written from the app's calls only:
 * the service the app's PushService extends. No push connection exists, so it offers no
 * binding and stops as soon as it is started.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // nothing to bind to: this stand-in pushes nothing
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("JCommonService", "started without a push connection; stopping");
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
