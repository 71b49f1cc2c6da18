/*
 * Launches the app on a first start and checks what the user sees in order: the splash screen,
 * then the welcome tutorial about two seconds later, and, after pressing back, the home screen
 * with HomeFragment in its frame container and the Home tab showing its filled icon.
 */
package com.dradetra.magictags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.dradetra.magictags.activities.HomeScreenActivity;
import com.dradetra.magictags.activities.SplashScreenActivity;
import com.dradetra.magictags.activities.WelcomeActivity;
import com.dradetra.magictags.fragments.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsSplashThenHomeWithHomeTabAndTutorialOnFirstRun() throws Exception {
        AppHost.startServices();
        AppHost host = new AppHost();
        assertTrue(host.launch(null) instanceof SplashScreenActivity);

        // The splash screen moves on by itself, so the test waits out the delay before checking
        // that the tutorial is in front.
        assertTrue(host.settle(Duration.ofSeconds(2)) instanceof WelcomeActivity);
        Activity home = host.back();
        assertTrue(home instanceof HomeScreenActivity);
        assertTrue(((AppCompatActivity) home).getSupportFragmentManager()
                .findFragmentById(R.id.home_frame_container) instanceof HomeFragment);
        TextView homeTab = home.findViewById(R.id.home);
        // getCompoundDrawables returns left, top, right and bottom, so index 1 is the icon above
        // the tab's label; the shadow reports which resource it was loaded from.
        assertEquals(R.drawable.ic_action_social_home_fill,
                shadowOf(homeTab.getCompoundDrawables()[1]).getCreatedFromResId());
    }
}
