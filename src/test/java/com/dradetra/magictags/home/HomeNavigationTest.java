/*
 * Drives the home screen's bottom tab bar. After each step it checks which fragment fills the
 * frame container and that exactly one tab shows its selected state and filled icon. TABS, FILLED
 * and OUTLINE are parallel arrays indexed by tab position with Home first, and assertHighlighted
 * walks all three together. Back from another tab returns to Home before leaving the app, and the
 * chosen tab is restored when the activity is recreated.
 */
package com.dradetra.magictags.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.R;
import com.dradetra.magictags.activities.HomeScreenActivity;
import com.dradetra.magictags.fragments.FollowFragment;
import com.dradetra.magictags.fragments.HomeFragment;
import com.dradetra.magictags.fragments.ProfileFragment;
import com.dradetra.magictags.fragments.SettingsFragment;
import com.dradetra.magictags.fragments.SocialVideoShareFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The home screen's five bottom tabs, Back, and the tab kept across recreation. */
@RunWith(RobolectricTestRunner.class)
public class HomeNavigationTest {

    private static final int[] TABS = {R.id.home, R.id.videoSharing, R.id.profile, R.id.follow, R.id.settings};
    private static final int[] FILLED = {R.drawable.ic_action_social_home_fill, R.drawable.ic_action_session_replays_fill,
            R.drawable.ic_action_social_profile_fill, R.drawable.ic_action_social_follow_fill,
            R.drawable.ic_action_social_settings_fill};
    private static final int[] OUTLINE = {R.drawable.ic_action_social_home, R.drawable.ic_action_sessionreplays,
            R.drawable.ic_action_social_profile, R.drawable.ic_action_social_follow,
            R.drawable.ic_action_social_setting};

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        HomeTestSupport.freshStart();
    }

    @Test
    public void eachTabShowsItsFragmentAndOnlyItsIconIsHighlighted() {
        HomeScreenActivity home = HomeTestSupport.openHome(host);
        Class<?>[] fragments = {SocialVideoShareFragment.class, ProfileFragment.class, FollowFragment.class,
                SettingsFragment.class, HomeFragment.class};
        // Home is clicked last because it is already shown on opening, so clicking it first would
        // show no change; fragments[i] lines up with order[i], not with TABS.
        int[] order = {1, 2, 3, 4, 0};
        for (int i = 0; i < order.length; i++) {
            HomeTestSupport.clickId(host, TABS[order[i]]);
            assertTrue(fragments[i].getSimpleName(), fragments[i].isInstance(HomeTestSupport.shownFragment(home)));
            assertHighlighted(home, order[i]);
        }
    }

    @Test
    public void backReturnsAnyTabToHomeAndLeavesFromHome() {
        HomeScreenActivity home = HomeTestSupport.openHome(host);
        HomeTestSupport.clickId(host, R.id.settings);

        // The first Back stays in the same activity and only swaps the fragment back to Home.
        assertEquals(home, host.back());
        assertTrue(HomeTestSupport.shownFragment(home) instanceof HomeFragment);
        assertHighlighted(home, 0);

        host.back();
        assertTrue(home.isFinishing());
        // A null foreground after the second Back means no earlier activity remains beneath the
        // home screen.
        assertNull("the splash screen is not left behind", host.foreground());
    }

    @Test
    public void selectedTabSurvivesRecreation() throws Exception {
        HomeTestSupport.openHome(host);
        HomeTestSupport.clickId(host, R.id.follow);

        Activity recreated = host.recreate();

        assertTrue(HomeTestSupport.shownFragment(recreated) instanceof FollowFragment);
        // Index 3 is the follow tab in TABS.
        assertHighlighted(recreated, 3);
    }

    private static void assertHighlighted(Activity home, int selected) {
        for (int i = 0; i < TABS.length; i++) {
            TextView tab = home.findViewById(TABS[i]);
            assertEquals("tab " + i + " selected", i == selected, tab.isSelected());
            // Index 1 of getCompoundDrawables is the top drawable, and its source resource must be
            // the filled icon for the selected tab and the outline icon for every other; e.g.
            // selected 3 expects ic_action_social_follow_fill on the follow tab and outlines on
            // the other four.
            assertEquals("tab " + i + " icon", i == selected ? FILLED[i] : OUTLINE[i],
                    shadowOf(tab.getCompoundDrawables()[1]).getCreatedFromResId());
        }
    }
}
