/*
 * Registers a new account and then logs straight into it. The sign-up button passes the three
 * fields to signUp, which checks user name, password and email in that order and stops at the
 * first failure, each check showing its own snackbar. Valid input disables the button and shows
 * the spinner, then creates the user through the ThyngAccountManager singleton. On success it logs
 * in with the same credentials, and only after both calls succeed does it finish with RESULT_OK.
 * The terms-of-service and privacy links open ViewSiteActivity with a title and URL extra and log
 * the tap.
 */
package com.dradetra.magictags.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradetra.magictags.R;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.ThyngAccountManager;
import com.dradetra.magictags.application.ThyngAnalyticsManager;
import com.dradetra.magictags.application.api.ThyngAccountApi;
import com.dradetra.magictags.utils.AlertHelper;

import timber.log.Timber;

public class SignupActivity extends AppCompatActivity {

    private static final String TAG = SignupActivity.class.getSimpleName();

    /**
     * Sent to analytics from onStart each time the screen becomes visible.
     */
    private final String TRACKER_SCREEN_NAME = "SignUpView";

    /**
     * Names of 1 to 4 characters are rejected as too short; a 5-character name passes.
     */
    private static final int MINIMUM_USER_NAME_SIZE = 5;

    /**
     * Passwords under 6 characters are rejected, e.g. "abc12" (5) fails and "abc123" passes.
     */
    private static final int MINIMUM_PASSWORD_SIZE = 6;

    private Button btSignUp;
    private EditText etUsername;
    private EditText etPassword;
    private EditText etEmail;
    private TextView privatePolicyWeb;
    private TextView tosWeb;

    private LinearLayout mainLinearLayout;

    /**
     * Used for the follow-up login; account creation itself goes through
     * ThyngAccountManager.getInstance().
     */
    private ThyngAccountManager userAccountManager;

    private View loadingSpinner;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView toolBarTitle = findViewById(R.id.title_toolbar);


        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // Blanks the action bar's own title so only the custom toolbar TextView shows the screen
        // title.
        actionBar.setTitle("");
        toolBarTitle.setText(getString(R.string.signup_toolbar_title));

        btSignUp = findViewById(R.id.bt_signup);
        etUsername = findViewById(R.id.et_username_signup);
        etPassword = findViewById(R.id.et_password_signup);
        etEmail = findViewById(R.id.et_email_signup);
        mainLinearLayout = findViewById(R.id.ll_main);
        privatePolicyWeb = findViewById(R.id.private_policy);
        tosWeb = findViewById(R.id.tos);

        loadingSpinner = findViewById(R.id.loading_spinner);
        // Clears the spinner's background so the form beneath stays visible while it spins.
        loadingSpinner.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        userAccountManager = AnalyticsApplication.getAccountManager();

        btSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the soft keyboard on every tap, before validation runs.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // Text is passed untrimmed; empty fields arrive as empty strings, which the
                // validators reject with the "required" messages.
                signUp(etUsername.getText().toString(),
                        etPassword.getText().toString(),
                        etEmail.getText().toString());
            }
        });
        tosWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ViewSiteActivity reads these two extras for its title bar and the page it loads.
                Intent i = new Intent(SignupActivity.this, ViewSiteActivity.class);
                i.putExtra(ViewSiteActivity.URL_TITLE_KEY, getString(R.string.terms_of_service));
                i.putExtra(ViewSiteActivity.URL_KEY, getResources().getString(R.string.terms_of_service_url));
                SignupActivity.this.startActivity(i);

                // Logged after the page activity is launched; the privacy link below follows the
                // same pattern.
                ThyngAnalyticsManager.trackThyngTermsOfServiceTapped();
            }
        });

        privatePolicyWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SignupActivity.this, ViewSiteActivity.class);
                i.putExtra(ViewSiteActivity.URL_TITLE_KEY, getString(R.string.privacy_title));
                i.putExtra(ViewSiteActivity.URL_KEY, getResources().getString(R.string.privacy_policy_url));
                SignupActivity.this.startActivity(i);

                ThyngAnalyticsManager.trackThyngPrivacyPolicyTapped();

            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        //send this activity's name to analytics
        ThyngAnalyticsManager.trackScreen(TRACKER_SCREEN_NAME);
    }

    public void signUp(final String username, final String password, final String email) {
        // Short-circuit evaluation runs only up to the first failing check, so at most one
        // validation snackbar appears per tap. For example, a short name with a bad email reports
        // only the name.
        if (!isUsernameValid(username) || !isPasswordValid(password) || !isEmailValid(email)) {
            return;
        }

        // The button stays disabled across both network calls, so repeated taps cannot start a
        // second account creation.
        showLoadingSpinner(true);
        btSignUp.setEnabled(false);

        // Creation and login are nested: the login request is sent only from the creation success
        // callback, so the spinner stays up through both.
        ThyngAccountManager.getInstance().createUser(username, password, email, new ThyngAccountApi.ThyngAccountResponseCallback() {
            @Override
            public void onSuccess(Boolean result) {
                // Reuses the credentials just validated and registered, so the user does not have
                // to sign in separately.
                userAccountManager.loginUser(username, password, new ThyngAccountApi.ThyngAccountResponseCallback() {
                    @Override
                    public void onSuccess(Boolean result) {
                        showLoadingSpinner(false);
                        btSignUp.setEnabled(true);

                        //finish this activity since signup and login has succeeded
                        //and pass back a result OK to the calling activity
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        SignupActivity.this.finish();
                        // Runs after finish(), which only schedules teardown, so the success event
                        // is still recorded.
                        ThyngAnalyticsManager.trackThyngSignupSuccessful(username);
                    }

                    @Override
                    public void onError(int errorCode, String errorString) {
                        showLoadingSpinner(false);
                        btSignUp.setEnabled(true);
                        // The account already exists at this point; only the login step failed,
                        // and the message reflects that rather than a signup failure.
                        Timber.e(getString(R.string.error_during_login_after_signup_msg));
                        AlertHelper.showSnackAlertIfNotAlreadyShowing(mainLinearLayout, AlertHelper.ALERT_TYPE_ERROR, getString(R.string.error_during_login_after_signup_msg));
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorString) {
                showLoadingSpinner(false);
                btSignUp.setEnabled(true);
                // Unlike the login failure path, the errorString from the callback is both logged
                // and shown to the user as is.
                Timber.e(errorString);
                AlertHelper.showSnackAlertIfNotAlreadyShowing(mainLinearLayout, AlertHelper.ALERT_TYPE_ERROR, errorString);
            }
        });

    }

    /**
     * Handle toolbar options
     *
     * @param item - MenuItem chosen
     * @return boolean for action taken/not taken
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow behaves like the system back button, so it also goes through the
                // reset in onBackPressed.
                onBackPressed(); //go to previous activity
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Restores the idle state in case back is pressed while a signup or login request is
        // pending.
        showLoadingSpinner(false);
        btSignUp.setEnabled(true);
        super.onBackPressed();
    }

    public boolean isUsernameValid(String username) {
        boolean valid = false;
        // TextUtils.isEmpty treats null and "" alike, so both get the "required" message.
        if (TextUtils.isEmpty(username)) {
            AlertHelper.showSnackAlertIfNotAlreadyShowing(mainLinearLayout, AlertHelper.ALERT_TYPE_ERROR, getString(R.string.error_user_name_required));
        } else if (username.length() < MINIMUM_USER_NAME_SIZE) {
            AlertHelper.showSnackAlertIfNotAlreadyShowing(mainLinearLayout, AlertHelper.ALERT_TYPE_ERROR, getString(R.string.error_user_name_too_short));
        } else {
            // Valid names return here; the two error branches fall through to the final return
            // with false.
            valid = true;
            return valid;
        }
        return valid;
    }

    public boolean isEmailValid(String email) {
        boolean valid = false;
        if (TextUtils.isEmpty(email)) {
            AlertHelper.showSnackAlertIfNotAlreadyShowing(mainLinearLayout, AlertHelper.ALERT_TYPE_ERROR, getString(R.string.error_email_required));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            AlertHelper.showSnackAlertIfNotAlreadyShowing(mainLinearLayout, AlertHelper.ALERT_TYPE_ERROR, getString(R.string.error_invalid_email));
        } else {
            valid = true;
        }
        return valid;
    }

    public boolean isPasswordValid(String password) {
        boolean valid = false;
        if (TextUtils.isEmpty(password)) {
            AlertHelper.showSnackAlertIfNotAlreadyShowing(mainLinearLayout, AlertHelper.ALERT_TYPE_ERROR, getString(R.string.error_password_required));
        } else if (password.length() < MINIMUM_PASSWORD_SIZE) {
            AlertHelper.showSnackAlertIfNotAlreadyShowing(mainLinearLayout, AlertHelper.ALERT_TYPE_ERROR, getString(R.string.error_password_too_short));
        } else {
            valid = true;
        }
        return valid;
    }

    private void showLoadingSpinner(boolean show) {
        // GONE rather than INVISIBLE, so the hidden spinner takes no layout space.
        loadingSpinner.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
