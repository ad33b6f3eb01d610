/*
 * A single worker thread that runs WorkItems in the order they were added, so the commands for a
 * device go out one after the other and never overlap. start() once (BleUtils does it when it is
 * created), then add() from any thread.
 * Heartbeat items follow setHeartBeatMillis: a negative period (-1) stops them (pending ones are
 * dropped and new ones refused); a positive period keeps at most one heartbeat waiting and drops
 * one that waited longer than the period, because a newer heartbeat is due by then anyway.
 */
package com.zenraro.zishi.btcontrol;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class WorkQueue extends Thread {
    private static final String TAG = "WorkQueue";

    private final LinkedBlockingQueue<WorkItem> mItems = new LinkedBlockingQueue<>();
    /**
     * 0 until set: heartbeats pass without an age limit.
     */
    private volatile long mHeartBeatMillis = 0;

    /**
     * The items write through BleUtils, so the queue itself keeps nothing of the context.
     */
    public WorkQueue(Context context) {
        super("WorkQueue");
        setDaemon(true);
    }

    public void add(WorkItem item) {
        if (item == null) {
            return;
        }
        synchronized (mItems) {
            if (item.isHeartBeat()) {
                if (mHeartBeatMillis < 0) {
                    return;
                }
                // one waiting heartbeat is enough
                for (WorkItem waiting : mItems) {
                    if (waiting.isHeartBeat()) {
                        return;
                    }
                }
            }
            mItems.offer(item);
        }
    }

    /**
     * @param millis the heartbeat period; -1 stops heartbeats
     */
    public void setHeartBeatMillis(long millis) {
        mHeartBeatMillis = millis;
        if (millis < 0) {
            synchronized (mItems) {
                Iterator<WorkItem> it = mItems.iterator();
                while (it.hasNext()) {
                    if (it.next().isHeartBeat()) {
                        it.remove();
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        while (true) {
            WorkItem item;
            try {
                item = mItems.take();
            } catch (InterruptedException e) {
                return;
            }
            if (item.isHeartBeat()) {
                long period = mHeartBeatMillis;
                if (period < 0 || (period > 0 && item.getAge() > period)) {
                    continue;
                }
            }
            try {
                item.doWork();
            } catch (RuntimeException e) {
                // one failed item must not end the queue
                Log.e(TAG, "doWork failed", e);
            }
        }
    }
}
