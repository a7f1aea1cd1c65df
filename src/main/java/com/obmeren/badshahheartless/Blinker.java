/*
 * Repeats a task on the main looper: start() queues a runnable that calls tick and then reposts
 * itself half a second later, until stop() removes it.
 */
package com.obmeren.badshahheartless;

import android.os.Handler;
import android.os.Looper;

/** Runs its tick on the main thread every half second between start() and stop(). */
class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    Blinker(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Clearing any pending run first keeps repeated start() calls from running two loops at
        // once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
