/*
 * Collects a user name and password, checks that neither is empty, and hands them to the shared
 * account manager to log in. The sign-in button's click handler hides the keyboard and shows an
 * error snackbar for the first empty field. Otherwise it calls signIn, which disables the button
 * and shows the spinner until the manager's callback arrives. A successful login finishes the
 * activity with RESULT_OK for the caller and records the event in analytics. A failure restores
 * the button and spinner and shows a generic error.
 */
package com.dradetra.magictags.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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

/**
 * Activity class for logging in to a Thyng account.
 */
public class LoginActivity extends AppCompatActivity {

    private final String TAG = LoginActivity.class.getSimpleName();

    private EditText userNameEditText;
    private EditText passwordEditText;
    private Button signInButton;

    /**
     * Obtained from the application in onCreate; every login request from this screen goes through
     * this instance.
     */
    private ThyngAccountManager userAccountManager;

    /**
     * Overlay shown only while a login request is outstanding; toggled through showLoadingSpinner.
     */
    private View loadingSpinner;

    private LinearLayout loginLinearLayout;

    /**
     * Sent to analytics each time the activity becomes visible, from onStart.
     */
    private final String TRACKER_SCREEN_NAME = "LogInView"; //screen name for analytics


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView toolBarTitle = findViewById(R.id.title_toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // The action bar's own title is blanked so only the custom toolbar TextView set below
        // shows the screen title.
        actionBar.setTitle(""); // default title
        toolBarTitle.setText(getString(R.string.login_toolbar_title));

        userNameEditText = findViewById(R.id.et_user_name);
        passwordEditText = findViewById(R.id.et_password);
        signInButton = findViewById(R.id.bt_login);
        loginLinearLayout = findViewById(R.id.login_ll);

        loadingSpinner = findViewById(R.id.loading_spinner);
        // Clears the spinner view's background so the form beneath it still shows through while it
        // is visible.
        loadingSpinner.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        userAccountManager = AnalyticsApplication.getAccountManager();

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each value stays null when its field is empty, so the null checks below choose
                // which error to show. Whitespace-only text counts as non-empty and is passed on
                // unchanged.
                String userName = null, passWord = null;
                if (userNameEditText.getText().length() > 0) {
                    userName = userNameEditText.getText().toString();
                }
                if (passwordEditText.getText().length() > 0) {
                    passWord = passwordEditText.getText().toString();
                }
                // The keyboard is hidden on every tap, whether or not validation passes.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // The user name is checked first, so with both fields empty only the user-name
                // message appears.
                if (userName == null) {
                    AlertHelper.showSnackAlertIfNotAlreadyShowing(loginLinearLayout, AlertHelper.ALERT_TYPE_ERROR, getString(R.string.login_must_have_a_user_name_msg));
                } else if (passWord == null) {
                    AlertHelper.showSnackAlertIfNotAlreadyShowing(loginLinearLayout, AlertHelper.ALERT_TYPE_ERROR, getString(R.string.login_must_have_a_password_msg));
                } else {
                    signIn(userName, passWord);
                }
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();

        //send this activity's name to analytics
        ThyngAnalyticsManager.trackScreen(TRACKER_SCREEN_NAME);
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
            // The Up arrow enabled in onCreate behaves like the system back button, so it also
            // passes through the reset in onBackPressed.
            case android.R.id.home:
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
        // Restores the idle state in case back is pressed while a login request is still pending.
        showLoadingSpinner(false);
        signInButton.setEnabled(true);
        super.onBackPressed();
    }

    private void signIn(final String userName, String password) {

        // Disabling the button before the request keeps a second tap from starting another login
        // while this one is pending.
        signInButton.setEnabled(false);
        showLoadingSpinner(true);

        // userName is final because the success callback uses it for analytics after the activity
        // is finished.
        userAccountManager.loginUser(userName, password, new ThyngAccountApi.ThyngAccountResponseCallback() {
            @Override
            public void onSuccess(Boolean result) {
                showLoadingSpinner(false);
                signInButton.setEnabled(true);

                //finish this activity since login has succeeded
                //and pass back a result OK to the calling activity
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                LoginActivity.this.finish();

                // Still runs after finish(), since finish only schedules the activity's teardown.
                ThyngAnalyticsManager.trackThyngLoginSuccessful(userName);
            }

            @Override
            public void onError(int errorCode, String errorString) {
                signInButton.setEnabled(true);
                showLoadingSpinner(false);
                // errorCode and errorString are ignored here; the user always sees the same
                // generic login error.
                AlertHelper.showSnackAlertIfNotAlreadyShowing(loginLinearLayout, AlertHelper.ALERT_TYPE_ERROR, getString(R.string.login_error_msg));
            }
        });
    }

    private void showLoadingSpinner(boolean show) {
        // GONE rather than INVISIBLE, so the hidden spinner takes no layout space.
        loadingSpinner.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
