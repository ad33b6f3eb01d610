package com.zenraro.zishi.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide notification center: observers register for numbered notifications and receive them
 * with their arguments. postNotification delivers on the calling thread, postUiNotification on
 * the main thread. Observers may add or remove themselves while a notification is delivered.
 */
public class EventNotifyHelper {

    private static volatile EventNotifyHelper sInstance;

    private final SparseArray<List<NotificationCenterDelegate>> mObservers = new SparseArray<>();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    private EventNotifyHelper() {
    }

    public static EventNotifyHelper getInstance() {
        if (sInstance == null) {
            synchronized (EventNotifyHelper.class) {
                if (sInstance == null) {
                    sInstance = new EventNotifyHelper();
                }
            }
        }
        return sInstance;
    }

    /** Registers delegate for notification id; registering twice has no further effect. */
    public void addObserver(NotificationCenterDelegate delegate, int id) {
        synchronized (mObservers) {
            List<NotificationCenterDelegate> list = mObservers.get(id);
            if (list == null) {
                list = new ArrayList<>();
                mObservers.put(id, list);
            }
            if (!list.contains(delegate)) {
                list.add(delegate);
            }
        }
    }

    public void removeObserver(NotificationCenterDelegate delegate, int id) {
        synchronized (mObservers) {
            List<NotificationCenterDelegate> list = mObservers.get(id);
            if (list != null) {
                list.remove(delegate);
                if (list.isEmpty()) {
                    mObservers.remove(id);
                }
            }
        }
    }

    /** Delivers the notification to its observers now, on the calling thread. */
    public void postNotification(int id, Object... args) {
        List<NotificationCenterDelegate> targets;
        synchronized (mObservers) {
            List<NotificationCenterDelegate> list = mObservers.get(id);
            if (list == null) {
                return;
            }
            targets = new ArrayList<>(list);
        }
        for (NotificationCenterDelegate delegate : targets) {
            delegate.didReceivedNotification(id, args);
        }
    }

    /** Delivers the notification on the main thread: now when called there, else posted to it. */
    public void postUiNotification(final int id, final Object... args) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            postNotification(id, args);
        } else {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    postNotification(id, args);
                }
            });
        }
    }

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, Object... args);
    }
}
