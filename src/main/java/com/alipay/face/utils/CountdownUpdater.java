/*
 * Counts down whole seconds with one Runnable posted on a main-looper Handler, so all callbacks
 * run on the main thread. startCountDown reports the starting value and schedules the first tick;
 * pause and resume stop and restart the posting, and cleanup ends the count for good.
 */
package com.alipay.face.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts seconds down on the main looper: onCountDownUpdate with the seconds left, right away and
 * then each second, and onCountdownCompleted at zero.
 */
public class CountdownUpdater {

    public interface Callback {
        void onCountdownCompleted();

        void onCountDownUpdate(int countdown);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Callback callback;
    private int left;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // For example, startCountDown(3) reports 3 at once, then 2, 1 and 0 a second apart,
            // with onCountdownCompleted right after 0.
            left--;
            callback.onCountDownUpdate(left);
            if (left <= 0) {
                running = false;
                callback.onCountdownCompleted();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private CountdownUpdater(int seconds, Callback callback) {
        this.left = seconds;
        this.callback = callback;
    }

    public static CountdownUpdater startCountDown(int seconds, Callback callback) {
        CountdownUpdater updater = new CountdownUpdater(seconds, callback);
        callback.onCountDownUpdate(seconds);
        // With zero or fewer seconds only the first update is sent: resume posts nothing, so no
        // completion follows.
        updater.resume();
        return updater;
    }

    public void pause() {
        handler.removeCallbacks(tick);
        running = false;
    }

    /** Goes on from the seconds left; a finished or cleaned up countdown stays ended. */
    public void resume() {
        // The running flag keeps a second resume from posting a duplicate tick; after pause, the
        // next tick waits a full second again.
        if (!running && left > 0) {
            running = true;
            handler.postDelayed(tick, 1000);
        }
    }

    public void cleanup() {
        pause();
        left = 0;
    }
}
