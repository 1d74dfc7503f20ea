package com.ixvalia.art.com.Siri.Siri.Voice;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(). Starting a running
 * timer and stopping a stopped one do nothing.
 */
public class RepeatingTimer {
	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	};

	public RepeatingTimer(Runnable task) {
		this.task = task;
	}

	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, PERIOD_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
