/*
 * One unit of work for WorkQueue. doWork runs on the queue's thread, one item at a time in the
 * order they were added, and may block (BleUtils' writes wait up to a second for their answer).
 * An item marked as heartbeat is only a keep-alive: the queue drops it while heartbeats are
 * stopped, when one is already waiting, or when it waited longer than the heartbeat period.
 */
package com.zenraro.zishi.btcontrol;

import android.os.SystemClock;

public abstract class WorkItem {
    private final long mCreatedAt = SystemClock.uptimeMillis();
    private boolean mHeartBeat;

    /**
     * Marks this item as a heartbeat; call it before the item is added to the queue.
     */
    public void markAsHeartBeat() {
        mHeartBeat = true;
    }

    public boolean isHeartBeat() {
        return mHeartBeat;
    }

    /**
     * Milliseconds since this item was created.
     */
    long getAge() {
        return SystemClock.uptimeMillis() - mCreatedAt;
    }

    /**
     * Does the work; runs on the queue thread.
     */
    public abstract void doWork();
}
