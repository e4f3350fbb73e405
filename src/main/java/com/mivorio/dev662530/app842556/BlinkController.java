/*
 * Repeats a task every 500 ms on the main thread until stop is called, with the runnable reposting
 * itself after each run.
 */
package com.mivorio.dev662530.app842556;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every half second on the main thread between start() and stop(). */
public class BlinkController {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // Cancelling first keeps repeated start calls from running two chains; the first run comes
        // after one interval.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
