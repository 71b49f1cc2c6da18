// Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics): builds the hit
// maps the stand-in Tracker keeps ("&t" hit type; "&ec", "&ea", "&el", "&ev" for events).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds only screen-view and event hits, with none of the generic set(key, value) or custom
 * dimension and metric setters that the library's builders offer.
 */
public class HitBuilders {

    static final String KEY_HIT_TYPE = "&t";

    public static class ScreenViewBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public ScreenViewBuilder() {
            hit.put(KEY_HIT_TYPE, "screenview");
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put(KEY_HIT_TYPE, "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            hit.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
