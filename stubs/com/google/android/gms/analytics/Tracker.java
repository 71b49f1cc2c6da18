// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): logs the hits sent
// through it, each tagged with the screen name set at the time.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class Tracker {

    static final String KEY_SCREEN_NAME = "&cd";

    private final int configResId;
    private String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(hit);
        if (screenName != null && !sent.containsKey(KEY_SCREEN_NAME)) {
            sent.put(KEY_SCREEN_NAME, screenName);
        }
        // Only logged; the library sends hits to Analytics.
        Timber.d("Analytics stand-in (tracker " + configResId + "): " + sent);
    }
}
