package com.jalrizo.bngjtdgjjdnme;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed interval until stopped. The screens hand it a task
 * that flips the current time label between visible and invisible, start it when playback pauses
 * and stop it (then show the label) when playback goes on or stops.
 */
public class BlinkTimer {

    /** Time between two ticks, in milliseconds. */
    static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            task.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Starts ticking; the first tick comes one interval from now. Starting a running timer
     * restarts its interval rather than adding a second series of ticks.
     */
    public void start() {
        handler.removeCallbacks(tick);
        running = true;
        handler.postDelayed(tick, INTERVAL);
    }

    /** Stops ticking; no tick runs after this returns. */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
