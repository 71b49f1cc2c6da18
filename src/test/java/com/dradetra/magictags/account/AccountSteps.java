package com.dradetra.magictags.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.ThyngAccountManager;
import com.dradetra.magictags.views.alerts.SnackAlert;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Steps the account tests share: start the app on the Home tab, type, tap, answer alerts and
 * read dialogs.
 */
final class AccountSteps {

    private AccountSteps() {
    }

    /** Starts the service stand-in, clears the database and the alert, and shows the Home tab. */
    static AppHost startOnHomeTab() throws Exception {
        AppHost.startServices();
        // Clearing the whole database keeps entries from an earlier test out of lists, counts and
        // log ins.
        FirebaseDatabase.getInstance().getReference().removeValue();
        // An alert left from an earlier test is cleared first, since the next alert only shows
        // once the shown one is dismissed.
        SnackAlert.dismiss();
        AppHost host = new AppHost();
        host.launch(null);
        Activity welcome = host.settle(Duration.ofSeconds(2));
        // Skip finishes the welcome screen; the wait below returns the Home screen that was under
        // it.
        host.click("Skip");
        waitUntilFinished(host, welcome);
        return host;
    }

    /** Waits until the given activity has finished and the one below is back in front. */
    static Activity waitUntilFinished(AppHost host, Activity activity) throws Exception {
        // Compares by identity, so any other activity in front ends the wait.
        host.waitFor("the screen to close", () -> host.foreground() != activity);
        return host.settle(Duration.ofMillis(100));
    }

    static void type(AppHost host, int id, String text) {
        ((EditText) host.foreground().findViewById(id)).setText(text);
    }

    static Activity tap(AppHost host, int id) {
        host.foreground().findViewById(id).performClick();
        return host.settle(Duration.ofMillis(100));
    }

    /** Answers the shown alert as the user does with its OK button, so the next one can show. */
    static void dismissAlert(AppHost host) {
        SnackAlert.dismiss();
        host.settle(Duration.ofMillis(500));
    }

    static Dialog latestDialog() {
        // Runs pending main looper work first, so a dialog that the last click posted already
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The texts a dialog shows. */
    static List<String> dialogTexts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        AppHost.collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    static ThyngAccountManager accounts() {
        // The account manager comes from the application, so tests read and change the same state
        // the screens use.
        return AnalyticsApplication.getAccountManager();
    }
}
