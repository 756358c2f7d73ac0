package com.zenreVex.laguaremafc2018;

import android.os.Handler;
import android.os.Looper;

/** Runs a task over and over on the main thread (every half second) until stopped. */
public class Blinker {

	private static final long INTERVAL_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			// Reposted after the task returns, so the 500 ms is counted from the end of each run.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public Blinker(Runnable task) {
		this.task = task;
	}

	public void start() {
		// A second start would post another tick and double the rate.
		if (!running) {
			running = true;
			handler.post(tick);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
