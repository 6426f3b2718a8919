// Stand-in for Google Analytics v3's EasyTracker (com.google.analytics.tracking.android), which is
// not served. It sends nothing: it logs the activity starts and stops it is told.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Analytics stand-in: one shared tracker that logs the activity starts and stops it is told.
 */
public class EasyTracker {

    private static EasyTracker sInstance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public void activityStart(Activity activity) {
        Log.v("EasyTracker", "start " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.v("EasyTracker", "stop " + activity.getClass().getName());
    }
}
