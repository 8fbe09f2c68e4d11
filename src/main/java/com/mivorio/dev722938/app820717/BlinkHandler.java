package com.mivorio.dev722938.app820717;

import android.os.Handler;

/**
 * Runs a task on the main thread every half second between start() and stop(); the screens flip
 * the current time's visibility with it while a track is paused.
 */
final class BlinkHandler {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler();
    private final Runnable tick;

    BlinkHandler(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
