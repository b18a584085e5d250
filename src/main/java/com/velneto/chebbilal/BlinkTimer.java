/*
 * Schedules the task on the thread that created the timer; each run posts the next one itself, so
 * clearing running ends the cycle at the following run.
 */
package com.velneto.chebbilal;

import android.os.Handler;

/**
 * Runs a task every interval milliseconds while running is set. The caller posts the first run
 * and clears running to stop.
 */
class BlinkTimer {
	final Handler handler = new Handler();
	final Runnable runnable;
	long interval = 500L;
	boolean running;

	BlinkTimer(final Runnable task) {
		runnable = new Runnable() {
			@Override
			public void run() {
				if (running) {
					task.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
