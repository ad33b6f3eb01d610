/*
 * Stand-in for the Vhall live SDK's streaming service and player (not served by any registry),
 * written from the app's calls only. It plays no video: play(watchId, type) records what would
 * play (a live room for type 1, a playback for type 2), logs it and tells the listener; stop()
 * ends it the same way.
 */
package com.vhall.uilibs;

import android.util.Log;

public class WatchPlayer {
    private static final String TAG = "WatchPlayer";

    public static final int TYPE_LIVE = 1;
    public static final int TYPE_PLAYBACK = 2;

    public static final int STATE_IDLE = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_STOPPED = 2;

    /** Told on every state change, with what plays (or played) */
    public interface Listener {
        void onStateChanged(int state, String watchId, int type);
    }

    private final Listener mListener;
    private int mState = STATE_IDLE;
    private String mWatchId;
    private int mType;

    public WatchPlayer(Listener listener) {
        mListener = listener;
    }

    /**
     * @param watchId the live room or playback id
     * @param type    TYPE_LIVE or TYPE_PLAYBACK
     */
    public void play(String watchId, int type) {
        mWatchId = watchId;
        mType = type;
        setState(STATE_PLAYING);
    }

    public void stop() {
        setState(STATE_STOPPED);
    }

    public int getState() {
        return mState;
    }

    private void setState(int state) {
        mState = state;
        Log.i(TAG, (state == STATE_PLAYING ? "play " : "stop ")
                + (mType == TYPE_LIVE ? "live " : "playback ") + mWatchId);
        if (mListener != null) {
            mListener.onStateChanged(state, mWatchId, mType);
        }
    }
}
