package com.alrefen.imcreader.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.alrefen.imcreader.MainActivity;

/**
 * Reloads the feed once REFRESH_INTERVAL has passed. When the storefront is open (resumed) at that
 * moment it refreshes at once and the timer starts again; otherwise the storefront is marked
 * (MainActivity.refreshStorefront), and MainActivity reads the mark in onResume, reloads, and
 * starts the timer again.
 */
public class RefreshTimer {

    /** 30 minutes. */
    private static final long REFRESH_INTERVAL = 30 * 60 * 1000L;

    // Identifies this timer's pending post on the main looper.
    private static final Object TIMER_TOKEN = new Object();

    private static RefreshTimer refreshTimer;

    private final Handler handler;

    /** The storefront while it is resumed, else null. */
    private MainActivity openStorefront;

    private Application watchedApplication;

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            Log.v("IMCReader", "<><> RefreshTimer: storefront refresh due");
            MainActivity.refreshStorefront = true;
            if (openStorefront != null && openStorefront.allIssuesFragment != null) {
                openStorefront.refreshStoreFront();
                startTimer();
            }
        }
    };

    private final Application.ActivityLifecycleCallbacks storefrontWatcher = new Application.ActivityLifecycleCallbacks() {
        public void onActivityResumed(Activity activity) {
            if (activity instanceof MainActivity) {
                openStorefront = (MainActivity) activity;
            }
        }
        public void onActivityPaused(Activity activity) {
            if (activity == openStorefront) {
                openStorefront = null;
            }
        }
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        public void onActivityStarted(Activity activity) {}
        public void onActivityStopped(Activity activity) {}
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        public void onActivityDestroyed(Activity activity) {}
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
     * single timer. The resumed storefront is refreshed directly when the time comes.
     */
    public void startTimer(MainActivity storefront) {
        if (watchedApplication != storefront.getApplication()) {
            watchedApplication = storefront.getApplication();
            watchedApplication.registerActivityLifecycleCallbacks(storefrontWatcher);
        }
        openStorefront = storefront;
        startTimer();
    }

    public void startTimer() {
        if (!handler.hasMessages(0, TIMER_TOKEN)) {
            handler.postAtTime(refreshRunnable, TIMER_TOKEN, SystemClock.uptimeMillis() + REFRESH_INTERVAL);
        }
    }
}
