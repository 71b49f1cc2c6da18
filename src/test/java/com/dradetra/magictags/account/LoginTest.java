/*
 * Logs in through the login screen reached from the Home tab and checks both outcomes. A good
 * login closes the screen back to home and greets the user. It also writes a users entry and a
 * user_search entry under the user's GUID. A fresh account manager built on the same application
 * then reports the same user. The second test taps the login button with the fields filled one at
 * a time and ends with a wrong password. That attempt leaves the user logged out and the users
 * node absent.
 */
package com.dradetra.magictags.account;

import static com.dradetra.magictags.account.AccountSteps.accounts;
import static com.dradetra.magictags.account.AccountSteps.dismissAlert;
import static com.dradetra.magictags.account.AccountSteps.tap;
import static com.dradetra.magictags.account.AccountSteps.type;
import static com.dradetra.magictags.account.AccountSteps.waitUntilFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.R;
import com.dradetra.magictags.activities.HomeScreenActivity;
import com.dradetra.magictags.activities.LoginActivity;
import com.dradetra.magictags.application.ThyngAccountManager;
import com.dradetra.magictags.application.data.UserSearch;
import com.dradetra.magictags.application.data.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Log in from the Home tab against the service stand-in (seed user demouser / demopass1).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The GUID that the account manager and the database paths must both use for demouser.
     */
    private static final String DEMO_GUID = "5A7D2E90-64C1-4F3B-8A2D-1B2C3D4E5F02";

    @Test
    public void logInFromHomeTabGetsGuidAndProfileEntryAndSurvivesRestart() throws Exception {
        AppHost host = AccountSteps.startOnHomeTab();
        Activity login = host.click("Log In");
        assertTrue(login instanceof LoginActivity);

        type(host, R.id.et_user_name, "demouser");
        type(host, R.id.et_password, "demopass1");
        tap(host, R.id.bt_login);
        assertTrue(waitUntilFinished(host, login) instanceof HomeScreenActivity);
        assertTrue(host.screenTexts().contains("Hello demouser!"));
        assertTrue(accounts().isLoggedIn());

        // The profile arrives after the login screen has closed, so the test waits for it instead
        // of reading it at once.
        host.waitFor("the app", () -> accounts().getUserProfile() != null);
        assertEquals(DEMO_GUID, accounts().getCurrentUserGuid());
        Users profile = host.read("users/" + DEMO_GUID).getValue(Users.class);
        assertEquals("demouser", profile.username);
        assertEquals(DEMO_GUID, profile.uid);
        assertTrue(profile.enabled);
        UserSearch searchEntry = host.read("user_search/" + DEMO_GUID).getValue(UserSearch.class);
        assertEquals("demouser", searchEntry.searchableUsername);

        // The next start of the app finds the same user and GUID.
        ThyngAccountManager restarted = new ThyngAccountManager(AppHost.app());
        // The new manager is built from the same application and must report the stored name and
        // GUID without logging in again.
        assertEquals("demouser", restarted.getCurrentUserName());
        assertEquals(DEMO_GUID, restarted.getCurrentUserGuid());
    }

    @Test
    public void emptyFieldOrWrongPasswordShowsErrorAndStaysLoggedOut() throws Exception {
        AppHost host = AccountSteps.startOnHomeTab();
        host.click("Log In");

        // With both fields empty, the user name is checked first.
        tap(host, R.id.bt_login);
        assertTrue(host.screenTexts().contains("Please enter your user name."));
        dismissAlert(host);

        type(host, R.id.et_user_name, "demouser");
        tap(host, R.id.bt_login);
        assertTrue(host.screenTexts().contains("Please enter your password."));
        dismissAlert(host);

        type(host, R.id.et_password, "wrongpass");
        tap(host, R.id.bt_login);
        // The failure comes back from the service later, so the test waits for the message.
        host.waitFor("the app", () -> host.screenTexts().contains("Log in failed. Please check your user name and password."));
        assertTrue(host.foreground() instanceof LoginActivity);
        assertFalse(accounts().isLoggedIn());
        assertNull(accounts().getCurrentUserGuid());
        // The login button is enabled again after the failed attempt, so the user can retry.
        assertTrue(host.foreground().findViewById(R.id.bt_login).isEnabled());
        // No users node at all: a failed login writes nothing to the database.
        assertNull(host.read("users").getValue(Object.class));
    }
}
