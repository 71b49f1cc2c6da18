package com.dradetra.magictags.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

        AppHost other = new AppHost();
        assertTrue(other.launch("thyng://open?page=targets") instanceof VideoPlaybackActivity);
    }

    @Test
    public void sessionLinkOpensSurfacesWithTheSharedUser() {
        String link = "https://link.thyng.example/open?page=surfaces&session=uid-42";
        Activity surfaces = host.launch(link);
        assertTrue(surfaces instanceof ThyngSurfacesActivity);
        assertEquals("uid-42", surfaces.getIntent().getStringExtra("deep_link_intent_key_for_userid"));
        assertEquals(link, surfaces.getIntent().getStringExtra("deep_link_intent_key_for_link"));
    }

    @Test
    public void videoPostLinkPlaysThatReplayOnTheThyngTVTab() throws Exception {
        HomeTestSupport.putReplay("older", "uidA", "alice", 1_700_000_000_000L);
        SessionReplays linked = HomeTestSupport.putReplay("linked", "uidB", "bob", 1_600_000_000_000L);

        Activity home = host.launch("thyng://open?page=videos&video_post=linked");
        assertTrue(home instanceof HomeScreenActivity);
        assertTrue(HomeTestSupport.shownFragment(home) instanceof SocialVideoShareFragment);
        assertTrue(home.findViewById(R.id.videoSharing).isSelected());
        VideoView video = home.findViewById(R.id.socialVideoView);
        host.waitFor("the linked replay", () -> video.isShown());
        assertEquals(linked.replayURL, shadowOf(video).getVideoURIString());
    }

    @Test
    public void videoPostLinkToAMissingReplayShowsTheEmptyFeed() throws Exception {
        Activity home = host.launch("thyng://open?page=videos&video_post=gone");
        host.waitFor("the empty feed message",
                () -> HomeTestSupport.findText(home.getWindow().getDecorView(), "No ThyngTV Videos Found!") != null);
        assertTrue(HomeTestSupport.shownFragment(home) instanceof SocialVideoShareFragment);
        assertFalse(home.findViewById(R.id.socialVideoView).isShown());
    }

    @Test
    public void linkWithoutAPageOpensTheHomeScreenAfterTheDelay() {
        assertTrue(host.launch("thyng://open?ref=mail") instanceof SplashScreenActivity);
        assertTrue(host.settle(Duration.ofMillis(500)) instanceof SplashScreenActivity);
        Activity next = host.settle(Duration.ofMillis(600));
        assertTrue(next instanceof WelcomeActivity); // first run: the tutorial on top of home
        assertTrue(host.back() instanceof HomeScreenActivity);
    }
}
