/*
 * Drives the Follow tab for a logged-in user against the database that the host reads. Two other
 * users get database entries by logging in first. The first test walks through the suggestions, a
 * search by name, following, the Following and Followers lists, unfollowing and the profile
 * counts, checking the following and followers flags under each user's entry. The second test
 * checks that a search answer for an older query never replaces the newer one, and that leaving
 * the find-users view drops a pending answer. rows reads the names from the list's laid-out
 * children, and pressRowButton finds a row by name and reports its button label after the click.
 */
package com.dradetra.magictags.account;

import static com.dradetra.magictags.account.AccountSteps.accounts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Follow tab: suggested users, search by name, follow and unfollow, the followers and
 * following lists and the profile's counts. The other users get their database entries by
 * logging in through the app's account manager.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowTest {

    @Test
    public void suggestSearchFollowAndUnfollowUpdateListsAndCounts() throws Exception {
        AppHost host = AccountSteps.startOnHomeTab();
        host.logIn("guestuser1", "guestpass1");
        String friendGuid = host.logIn("friendly", "friendpass1");
        // demouser logs in last and becomes the user the tab is shown for; the other two become
        // its suggestions.
        String demoGuid = host.logIn("demouser", "demopass1");

        host.click("Follow");
        // Suggestions hold every other user but not demouser itself, so exactly two rows are
        // expected.
        host.waitFor("the app", () -> rows(host).size() == 2);
        assertTrue(rows(host).contains("friendly"));
        assertTrue(rows(host).contains("guestuser1"));

        ((SearchView) host.foreground().findViewById(R.id.searchView)).setQuery("FRI", false);
        // The uppercase "FRI" still finds "friendly", so the search ignores case and leaves only
        // the matching row.
        host.waitFor("the app", () -> rows(host).equals(List.of("friendly")));

        assertEquals("Unfollow", pressRowButton(host, "friendly"));
        // Following writes true on both sides: under demouser's following and under friendly's
        // followers.
        assertEquals(Boolean.TRUE, host.read("users/" + demoGuid + "/following/" + friendGuid).getValue(Boolean.class));
        assertEquals(Boolean.TRUE, host.read("users/" + friendGuid + "/followers/" + demoGuid).getValue(Boolean.class));

        host.click("Following");
        host.waitFor("the app", () -> rows(host).equals(List.of("friendly")));

        host.click("Followers");
        // Nobody follows demouser yet, so the Followers view shows its empty message rather than a
        // list.
        assertTrue(host.screenTexts().contains("You have no followers yet."));
        accounts().addFollowingToUser(friendGuid, demoGuid); // friendly follows back
        // The Followers list picks up the database change made just above without the tab being
        // reopened.
        host.waitFor("the app", () -> rows(host).equals(List.of("friendly")));

        host.click("Following");
        assertEquals("Follow", pressRowButton(host, "friendly"));
        host.waitFor("the app", () -> host.screenTexts().contains("You are not following anyone yet."));
        assertTrue(rows(host).isEmpty());
        // Unfollowing the only followed user removes the whole following node, so reading it gives
        // null rather than an empty map.
        assertNull(host.read("users/" + demoGuid + "/following").getValue(Object.class));

        host.click("Profile");
        // friendly still follows back, so the followers count is 1 and the following count is 0
        // after the unfollow.
        host.waitFor("the app", () -> "1".equals(text(host, R.id.profile_follows_count))
                && "0".equals(text(host, R.id.profile_following_count)));
    }

    @Test
    public void searchAnswersTheLatestTextAndOnlyOnTheFindUsersTab() throws Exception {
        AppHost host = AccountSteps.startOnHomeTab();
        host.logIn("guestuser1", "guestpass1");
        host.logIn("friendly", "friendpass1");
        host.logIn("demouser", "demopass1");
        host.click("Follow");
        host.waitFor("the app", () -> rows(host).size() == 2);
        SearchView search = host.foreground().findViewById(R.id.searchView);

        search.setQuery("f", false);
        search.setQuery("fx", false); // typed while the search for "f" runs
        // The list must show the answer for "fx", which matches no one; a late answer for "f"
        // would show friendly and make the next check fail.
        host.settle(Duration.ofMillis(500));
        assertTrue(rows(host).isEmpty());

        search.setQuery("g", false);
        host.waitFor("the app", () -> rows(host).equals(List.of("guestuser1")));
        search.setQuery("gx", false); // no user name starts so
        host.settle(Duration.ofMillis(500));
        assertTrue(rows(host).isEmpty());

        search.setQuery("fri", false);
        // The click comes before the "fri" answer arrives; that answer must not fill the Followers
        // view.
        host.click("Followers"); // before the search answers
        host.settle(Duration.ofMillis(500));
        assertTrue(host.screenTexts().contains("You have no followers yet."));
        assertTrue(rows(host).isEmpty());
    }

    /** The user names the list shows, in order. */
    private static List<String> rows(AppHost host) {
        RecyclerView list = host.foreground().findViewById(R.id.followRecyclerview);
        List<String> names = new ArrayList<>();
        // A missing or hidden list counts as no rows, which the checks on the empty-message views
        // rely on.
        if (list == null || !list.isShown()) {
            return names;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.userName)).getText().toString());
        }
        return names;
    }

    /** Presses the Follow/Unfollow button of the user's row; returns what the button reads after. */
    private static String pressRowButton(AppHost host, String userName) {
        RecyclerView list = host.foreground().findViewById(R.id.followRecyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            // contentEquals compares the label's CharSequence directly, without converting it to a
            // String first.
            if (userName.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.userName)).getText())) {
                Button button = list.getChildAt(i).findViewById(R.id.actionBtn);
                button.performClick();
                // Settling lets the click's effect reach the button text before it is read.
                host.settle(Duration.ofMillis(100));
                return button.getText().toString();
            }
        }
        throw new AssertionError("no row for " + userName + " in " + rows(host));
    }

    private static String text(AppHost host, int id) {
        return ((TextView) host.foreground().findViewById(id)).getText().toString();
    }
}
