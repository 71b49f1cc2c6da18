// Stand-in for Google Analytics (com.google.android.gms.analytics, play-services-analytics):
// GoogleAnalytics hands out trackers that send nothing anywhere but keep every hit they were given.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /**
     * Context is ignored here, unlike the library.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The tracker remembers the id of the xml resource that configures it. */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
