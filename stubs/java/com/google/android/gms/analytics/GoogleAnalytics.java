// Stand-in for Google Analytics (Play services), which no registry serves. Hits stay in the
// trackers; nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.SparseArray;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Logger logger = new Logger();
    private final SparseArray<Tracker> trackers = new SparseArray<Tracker>();
    private boolean dryRun;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * One tracker per configuration, so that a test reads the hits the app sent through it.
     */
    public synchronized Tracker newTracker(int configResId) {
        // The library makes a new tracker on each call; here a repeated id gets the first one
        // back.
        if (trackers.get(configResId) == null) {
            trackers.put(configResId, new Tracker(configResId));
        }
        return trackers.get(configResId);
    }
}
