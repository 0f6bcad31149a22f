/*
 * Repeats a task on the main looper every INTERVAL milliseconds. start posts tick at once, and
 * each tick runs the task and reposts itself until stop removes the pending tick.
 */
package com.mivorio.dev710696.app786578;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread about every half second until stopped.
 */
public class BlinkTimer {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Does nothing while already running.
     */
    public void start() {
        // The guard stops a second start from posting another tick chain, which would run the task
        // twice as often.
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
