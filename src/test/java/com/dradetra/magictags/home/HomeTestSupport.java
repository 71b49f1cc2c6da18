package com.dradetra.magictags.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.R;
import com.dradetra.magictags.activities.HomeScreenActivity;
import com.dradetra.magictags.activities.WelcomeActivity;
import com.dradetra.magictags.application.data.SessionReplays;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/**
 * What the home-screen tests share: opening the app from the launcher to the home screen, going
 * offline, and writing test data through the app's own model classes.
 */
final class HomeTestSupport {

    private HomeTestSupport() {
    }

    /** Starts the stand-ins (the database back to its seed) and allows the permissions. */
    static void freshStart() throws Exception {
        // Services reset first, then permissions. idle with ZERO runs the main-looper tasks
        // already due without moving the clock.
        AppHost.startServices();
        AppHost.allowPermissions();
        idle(Duration.ZERO);
    }

    /** Launcher -> splash -> (first-run tutorial, closed) -> home screen. */
    static HomeScreenActivity openHome(AppHost host) {
        host.launch(null);
        // Two seconds covers the splash delay, which DeepLinkTest puts between 500 and 1100 ms.
        Activity shown = host.settle(Duration.ofSeconds(2));
        if (shown instanceof WelcomeActivity) {
            // Back closes the tutorial and resumes the home screen below (the tutorial test
            // covers its Skip button).
            shown = host.back();
        }
        assertTrue("home screen expected, got " + shown, shown instanceof HomeScreenActivity);
        return (HomeScreenActivity) shown;
    }

    static void idle(Duration time) {
        // This advances the main looper's clock by time and runs every task due by then.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(time);
    }

    /** The device loses its network. */
    static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is a disconnected Wi-Fi one that reports itself unavailable, so
        // connectivity checks see no network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
    }

    /** Writes a replay into session_replays under its own id, as a published upload is stored. */
    static SessionReplays putReplay(String id, String authorUid, String authorName, long time) {
        String base = System.getProperty("thyng.server.url");
        // If thyng.server.url is unset, Java concatenation makes the URLs start with "null".
        SessionReplays replay = new SessionReplays(authorUid, authorName, base + "/replays/" + id + ".mp4",
                base + "/replays/" + id + ".png", 0, time, -time, "https://link.thyng.example/open?video_post=" + id);
        // replayUID is set after construction and matches the key the replay is stored under.
        replay.replayUID = id;
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        ref.child("session_replays").child(id).setValue(replay);
        return replay;
    }

    /** A field of a screen's object, such as the callback a fetch answers through. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class. A field declared in a superclass
        // throws NoSuchFieldException.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    static Fragment shownFragment(Activity activity) {
        return ((AppCompatActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.home_frame_container);
    }

    /** Clicks the view with the given id in the foreground activity, then lets the app settle. */
    static Activity clickId(AppHost host, int id) {
        View view = host.foreground().findViewById(id);
        // This fails with the id when the view is missing or hidden, rather than clicking nothing.
        assertTrue("no shown view " + id, view != null && view.isShown());
        view.performClick();
        return host.settle(Duration.ofMillis(100));
    }

    /** The first shown TextView under root whose text is the given one, or null. */
    static TextView findText(View root, String text) {
        // Hidden subtrees are skipped, so text in a hidden view is never found.
        if (root == null || !root.isShown()) {
            return null;
        }
        // contentEquals compares the characters of any CharSequence, so styled text matches too.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
