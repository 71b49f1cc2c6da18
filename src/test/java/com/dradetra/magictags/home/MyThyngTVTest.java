/*
 * Runs the Profile tab's My ThyngTV list as a logged-in user against the seeded replays. The list
 * shows only that user's replays, an item plays in a video view, and Back returns to the list. The
 * item menu deletes a replay from both the list and the database. Tests reach the list through the
 * profile tab and its ThyngTV button, then wait on the adapter or the empty message because the
 * replays load asynchronously. The last test reads the list fragment's private callback to deliver
 * a fetch error after the user has switched tabs.
 */
package com.dradetra.magictags.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.VideoView;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.R;
import com.dradetra.magictags.activities.HomeScreenActivity;
import com.dradetra.magictags.application.ThyngFileSharingManager;
import com.dradetra.magictags.application.data.SessionReplays;
import com.dradetra.magictags.fragments.HomeFragment;
import com.dradetra.magictags.fragments.ProfileFragment;
import com.dradetra.magictags.fragments.ThyngTVListFragment;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Profile -> My ThyngTV: the user's own replays, playing one, deleting one, and Back. */
@RunWith(RobolectricTestRunner.class)
public class MyThyngTVTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        HomeTestSupport.freshStart();
    }

    @Test
    public void listsOnlyOwnReplaysPlaysAndDeletesOneAndBackStepsOut() throws Exception {
        host.logIn("demouser", "demopass1");
        // demouser's two of the seed's four replays
        SessionReplays mine = host.read("session_replays/replay2").getValue(SessionReplays.class);

        HomeScreenActivity home = HomeTestSupport.openHome(host);
        HomeTestSupport.clickId(host, R.id.profile);
        host.click(home.getString(R.string.profile_thyngtv_button));
        assertTrue(HomeTestSupport.shownFragment(home) instanceof ThyngTVListFragment);
        RecyclerView grid = home.findViewById(R.id.videoListRecyclerview);
        host.waitFor("own replays", () -> grid.getAdapter() != null);
        // Two of the seed's four replays belong to the logged-in user, so the adapter holds just
        // those.
        assertEquals(2, grid.getAdapter().getItemCount());

        // The test does not fix the list order, so the replay's position is found by playing each
        // item; positionOf leaves the grid shown again.
        int position = positionOf(grid, mine);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle(Duration.ofMillis(100));
        VideoView video = home.findViewById(R.id.thyngTvVideoView);
        assertTrue(video.isShown());
        assertEquals(mine.replayURL, shadowOf(video).getVideoURIString());

        // Back closes the player but stays in the list.
        host.back();
        assertTrue(grid.isShown());
        assertFalse(video.isShown());

        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle(Duration.ofMillis(100));
        host.click(home.getString(R.string.video_menu_option));
        host.click(home.getString(R.string.bottom_sheet_delete));
        assertEquals(1, grid.getAdapter().getItemCount());
        assertTrue(grid.isShown());
        // The read after deleting returns no value, proving the delete reached the database and
        // not just the list.
        assertNull("deleted from the database", host.read("session_replays/replay2").getValue(SessionReplays.class));

        // With the player closed, Back leaves the list for the profile fragment and keeps the
        // profile tab selected.
        host.back();
        assertTrue(HomeTestSupport.shownFragment(home) instanceof ProfileFragment);
        assertTrue(home.findViewById(R.id.profile).isSelected());
    }

    @Test
    public void showsTheEmptyMessageWhenTheUserHasNoReplays() throws Exception {
        host.logIn("demouser", "demopass1");
        // only the seed's replays of the others are left
        FirebaseDatabase.getInstance().getReference().child("session_replays/replay2").removeValue();
        // Removing replay2 and replay4 before the screen opens leaves the user with no replays, so
        // the list shows its empty message.
        FirebaseDatabase.getInstance().getReference().child("session_replays/replay4").removeValue();
        HomeScreenActivity home = HomeTestSupport.openHome(host);
        HomeTestSupport.clickId(host, R.id.profile);
        host.click(home.getString(R.string.profile_thyngtv_button));
        host.waitFor("empty message", () -> home.findViewById(R.id.thyngTVMsg).isShown());
    }

    @Test
    public void aFetchErrorAfterLeavingTheListIsNotShown() throws Exception {
        host.logIn("demouser", "demopass1");
        HomeScreenActivity home = HomeTestSupport.openHome(host);
        HomeTestSupport.clickId(host, R.id.profile);
        host.click(home.getString(R.string.profile_thyngtv_button));
        Fragment list = HomeTestSupport.shownFragment(home);
        // The private field is read by reflection so the test can answer the fetch itself once the
        // list has been left.
        ThyngFileSharingManager.SessionReplaysCallback answers = HomeTestSupport.field(list, "sessionReplaysCallback");

        HomeTestSupport.clickId(host, R.id.home);
        // The error arrives after the switch to Home and must leave the Home fragment shown.
        answers.onError("timed out");
        assertTrue(HomeTestSupport.shownFragment(home) instanceof HomeFragment);
    }

    private int positionOf(RecyclerView grid, SessionReplays replay) {
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            grid.findViewHolderForAdapterPosition(i).itemView.performClick();
            host.settle(Duration.ofMillis(50));
            VideoView video = grid.getRootView().findViewById(R.id.thyngTvVideoView);
            // Each item is clicked and the player's URI compared with the replay's URL, with Back
            // after every try, so the grid is shown whenever a position is returned; e.g. if the
            // second item plays the replay, 1 is returned.
            boolean found = replay.replayURL.equals(shadowOf(video).getVideoURIString());
            host.back();
            if (found) {
                return i;
            }
        }
        throw new AssertionError("replay not listed: " + replay.replayUID);
    }
}
