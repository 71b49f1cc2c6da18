package com.dradetra.magictags.surfaces.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SurfacesUtils {

    private static final  String FIRST_RUN_ATTRIBUTE = "first.run";

    /**
     * Tests to see if first run of the application. Sets a SharedPreferences flag for this test. Defaults to true.
     *
     * @param context used to access the SharedPreferences
     *
     * @return is the first run of application true/false
     */
    public static boolean isFirstRun(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName(),
                Context.MODE_PRIVATE);

        // Check to see if first run is a flag in the SharedPreferences obeject or not set to true
        boolean firstRun = prefs.getBoolean(FIRST_RUN_ATTRIBUTE, true);

        if (firstRun) {
            // commit() writes synchronously, so only the first call returns true and every later
            // call returns false. The flag lives in preferences named after the package.
            prefs.edit().putBoolean(FIRST_RUN_ATTRIBUTE, false).commit();
        }

        return firstRun;
    }
}
