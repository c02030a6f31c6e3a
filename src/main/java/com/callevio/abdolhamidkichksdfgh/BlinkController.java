/*
 * Posts the tick at once and then every 500 ms on the handler of the thread that created it, until
 * stopBlink removes the pending post.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.os.Handler;

/**
 * Runs a tick every half second until stopped; the screens blink the elapsed time while paused.
 */
final class BlinkController {
    private final Handler handler = new Handler();
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, 500);
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    void startBlink() {
        // Removing first keeps repeated start calls from running two loops at double rate.
        handler.removeCallbacks(repeat);
        handler.post(repeat);
    }

    void stopBlink() {
        handler.removeCallbacks(repeat);
    }
}
