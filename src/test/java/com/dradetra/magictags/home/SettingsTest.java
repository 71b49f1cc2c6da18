/*
 * Checks the Settings tab in two tests. The four content switches default to on and keep their
 * changes after the app is closed and opened again by a new host. The privacy and terms rows each
 * open a web page screen. SWITCHES lists the switch ids in the order the expected states are
 * written.
 */
package com.dradetra.magictags.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.R;
import com.dradetra.magictags.activities.HomeScreenActivity;
import com.dradetra.magictags.activities.ViewSiteActivity;
import com.dradetra.magictags.fragments.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Settings tab: four switches kept across restarts; privacy policy and terms pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final int[] SWITCHES = {R.id.globallyHostedContentSwitch, R.id.followedUserHostedContent,
            R.id.myHostedContent, R.id.showWorldOSUSerLabels};

    @Before
    public void setUp() throws Exception {
        HomeTestSupport.freshStart();
    }

    @Test
    public void switchesKeepTheirStateAcrossRestarts() {
        AppHost host = new AppHost();
        HomeScreenActivity home = HomeTestSupport.openHome(host);
        HomeTestSupport.clickId(host, R.id.settings);
        for (int id : SWITCHES) {
            assertTrue("on by default", ((Switch) home.findViewById(id)).isChecked());
        }
        // Turning off the second and fourth switches gives the pattern checked after the restart.
        HomeTestSupport.clickId(host, R.id.followedUserHostedContent);
        HomeTestSupport.clickId(host, R.id.showWorldOSUSerLabels);
        host.back();
        // The first Back returns to the Home tab and the second finishes the activity, ending this
        // run before the new host starts.
        host.back();
        assertTrue(home.isFinishing());

        // A fresh AppHost opens the app again in the same test, so the states it reads had to be
        // kept outside the finished activity.
        AppHost restarted = new AppHost();
        Activity again = HomeTestSupport.openHome(restarted);
        HomeTestSupport.clickId(restarted, R.id.settings);
        boolean[] expected = {true, false, true, false};
        for (int i = 0; i < SWITCHES.length; i++) {
            assertEquals("switch " + i, expected[i], ((Switch) again.findViewById(SWITCHES[i])).isChecked());
        }
    }

    @Test
    public void privacyPolicyAndTermsOpenTheirPages() {
        AppHost host = new AppHost();
        HomeScreenActivity home = HomeTestSupport.openHome(host);
        HomeTestSupport.clickId(host, R.id.settings);
        // Each pair holds a row's title string and the URL string its page must load.
        int[][] links = {{R.string.privacy_title, R.string.privacy_policy_url},
                {R.string.terms_of_service, R.string.terms_of_service_url}};
        for (int[] link : links) {
            Activity site = host.click(home.getString(link[0]));
            assertTrue(site instanceof ViewSiteActivity);
            assertEquals(home.getString(link[0]), ((TextView) site.findViewById(R.id.textView1)).getText().toString());
            WebView browser = site.findViewById(R.id.webView1);
            assertEquals(home.getString(link[1]), shadowOf(browser).getLastLoadedUrl());
            // Back returns to the same home instance with the Settings tab still shown, ready for
            // the next row.
            assertEquals(home, host.back());
            assertTrue(HomeTestSupport.shownFragment(home) instanceof SettingsFragment);
        }
    }
}
