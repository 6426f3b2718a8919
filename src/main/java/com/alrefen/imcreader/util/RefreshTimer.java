package com.alrefen.imcreader.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.alrefen.imcreader.MainActivity;

/**
 * Marks the storefront for a feed reload once REFRESH_INTERVAL has passed. MainActivity reads the
 * mark (MainActivity.refreshStorefront) in onResume, reloads, and starts the timer again.
 */
public class RefreshTimer {

    /** 30 minutes. */
    private static final long REFRESH_INTERVAL = 30 * 60 * 1000L;

    // Identifies this timer's pending post on the main looper.
    private static final Object TIMER_TOKEN = new Object();

    private static RefreshTimer refreshTimer;

    private final Handler handler;

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            Log.v("IMCReader", "<><> RefreshTimer: storefront refresh due");
            MainActivity.refreshStorefront = true;
        }
    };

    private RefreshTimer() {
        handler = new Handler(Looper.getMainLooper());
    }

    public static synchronized RefreshTimer getInstance() {
        if (refreshTimer == null) {
            refreshTimer = new RefreshTimer();
        }
        return refreshTimer;
    }

    /**
     * Starts the countdown unless one is already pending, so calling it on every resume keeps a
     * single timer.
     */
    public void startTimer() {
        if (!handler.hasMessages(0, TIMER_TOKEN)) {
            handler.postAtTime(refreshRunnable, TIMER_TOKEN, SystemClock.uptimeMillis() + REFRESH_INTERVAL);
        }
    }
}
