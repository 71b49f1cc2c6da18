package com.dradetra.magictags.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.dradetra.magictags.R;
import com.dradetra.magictags.surfaces.ThyngARObjectManager;
import com.dradetra.magictags.surfaces.activities.ThyngSurfacesActivity;
import com.dradetra.magictags.surfaces.utils.SurfacesUtils;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Initial entry screen of the app. It displays the splash screen
 * and then will launch the home screen activity after some delay.
 */
public class SplashScreenActivity extends AppCompatActivity {

	/** Set the delay in milliseconds to display the splash screen. */
	private static long SPLASH_MILLIS = 1000;

    private boolean isFromDeepLink = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //this will hide the status bar at the top of the window
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // When AR object references already exist, the splash layout and timer are skipped and the
        // surfaces screen opens at once.
        if (getNumberOfARObjectReferences() > 0) {
            launchSurfaces();
        } else {
            //show the splash screen
    		setContentView(R.layout.splash_screen);

    		//set the timer
    		Handler handler = new Handler();
    		// The delayed launch checks isFromDeepLink when it fires, so a deep link handled
    		// within the delay stops the default home screen from also opening.
    		handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					//launch the home screen activity
					if(!isFromDeepLink) {
                        Intent homeScreenIntent = new Intent(SplashScreenActivity.this, HomeScreenActivity.class);
                        startActivity(homeScreenIntent);

                        //on first run show the welcome slide show
                        if (SurfacesUtils.isFirstRun(getApplication().getApplicationContext())) {
                            Intent welcomeScreenIntent = new Intent(SplashScreenActivity.this, WelcomeActivity.class);
                            startActivity(welcomeScreenIntent);
                        }
                    }
				}
    		}, SPLASH_MILLIS);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reset on every start so a deep link from an earlier session does not block the timed
        // launch.
        isFromDeepLink = false;

        // Branch init with referring links from this Activity, and deep link if
        // applicable
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener(){
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    try {
                        //check the page key, and if it is a known page send on to home screen
                        //that will take it from there
                        isFromDeepLink = false;
                        // getString throws when "page" is absent; the empty catch below then
                        // leaves isFromDeepLink false and the timer opens the home screen.
                        String value = referringParams.getString("page");
                        if (value != null && (value.equalsIgnoreCase("surfaces")
                                || value.equalsIgnoreCase("targets")
                                || value.equalsIgnoreCase("videos"))) {
                            isFromDeepLink = true;

                            Intent homeScreenIntent = new Intent(SplashScreenActivity.this, HomeScreenActivity.class);
                            // The full referring parameters are passed as indented JSON (two
                            // spaces) for the home screen to interpret.
                            homeScreenIntent.putExtra("deep_link", referringParams.toString(2));
                            startActivity(homeScreenIntent);
                        }
                    } catch (Exception ex) {
                    }
                } else {
                    Timber.i("BRANCH SDK "+error.getMessage());
                }
            }
        }, this.getIntent().getData(), this);
    }

	private int getNumberOfARObjectReferences() {
        ThyngARObjectManager thyngARObjectManager = ThyngARObjectManager.getInstance();
        if (thyngARObjectManager == null) {
            return 0;
        }
        return thyngARObjectManager.getARObjectReferences().size();
    }

    private void launchSurfaces() {
        Intent i = new Intent(getApplicationContext(), ThyngSurfacesActivity.class);
        // Brings an already running surfaces activity to the front instead of creating another
        // copy.
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }
}
