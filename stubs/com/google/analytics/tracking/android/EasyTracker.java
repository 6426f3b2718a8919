// Stand-in for Google Analytics v3's EasyTracker (com.google.analytics.tracking.android), which is
// not served. It sends nothing: it only keeps which activities were reported as started and
// stopped.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Analytics stand-in: one shared tracker that records the activity starts and stops it is told.
 */
public class EasyTracker {

    private static EasyTracker sInstance;

    private final List<String> mEvents = new ArrayList<String>();

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public synchronized void activityStart(Activity activity) {
        mEvents.add("start " + activity.getClass().getName());
    }

    public synchronized void activityStop(Activity activity) {
        mEvents.add("stop " + activity.getClass().getName());
    }

    /** What the tracker has been told, oldest first ("start <class>" or "stop <class>"). */
    public synchronized List<String> getEvents() {
        return new ArrayList<String>(mEvents);
    }
}
