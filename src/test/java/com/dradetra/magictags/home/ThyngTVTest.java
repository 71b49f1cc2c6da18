/*
 * Robolectric tests of the ThyngTV tab's replay feed, all driven through the home screen after
 * `freshStart`. The paging test replaces the seeded replays with 110 of its own, then flings the
 * grid until every page has loaded. It checks that the list is ordered newest first and that the
 * grid's last cell plays the oldest replay. Two further tests cover playing a seeded replay,
 * sharing its link through the bottom sheet and stepping back with Back. They also feed the feed
 * fragment's private callback directly, through reflection, to check that an empty page or a late
 * error leaves the screen as it is.
 */
package com.dradetra.magictags.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.R;
import com.dradetra.magictags.activities.HomeScreenActivity;
import com.dradetra.magictags.application.ThyngFileSharingManager;
import com.dradetra.magictags.application.data.SessionReplays;
import com.dradetra.magictags.fragments.HomeFragment;
import com.dradetra.magictags.fragments.SocialVideoShareFragment;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The ThyngTV tab: the public replay feed, paging, playing and sharing a replay, and Back. */
@RunWith(RobolectricTestRunner.class)
public class ThyngTVTest {

    /**
     * Base timestamp in milliseconds; replay i gets T0 plus i seconds, so a higher index is always
     * newer.
     */
    private static final long T0 = 1_700_000_000_000L;

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        HomeTestSupport.freshStart();
    }

    @Test
    public void replaysComeNewestFirstFiftyAPageAndMoreOnScroll() throws Exception {
        int total = 110; // three pages: 50, then 49 and 11 new ones after the repeated first row
        // Clears the seeded replays so the feed holds exactly the 110 written below.
        FirebaseDatabase.getInstance().getReference().child("session_replays").removeValue();
        for (int i = 0; i < total; i++) {
            // Ids r000 to r109 are zero-padded, so their string order matches their index order.
            HomeTestSupport.putReplay(id(i), "uid" + i, "user" + i, T0 + i * 1000L);
        }
        HomeScreenActivity home = HomeTestSupport.openHome(host);
        HomeTestSupport.clickId(host, R.id.videoSharing);
        RecyclerView grid = home.findViewById(R.id.videoListRecyclerview);
        host.waitFor("first page", () -> grid.getAdapter() != null);
        // The first page is capped at 50 of the 110 replays.
        assertEquals(50, grid.getAdapter().getItemCount());

        // A fast downward fling reaches the end of the loaded rows, which asks for the next page.
        grid.fling(0, 20000);
        // 50 plus the 49 new rows of the second page gives 99.
        host.waitFor("second page", () -> grid.getAdapter().getItemCount() == 99);
        // Moves to the last loaded row (index 98) so that the next fling again starts from the end
        // of the list.
        grid.scrollToPosition(98);
        host.settle(Duration.ofMillis(100));
        grid.fling(0, 20000);
        host.waitFor("third page", () -> grid.getAdapter().getItemCount() == total);
        grid.fling(0, 20000); // nothing older is left: the list stays as it is
        host.settle(Duration.ofMillis(500));

        List<SessionReplays> shown = shownReplays(HomeTestSupport.shownFragment(home));
        assertEquals(total, shown.size());
        // Newest first: position 0 holds r109 and position 109 holds r000.
        for (int i = 0; i < total; i++) {
            assertEquals(id(total - 1 - i), shown.get(i).replayUID);
        }
        // The grid's last cell holds the oldest replay (the third page was inserted at its end).
        grid.scrollToPosition(total - 1);
        host.settle(Duration.ofMillis(100));
        // Clicking the last cell must play the last entry of the list, which ties the grid's cell
        // order to the list's order.
        grid.findViewHolderForAdapterPosition(total - 1).itemView.performClick();
        host.settle(Duration.ofMillis(100));
        assertEquals(shown.get(total - 1).replayURL,
                shadowOf((VideoView) home.findViewById(R.id.socialVideoView)).getVideoURIString());
    }

    private static String id(int i) {
        // Example: `id(7)` gives "r007"; `Locale.ROOT` keeps the digits ASCII under any default
        // locale.
        return String.format(Locale.ROOT, "r%03d", i);
    }

    @Test
    public void playingAReplayShowsItAndItsShareLinkIsCopiedAndBackReturnsToTheGrid() throws Exception {
        // the seed's four replays, friendly's the newest
        SessionReplays newest = host.read("session_replays/replay1").getValue(SessionReplays.class);
        HomeScreenActivity home = HomeTestSupport.openHome(host);
        HomeTestSupport.clickId(host, R.id.videoSharing);
        RecyclerView grid = home.findViewById(R.id.videoListRecyclerview);
        // Waits until all four seeded replays are laid out as grid cells.
        host.waitFor("replays", () -> grid.getChildCount() == 4);

        // Position 0 is the newest replay, which is the one read above.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle(Duration.ofMillis(100));
        VideoView video = home.findViewById(R.id.socialVideoView);
        assertTrue(video.isShown());
        assertFalse(grid.isShown());
        assertEquals(newest.replayURL, shadowOf(video).getVideoURIString());
        // The info line is the owner's name, a colon, and the timestamp formatted with an English
        // month name and AM/PM marker.
        assertEquals("friendly: " + new SimpleDateFormat("MMM dd, yyyy HH:mm a", Locale.ENGLISH).format(newest.timeStamp),
                ((TextView) home.findViewById(R.id.videoInfoText)).getText().toString());

        // The video menu option expands the bottom sheet; sharing from it copies the replay's
        // session URL, shows the clip message and hides the sheet.
        host.click(home.getString(R.string.video_menu_option));
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(home.findViewById(R.id.videoReplayBottomSheetLayout));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        host.click(home.getString(R.string.bottom_sheet_share));
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(newest.sessionURL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNotNull(HomeTestSupport.findText(home.getWindow().getDecorView(), SocialVideoShareFragment.CLIP_MESSAGE));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());

        // The first Back only closes the player and brings back the grid inside the same fragment;
        // the second leaves the tab for the home fragment.
        host.back();
        assertTrue(grid.isShown());
        assertFalse(video.isShown());
        assertTrue(HomeTestSupport.shownFragment(home) instanceof SocialVideoShareFragment);
        host.back();
        assertTrue(HomeTestSupport.shownFragment(home) instanceof HomeFragment);
    }

    @Test
    public void anEmptyFollowUpPageAndAnErrorAfterLeavingTheTabChangeNothing() throws Exception {
        HomeScreenActivity home = HomeTestSupport.openHome(host);
        HomeTestSupport.clickId(host, R.id.videoSharing);
        RecyclerView grid = home.findViewById(R.id.videoListRecyclerview);
        host.waitFor("replays", () -> grid.getChildCount() == 4);
        Fragment feed = HomeTestSupport.shownFragment(home);
        // Takes the fragment's own replay callback so the test can deliver page results and errors
        // directly.
        ThyngFileSharingManager.SessionReplaysCallback answers = HomeTestSupport.field(feed, "sessionReplaysCallback");

        // An empty follow-up page adds nothing and removes nothing, so the four rows stay.
        answers.onSuccess(new ArrayList<>()); // the next page holds nothing
        assertEquals(4, shownReplays(feed).size());

        HomeTestSupport.clickId(host, R.id.home);
        // An error that arrives after the user has left the tab must not move the screen back to
        // the feed.
        answers.onError("timed out"); // a fetch fails once the user has left the tab
        assertTrue(HomeTestSupport.shownFragment(home) instanceof HomeFragment);
    }

    @SuppressWarnings("unchecked")
    private static List<SessionReplays> shownReplays(Fragment feed) throws Exception {
        // Reads the fragment's private replay list by reflection; renaming that field breaks this
        // helper.
        Field field = SocialVideoShareFragment.class.getDeclaredField("sessionReplaysList");
        field.setAccessible(true);
        return (List<SessionReplays>) field.get(feed);
    }
}
