// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): keeps the hits sent
// through it, each tagged with the screen name set at the time, in a list tests can read
// (getSentHits()).
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class Tracker {

    static final String KEY_SCREEN_NAME = "&cd";

    private final int configResId;
    private final List<Map<String, String>> sentHits = new ArrayList<>();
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
        synchronized (sentHits) {
            sentHits.add(sent);
        }
        Timber.d("Analytics stand-in (tracker " + configResId + "): " + sent);
    }

    /** For tests: every hit sent so far, oldest first. */
    public List<Map<String, String>> getSentHits() {
        synchronized (sentHits) {
            return new ArrayList<>(sentHits);
        }
    }
}
