/*
 * Stores four boolean display toggles for hosted content in a private SharedPreferences file;
 * every getter falls back to true when nothing has been saved. The package-private constructor
 * registers the shared instance, so getInstance returns null until it runs and returns the newest
 * one after any repeat construction.
 */
package com.dradetra.magictags.application;

import android.content.Context;
import android.content.SharedPreferences;

public class ThyngSettingsManager {
    private static final String MY_HOSTED_CONTENT_KEY = " my_hosted_content";
    private static final String HOSTED_CONTENT_USER_LABELS_KEY = "show_hosted_cpntent_user_labels";
    private static final String OTHER_USER_HOSTED_CONTENT_KEY = "other_user_hosted_content";
    private static final String GLOBAL_HOSTED_CONTENT_KEY = "global_hosted_context";
    private static final String THYNG_SETTINGS_PREFS_NAME = "thyng_user_prefs";
    private static ThyngSettingsManager instance;

    private SharedPreferences sharedPrefs;

    /**
     * Only code in the same package can create it, and each construction replaces the instance
     * returned by getInstance.
     */
    ThyngSettingsManager(Context context)
    {
        sharedPrefs = context.getSharedPreferences(THYNG_SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        instance = this;
    }

    public static ThyngSettingsManager getInstance() {
        return instance;
    }

    public void saveGlobalHostedContentSetting(boolean value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getter called straight after sees the new value.
        sharedPrefs.edit().putBoolean(GLOBAL_HOSTED_CONTENT_KEY, value).apply();
    }

    public void saveOtherUsersHostedContentSetting(boolean value) {
        sharedPrefs.edit().putBoolean(OTHER_USER_HOSTED_CONTENT_KEY, value).apply();
    }

    public void saveMyHostedContentSetting(boolean value) {
        sharedPrefs.edit().putBoolean(MY_HOSTED_CONTENT_KEY, value).apply();
    }

    public void saveShowHostedContentLabelsSetting(boolean value) {
        sharedPrefs.edit().putBoolean(HOSTED_CONTENT_USER_LABELS_KEY, value).apply();
    }

    public boolean getGlobalHostedContentSetting() {
        return sharedPrefs.getBoolean(GLOBAL_HOSTED_CONTENT_KEY, true);
    }

    public boolean getOtherUsersHostedContentSetting() {
        return sharedPrefs.getBoolean(OTHER_USER_HOSTED_CONTENT_KEY, true);
    }

    public boolean getMyHostedContentSetting() {
        return sharedPrefs.getBoolean(MY_HOSTED_CONTENT_KEY, true);
    }

    public boolean getShowHostedContentLabelsSetting() {
        return sharedPrefs.getBoolean(HOSTED_CONTENT_USER_LABELS_KEY, true);
    }
}
