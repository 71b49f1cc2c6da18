/*
 * Signs up through the sign-up screen reached from the Home tab. A table of six field combinations
 * is entered in order, each showing its own alert, which is dismissed before the next. Next, a
 * user name that already exists is refused by the service. Finally a new name completes the
 * sign-up and returns to the home screen logged in, with a profile and a user_search entry.
 */
package com.dradetra.magictags.account;

import static com.dradetra.magictags.account.AccountSteps.accounts;
import static com.dradetra.magictags.account.AccountSteps.dismissAlert;
import static com.dradetra.magictags.account.AccountSteps.tap;
import static com.dradetra.magictags.account.AccountSteps.type;
import static com.dradetra.magictags.account.AccountSteps.waitUntilFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.R;
import com.dradetra.magictags.activities.HomeScreenActivity;
import com.dradetra.magictags.activities.SignupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign up from the Home tab against the service stand-in: each field check shows its message,
 * a taken user name is refused, a new account ends logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    @Test
    public void signUpFromHomeTabChecksEachFieldThenEndsLoggedIn() throws Exception {
        AppHost host = AccountSteps.startOnHomeTab();
        Activity signup = host.click("Sign Up");
        assertTrue(signup instanceof SignupActivity);

        // Each row breaks one rule while the fields before it are valid, so each message belongs
        // to one check; for example, "abcd" has 4 characters, one short of the 5 required, and
        // "new@magictags" lacks a domain ending.
        String[][] steps = {
                // user name, password, email, message shown
                {"", "secret1", "new@magictags.test", "A user name is required."},
                {"abcd", "secret1", "new@magictags.test", "The user name must be at least 5 characters."},
                {"newuser", "", "new@magictags.test", "A password is required."},
                {"newuser", "12345", "new@magictags.test", "The password must be at least 6 characters."},
                {"newuser", "secret1", "", "An email address is required."},
                {"newuser", "secret1", "new@magictags", "Please enter a valid email address."},
        };
        for (String[] step : steps) {
            type(host, R.id.et_username_signup, step[0]);
            type(host, R.id.et_password_signup, step[1]);
            type(host, R.id.et_email_signup, step[2]);
            tap(host, R.id.bt_signup);
            // step[3] is the assertion message, so a failure names the text that was expected.
            assertTrue(step[3], host.screenTexts().contains(step[3]));
            dismissAlert(host);
        }

        // A taken user name: the service refuses with a message, the user stays logged out.
        type(host, R.id.et_username_signup, "demouser");
        // The password field still holds "secret1" from the last row, so only the name and email
        // are typed again.
        type(host, R.id.et_email_signup, "new@magictags.test");
        tap(host, R.id.bt_signup);
        // The button becomes enabled again once the service has answered, which marks the end of
        // the attempt.
        host.waitFor("the app", () -> host.foreground().findViewById(R.id.bt_signup).isEnabled());
        assertTrue(host.foreground() instanceof SignupActivity);
        assertTrue(host.screenTexts().contains("The user name demouser is already taken."));
        assertFalse(accounts().isLoggedIn());
        dismissAlert(host);

        // Email and password are kept from before; only the name changes to one that is free.
        type(host, R.id.et_username_signup, "newuser");
        tap(host, R.id.bt_signup);
        assertTrue(waitUntilFinished(host, signup) instanceof HomeScreenActivity);
        assertTrue(host.screenTexts().contains("Hello newuser!"));
        // The GUID is set after the screen has closed, so the test waits for it before reading the
        // database.
        host.waitFor("the app", () -> accounts().getCurrentUserGuid() != null);
        String guid = accounts().getCurrentUserGuid();
        host.waitFor("the app", () -> accounts().getUserProfile() != null);
        assertNotNull(host.read("user_search/" + guid).getValue(Object.class));
        assertEquals("newuser", accounts().getUserProfile().username);
    }
}
