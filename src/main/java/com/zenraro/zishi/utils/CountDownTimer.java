/*
 * Counts down on a Handler, calling onTick about once per interval and onFinish at the end, with
 * added pause and resume. start, pause, resume and cancel lock the same monitor as the message
 * handler, so state changes never interleave with a tick. The Handler binds to the Looper of the
 * constructing thread, where all callbacks run.
 */
package com.zenraro.zishi.utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class CountDownTimer {

	private final long mMillisInFuture;
	/**
	 * Time left when pause ran, which resume restarts from. It stays 0 if pause never ran, in
	 * which case the first tick after resume finishes at once.
	 */
	private long mremainderTimeWhenPause;

	private long mStopTimeInFuture;

	private final long mCountdownInterval;

	private boolean mCancelled = false;

	public CountDownTimer(long millisInFuture, long countDownInterval) {
		mMillisInFuture = millisInFuture;
		mCountdownInterval = countDownInterval;

	}

	public synchronized final void cancel() {
		mCancelled = true;
		mHandler.removeMessages(MSG);
	}

	public synchronized final CountDownTimer start() {
		mCancelled = false;
		if (mMillisInFuture <= 0) {
			onFinish();
			return this;
		}
		mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
		mHandler.sendMessage(mHandler.obtainMessage(MSG));
		return this;
	}

	public synchronized final void pause() {
		if (mCancelled) {
			return;
		}
		mCancelled = true;
		mHandler.removeMessages(MSG);
		mremainderTimeWhenPause = mStopTimeInFuture - SystemClock.elapsedRealtime();
	}

	public synchronized final void resume() {
		mCancelled = false;

		if (mMillisInFuture <= 0) {
			onFinish();
			return;
		}

		mStopTimeInFuture = SystemClock.elapsedRealtime() + mremainderTimeWhenPause;
		mHandler.removeMessages(MSG);
		mHandler.sendMessage(mHandler.obtainMessage(MSG));
	}

	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish();

	private static final int MSG = 1;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			synchronized (CountDownTimer.this) {
				// This also drops a message that was already being dispatched when cancel or pause
				// ran.
				if (mCancelled) {
					return;
				}

				final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

				if (millisLeft <= 0) {
					onFinish();
				} else {
					long lastTickStart = SystemClock.elapsedRealtime();
					onTick(millisLeft);

					// time spent in onTick
					long tickDuration = SystemClock.elapsedRealtime() - lastTickStart;

					// If onTick took 30 ms of a 1000 ms interval, the next tick comes in 970 ms.
					// If it took 2300 ms, the delay of -1300 is raised to 700, skipping the missed
					// ticks rather than firing them late.
					long delay;
					if (millisLeft < mCountdownInterval) {
						delay = millisLeft - tickDuration;
						if (delay < 0) delay = 0;
					} else {
						delay = mCountdownInterval - tickDuration;

						while (delay < 0) delay += mCountdownInterval;
					}

					sendMessageDelayed(obtainMessage(MSG), delay);
				}
			}
		}
	};
}
