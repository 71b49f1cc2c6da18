/*
 * A deprecated activity that shows the about layout when created; beyond that it only asks the
 * platform for the app's private files directory.
 */
package com.dradetra.magictags.activities;

import android.app.Activity;
import android.os.Bundle;

import com.dradetra.magictags.R;

@Deprecated
public class AboutMagicTags extends Activity {

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutmagictags);

        getFilesDir();
    }

    public static void main(String[] args) {}

}
