/*
 * Launches the app through deep links and checks which screen each one lands on, and what intent
 * extras or content it carries. Each test starts from HomeTestSupport.freshStart, so the seeded
 * data and granted permissions are reset before the link is opened. host.launch returns the
 * activity in front once the link is handled. Links naming the surfaces or targets page open those
 * screens directly, and a video_post link opens the home screen on the ThyngTV tab. A link with no
 * page falls back to the normal splash delay and the first-run tutorial.
 */
package com.dradetra.magictags.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.VideoView;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.R;
import com.dradetra.magictags.activities.HomeScreenActivity;
import com.dradetra.magictags.activities.SplashScreenActivity;
import com.dradetra.magictags.activities.WelcomeActivity;
import com.dradetra.magictags.application.data.SessionReplays;
import com.dradetra.magictags.fragments.SocialVideoShareFragment;
import com.dradetra.magictags.surfaces.activities.ThyngSurfacesActivity;
import com.dradetra.magictags.targets.activities.VideoPlaybackActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Links opened through the splash screen. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        HomeTestSupport.freshStart();
    }

    @Test
    public void surfacesAndTargetsPagesOpenTheirScreens() {
        assertTrue(host.launch("thyng://open?page=surfaces") instanceof ThyngSurfacesActivity);

        // A second AppHost makes the targets launch, so that result is checked apart from the
        // foreground activity the first launch left behind.
        AppHost other = new AppHost();
        assertTrue(other.launch("thyng://open?page=targets") instanceof VideoPlaybackActivity);
    }

    @Test
    public void sessionLinkOpensSurfacesWithTheSharedUser() {
        String link = "https://link.thyng.example/open?page=surfaces&session=uid-42";
        Activity surfaces = host.launch(link);
        assertTrue(surfaces instanceof ThyngSurfacesActivity);
        // The session value and the whole link are both handed on as extras under these two keys.
        assertEquals("uid-42", surfaces.getIntent().getStringExtra("deep_link_intent_key_for_userid"));
        assertEquals(link, surfaces.getIntent().getStringExtra("deep_link_intent_key_for_link"));
    }

    @Test
    public void videoPostLinkPlaysThatReplayOnTheThyngTVTab() throws Exception {
        // an older one of the seed's replays
        SessionReplays linked = host.read("session_replays/replay3").getValue(SessionReplays.class);

        // The replay was read before launching so its URL can be compared with the one the video
        // view is given.
        Activity home = host.launch("thyng://open?page=videos&video_post=replay3");
        assertTrue(home instanceof HomeScreenActivity);
        assertTrue(HomeTestSupport.shownFragment(home) instanceof SocialVideoShareFragment);
        assertTrue(home.findViewById(R.id.videoSharing).isSelected());
        VideoView video = home.findViewById(R.id.socialVideoView);
        // Playback is set up asynchronously, so the test polls until the video view is shown
        // before reading its URI.
        host.waitFor("the linked replay", () -> video.isShown());
        assertEquals(linked.replayURL, shadowOf(video).getVideoURIString());
    }

    @Test
    public void videoPostLinkToAMissingReplayShowsTheFeed() throws Exception {
        Activity home = host.launch("thyng://open?page=videos&video_post=gone");
        RecyclerView grid = home.findViewById(R.id.videoListRecyclerview);
        // An unknown id leaves the player hidden, and the same tab shows the feed listing all four
        // seeded replays.
        host.waitFor("the seed's four replays", () -> grid.isShown() && grid.getChildCount() == 4);
        assertTrue(HomeTestSupport.shownFragment(home) instanceof SocialVideoShareFragment);
        assertFalse(home.findViewById(R.id.socialVideoView).isShown());
    }

    @Test
    public void linkWithoutAPageOpensTheHomeScreenAfterTheDelay() {
        assertTrue(host.launch("thyng://open?ref=mail") instanceof SplashScreenActivity);
        // Still on the splash after 500 ms but past it after 600 ms more, which bounds the splash
        // delay between 500 and 1100 ms.
        assertTrue(host.settle(Duration.ofMillis(500)) instanceof SplashScreenActivity);
        Activity next = host.settle(Duration.ofMillis(600));
        assertTrue(next instanceof WelcomeActivity); // first run: the tutorial on top of home
        assertTrue(host.back() instanceof HomeScreenActivity);
    }
}
