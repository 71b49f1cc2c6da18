package com.dradetra.magictags.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.ThyngAccountManager;
import com.dradetra.magictags.application.ThyngDatabaseManager;
import com.dradetra.magictags.application.api.ThyngAccountApi;
import com.dradetra.magictags.views.alerts.SnackAlert;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Steps the account tests share: start the app on the Home tab, type, tap, wait for the
 * stand-in service, read the database, log other users in through the app's own classes.
 */
final class AccountSteps {

    private AccountSteps() {
    }

    /** Starts the service stand-in, clears the database and the alert, and shows the Home tab. */
    static AppHost startOnHomeTab() throws Exception {
        AppHost.startServices();
        FirebaseDatabase.getInstance().getReference().removeValue();
        SnackAlert.dismiss();
        AppHost host = new AppHost();
        host.launch(null);
        Activity welcome = host.settle(Duration.ofSeconds(2));
        host.click("Skip");
        waitUntilFinished(host, welcome);
        return host;
    }

    /** Lets the main looper run until the condition holds (the service answers on other threads). */
    static Activity waitFor(AppHost host, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; screen: " + host.screenTexts());
            }
            Thread.sleep(20);
            host.settle(Duration.ofMillis(50));
        }
        return host.foreground();
    }

    /** Waits until the given activity has finished and the one below is back in front. */
    static Activity waitUntilFinished(AppHost host, Activity activity) throws Exception {
        waitFor(host, () -> host.foreground() != activity);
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
        return AnalyticsApplication.getAccountManager();
    }

    /** The value stored at the path, read as the given model class (null when there is none). */
    static <T> T read(AppHost host, String path, Class<T> type) throws InterruptedException {
        AtomicReference<DataSnapshot> result = new AtomicReference<>();
        ThyngDatabaseManager.getInstance().getThyngDatabaseRef().child(path)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        result.set(dataSnapshot);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
        waitFor(host, () -> result.get() != null);
        return result.get().getValue(type);
    }

    /**
     * Logs the user in through the account manager, as LoginActivity does, and waits until the
     * GUID has come back and the user's profile entry is in the database. Returns the GUID.
     */
    static String logIn(AppHost host, String userName, String password) throws InterruptedException {
        accounts().logoutUser();
        accounts().loginUser(userName, password, new ThyngAccountApi.ThyngAccountResponseCallback() {
            @Override
            public void onSuccess(Boolean result) {
            }

            @Override
            public void onError(int errorCode, String message) {
                throw new AssertionError("log-in of " + userName + " failed: " + message);
            }
        });
        waitFor(host, () -> accounts().getCurrentUserGuid() != null && accounts().getUserProfile() != null);
        return accounts().getCurrentUserGuid();
    }
}
