/*
 * Full-screen host activity with a bottom bar of five tabs, each of which swaps one fragment into
 * a shared container. The visible tab lives in currentFragmentType: tab clicks, back presses, deep
 * links and restored state all set that field and then call switchFragment, which replaces the
 * fragment and repaints the tab icons. onCreate first reads an optional deep-link JSON extra that
 * can open the surfaces or targets screen or pick the video-share tab, then binds the views and
 * chooses the starting tab. The targets screen needs the camera, so its permission request is
 * finished in onRequestPermissionsResult.
 */
package com.dradetra.magictags.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dradetra.magictags.R;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.ThyngAccountManager;
import com.dradetra.magictags.application.ThyngAnalyticsManager;
import com.dradetra.magictags.application.data.SessionReplays;
import com.dradetra.magictags.application.purchase.InAppPurchaseManager;
import com.dradetra.magictags.fragments.FollowFragment;
import com.dradetra.magictags.fragments.HomeFragment;
import com.dradetra.magictags.fragments.ProfileFragment;
import com.dradetra.magictags.fragments.SettingsFragment;
import com.dradetra.magictags.fragments.SocialVideoShareFragment;
import com.dradetra.magictags.surfaces.activities.ThyngSurfacesActivity;
import com.dradetra.magictags.targets.activities.VideoPlaybackActivity;
import com.dradetra.magictags.utils.CameraPermissionHelper;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Activity holds all the social networking fragments
 * These are
 * 1. Home Fragment
 * 2. Profile Fragment
 * 3. Follow Fragment
 * 4. Settings Fragment
 * 5. Video Share Fragment
 *
 */

public class HomeScreenActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = HomeScreenActivity.class.getSimpleName();

    /**
     * The five tabs. The value held in currentFragmentType picks which fragment switchFragment
     * loads and which tab icon gets its filled version.
     */
    public enum fragmentType {
        HOME,
        PROFILE,
        FOLLOW,
        SETTINGS,
        VIDEO_SHARE
    }

    /**
     * Bundle key under which onSaveInstanceState stores the current tab; onCreate reads it back
     * after the activity is recreated.
     */
    public static final String FRAGMENT_TYPE_KEY = "fragment_type_key";
    /**
     * Passed to requestPermissions for the camera; onRequestPermissionsResult acts only on results
     * that carry this code.
     */
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 3000;

    /**
     * The visible tab, set before every switchFragment call; it stays HOME on a fresh launch
     * unless a deep link or saved state changes it.
     */
    private fragmentType currentFragmentType = fragmentType.HOME;

    private RelativeLayout parentLayout;

    /**
     * Bottom tab views, bound in initViews; switchFragment and clearBottomNavSelection toggle
     * their selected state and top icons.
     */
    private TextView homeNavView;
    private TextView profileNavView;
    private TextView followNavView;
    private TextView settingsNavView;
    private TextView socialVideoShareView;

    private ThyngAccountManager userAccountManager;
    private InAppPurchaseManager inAppPurchaseManager;

    /**
     * The fragment last placed in the container; onBackPressed and onSaveInstanceState inspect its
     * type to decide what to do.
     */
    private Fragment fragment;

    /**
     * Video post id from a deep link. Nothing clears it, so every later load of the video-share
     * tab, including tab clicks, hands it to the new fragment.
     */
    private String videoReplayID;
    /**
     * Referring link from a deep link, forwarded to the surfaces screen only when a session link
     * is followed.
     */
    private String linkValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //request full screen activity
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both window calls come before setContentView further down, which is required for
        // requestWindowFeature to take effect.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //handle deep link navigation
        String jsonString = getIntent().getStringExtra("deep_link");
        // Without the extra this is a normal launch and the whole deep-link block is skipped.
        if (jsonString != null) {
            try {
                String landingUserID = null;


                JSONObject propertiesObj = new JSONObject(jsonString);
                // getString throws when "page" is missing, which jumps to the empty catch and
                // drops the link entirely; for example {"session":"abc"} with no page opens
                // nothing and the home tab is shown.
                String landingPage = propertiesObj.getString("page");


                // The remaining keys are optional and are read only when present, so absent ones
                // stay null.
                if (propertiesObj.has("session")) {
                    landingUserID = propertiesObj.getString("session");
                }


                if (propertiesObj.has("video_post")) {
                    videoReplayID = propertiesObj.getString("video_post");
                }


                if (propertiesObj.has("~referring_link")) {
                    linkValue = propertiesObj.getString("~referring_link");
                }


                // Precedence is session first, then video_post, then page. A session link leaves
                // the home screen for surfaces, passing the referring link only when present; a
                // recreated screen (saved state) does not open the linked screen again.
                if (landingUserID != null && savedInstanceState == null) {
                    Intent surfacesIntent = new Intent(this.getApplicationContext(), ThyngSurfacesActivity.class);
                    surfacesIntent.putExtra("deep_link_intent_key_for_userid", landingUserID);
                    if (linkValue != null) {
                        surfacesIntent.putExtra("deep_link_intent_key_for_link", linkValue);
                    }

                    // onCreate keeps running after this, so the home tab is still built underneath
                    // and is what the user sees when returning from surfaces.
                    startActivity(surfacesIntent);
                }
                else if (videoReplayID != null) {
                    // This branch ignores savedInstanceState. On recreation the saved tab read
                    // below overwrites this choice, but videoReplayID is set again from the
                    // intent.
                    currentFragmentType = fragmentType.VIDEO_SHARE;
                    switchFragment();
                }
                else if (landingPage != null && savedInstanceState == null){
                    // Page names are matched ignoring case, so "Surfaces" or "TARGETS" also match;
                    // any other page value simply leaves the home screen.
                    if (landingPage.equalsIgnoreCase("surfaces")){
                        Intent surfacesIntent = new Intent(this.getApplicationContext(), ThyngSurfacesActivity.class);
                        startActivity(surfacesIntent);
                    }
                    else if (landingPage.equalsIgnoreCase("targets")){
                        // This may only ask for camera permission; in that case the targets screen
                        // opens later from onRequestPermissionsResult.
                        startTargetActivity();
                    }
                }

            }
            catch (Exception ex) {}
        }

       // The nav views are bound here, and the switchFragment call at the end of onCreate relies
       // on them to update the tab icons.
       setContentView(R.layout.activity_home_screen);
       initViews();

        // Shared managers from the application class; onResume and onActivityResult use the
        // account manager, so it must be assigned here, before they run.
        userAccountManager = AnalyticsApplication.getAccountManager();
        inAppPurchaseManager = AnalyticsApplication.getInAppPurchaseManager();

        // Zero means no video position was saved. Together with non-null replay data, a non-zero
        // value forces the video-share tab.
        int instanceFragmentType = 0;
        SessionReplays restoreSessionReplay = null;

        if (savedInstanceState != null) {
            // A missing key gives null, which falls back to HOME.
            currentFragmentType =  (fragmentType)savedInstanceState.getSerializable(FRAGMENT_TYPE_KEY);
            if (currentFragmentType == null) {
                currentFragmentType = fragmentType.HOME;
            }

            // Example: saved tab PROFILE, position 3 and replay data present gives VIDEO_SHARE,
            // because the check below overrides the restored tab.
            instanceFragmentType =  savedInstanceState.getInt("social_video_position", 0);
            restoreSessionReplay =  (SessionReplays)savedInstanceState.getSerializable("social_video_replay_data");

        }

        if ((instanceFragmentType != 0) && (restoreSessionReplay != null)) {
            currentFragmentType = fragmentType.VIDEO_SHARE;
        }

        // Loads the starting tab: HOME on a plain launch, otherwise the restored or deep-linked
        // one.
        switchFragment();

    }

    @Override
    public void onResume() {
        super.onResume();

        //check for first time and if there is a value for user guid lets get profile data
        //into the singleton
        if ((userAccountManager.getCurrentUserGuid() != null) && (userAccountManager.getUserProfile() == null)) {
            // Runs on every resume while a user id is known but no profile is held yet, and never
            // runs when there is no user id.
            userAccountManager.getUserProfileData(userAccountManager.getCurrentUserGuid());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The tab goes into the bundle first; for the video-share tab the fragment then adds its
        // own state to the same bundle before the superclass saves.
        outState.putSerializable(FRAGMENT_TYPE_KEY, currentFragmentType);

        // The cast holds because switchFragment assigns the fragment and the tab together, so
        // VIDEO_SHARE always comes with a SocialVideoShareFragment.
        if (currentFragmentType == fragmentType.VIDEO_SHARE) {
            ((SocialVideoShareFragment)fragment).saveInstance(outState);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back unwinds one level at a time: it closes an open video in video share, then leaves a
        // profile video for its list, then reloads the profile from that list, then goes to home.
        // Only on the home tab does back reach the default handling.
        if ((fragment instanceof SocialVideoShareFragment) && (((SocialVideoShareFragment)fragment).isVideoDisplayed())) {
            ((SocialVideoShareFragment)fragment).switchToDisplayVideo(false);
        }
        else if ((fragment instanceof ProfileFragment) && (((ProfileFragment)fragment).isInMyThingTvVideo())) {
            ((ProfileFragment)fragment).switchToVideoList();
        }
        else if ((fragment instanceof ProfileFragment) && (((ProfileFragment)fragment).isInMyThyngTvList())) {
            // Reloading PROFILE puts a new ProfileFragment in place of the one showing the list.
            currentFragmentType = fragmentType.PROFILE;
            switchFragment();
        }
        else if (!(fragment instanceof HomeFragment)){
            currentFragmentType = fragmentType.HOME;
            switchFragment();
        }
        else {
            // None of the fragment transactions here add to a back stack, so the default handling
            // leaves the activity.
            super.onBackPressed();
        }


    }

    /**
     * Static, so any context can use it. It is true only when an active network exists and is
     * connected or connecting; with no active network the info is null and the result is false.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null && ni.isConnectedOrConnecting()) {//connection check
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the camera request is handled. Permission is checked again through the helper
        // rather than by reading grantResults.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (!CameraPermissionHelper.hasCameraPermission(this)) {
                Toast.makeText(this, "Camera permission is needed to run this application", Toast.LENGTH_LONG).show();
                if (!CameraPermissionHelper.shouldShowRequestPermissionRationale(this)) {
                    // Permission denied with checking "Do not ask again".
                    CameraPermissionHelper.launchPermissionSettings(this);
                }
            } else {
                //Start intent to switch to Targets experience
                Intent targetsIntent = new Intent(this.getApplicationContext(), VideoPlaybackActivity.class);
                // The same destination as the granted path in startTargetActivity, reached once
                // the user grants access.
                startActivity(targetsIntent);
            }
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Sign-up and log-in results are only logged on success. Any other code goes to the
        // superclass, which also delivers results to fragments.
        if (reqCode == RequestCode.SIGN_UP_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Timber.d("Thyng signin: " + userAccountManager.isLoggedIn() + userAccountManager.getCurrentUserName());
            }


        }
        else if (reqCode == RequestCode.LOG_IN_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Timber.d("Thyng Login: " + userAccountManager.isLoggedIn() + userAccountManager.getCurrentUserName());
            }

        }
        else {super.onActivityResult(reqCode, resultCode, data);}

    }



    /**
     * Either opens the targets screen now or asks for the camera first. The click is tracked in
     * both cases, even if permission is later denied.
     */
    private void startTargetActivity() {
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST_CODE);
        }
        else {
            Intent intent = new Intent(HomeScreenActivity.this, VideoPlaybackActivity.class);
            startActivity(intent);
        }
        ThyngAnalyticsManager.trackThyngMainViewTargetsClicked();
    }

    /**
     * Binds the five tabs and sends all their clicks to onClick; findViewById only finds them
     * after setContentView has run.
     */
    private void initViews() {

        homeNavView = findViewById(R.id.home);
        profileNavView = findViewById(R.id.profile);
        followNavView = findViewById(R.id.follow);
        settingsNavView = findViewById(R.id.settings);
        socialVideoShareView = findViewById(R.id.videoSharing);
        parentLayout =  findViewById(R.id.home_screen_parent_layout);

        homeNavView.setOnClickListener(this);
        profileNavView.setOnClickListener(this);
        followNavView.setOnClickListener(this);
        settingsNavView.setOnClickListener(this);
        socialVideoShareView.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Each tab reloads only when it is not already current, so tapping the active tab keeps
        // its fragment and its state.
        switch (v.getId()){
            case R.id.home:
                if (currentFragmentType != fragmentType.HOME) {
                    currentFragmentType = fragmentType.HOME;
                    switchFragment();
                }
                break;

            case R.id.videoSharing:
                if (currentFragmentType != fragmentType.VIDEO_SHARE) {
                    currentFragmentType = fragmentType.VIDEO_SHARE;
                    switchFragment();
                }
                break;

            case R.id.profile:
                if (currentFragmentType != fragmentType.PROFILE) {
                    currentFragmentType = fragmentType.PROFILE;
                switchFragment();
                }
                break;

            case R.id.follow:
                if (currentFragmentType != fragmentType.FOLLOW) {
                    currentFragmentType = fragmentType.FOLLOW;
                    switchFragment();
                }
                break;

            case R.id.settings:
                if (currentFragmentType != fragmentType.SETTINGS) {
                    currentFragmentType = fragmentType.SETTINGS;
                    switchFragment();
                }
                break;

            default:
                // Any other id resets to HOME and reloads it even if home is already showing.
                currentFragmentType = fragmentType.HOME;
                switchFragment();
                break;
        }
    }

    /**
     * Each load method builds a new fragment, records it in the fragment field and replaces the
     * container without a back stack, so the previous fragment and its state are dropped.
     */
    private void loadHomeFragment(){
        fragment = HomeFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.home_frame_container, fragment);
        transaction.commit();
    }

    private void loadProfileFragment(){
        fragment =ProfileFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.home_frame_container, fragment);
        transaction.commit();
    }

    private void loadFollowFragment(){
        fragment = FollowFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.home_frame_container, fragment);
        transaction.commit();
    }

    private void loadSettingsFragment(){
        fragment = SettingsFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.home_frame_container, fragment);
        transaction.commit();
    }

    /**
     * With a deep-linked video id the fragment receives it under the "deep_link" argument;
     * otherwise it is created with no arguments.
     */
    private void loadVideoSharingFragment(){
        if (videoReplayID != null) {
            Bundle args;

            args = new Bundle();
            args.putString("deep_link", videoReplayID);

            fragment = SocialVideoShareFragment.newInstance(args);
        }
        else {
            fragment = SocialVideoShareFragment.newInstance();
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.home_frame_container, fragment);
        transaction.commit();
    }

    /**
     * Resets all five tabs to unselected with their outline icons so that switchFragment can then
     * fill just the chosen one.
     */
    private void clearBottomNavSelection(){
        homeNavView.setSelected(false);
        profileNavView.setSelected(false);
        followNavView.setSelected(false);
        settingsNavView.setSelected(false);
        socialVideoShareView.setSelected(false);

        Drawable drawableTop = ContextCompat.getDrawable(this,R.drawable.ic_action_social_home);
        homeNavView.setCompoundDrawablesWithIntrinsicBounds(null,drawableTop,null, null);

        drawableTop = ContextCompat.getDrawable(this,R.drawable.ic_action_social_profile);
        profileNavView.setCompoundDrawablesWithIntrinsicBounds(null,drawableTop,null, null);

        drawableTop = ContextCompat.getDrawable(this,R.drawable.ic_action_sessionreplays);
        socialVideoShareView.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);

        drawableTop = ContextCompat.getDrawable(this,R.drawable.ic_action_social_follow);
        followNavView.setCompoundDrawablesWithIntrinsicBounds(null,drawableTop,null, null);

        drawableTop = ContextCompat.getDrawable(this,R.drawable.ic_action_social_setting);
        settingsNavView.setCompoundDrawablesWithIntrinsicBounds(null,drawableTop,null, null);

    }

    /**
     * Loads the fragment for currentFragmentType, clears every tab and then marks the matching tab
     * selected with its filled icon. Clearing before selecting keeps exactly one tab highlighted.
     */
    private void switchFragment(){
        switch (currentFragmentType) {
            case HOME:
                loadHomeFragment();
                clearBottomNavSelection();
                homeNavView.setSelected(true);

                Drawable drawableTop = ContextCompat.getDrawable(this,R.drawable.ic_action_social_home_fill);
                homeNavView.setCompoundDrawablesWithIntrinsicBounds(null,drawableTop,null, null);
                break;

            case PROFILE:
                loadProfileFragment();
                clearBottomNavSelection();
                profileNavView.setSelected(true);

                drawableTop = ContextCompat.getDrawable(this,R.drawable.ic_action_social_profile_fill);
                profileNavView.setCompoundDrawablesWithIntrinsicBounds(null,drawableTop,null, null);
                break;

            case FOLLOW:
                loadFollowFragment();
                clearBottomNavSelection();
                followNavView.setSelected(true);

                drawableTop = ContextCompat.getDrawable(this,R.drawable.ic_action_social_follow_fill);
                followNavView.setCompoundDrawablesWithIntrinsicBounds(null,drawableTop,null, null);
                break;

            case SETTINGS:
                loadSettingsFragment();
                clearBottomNavSelection();
                settingsNavView.setSelected(true);
                drawableTop = ContextCompat.getDrawable(this,R.drawable.ic_action_social_settings_fill);
                settingsNavView.setCompoundDrawablesWithIntrinsicBounds(null,drawableTop,null, null);
                break;

            case VIDEO_SHARE:
                loadVideoSharingFragment();
                clearBottomNavSelection();
                socialVideoShareView.setSelected(true);

                drawableTop = ContextCompat.getDrawable(this, R.drawable.ic_action_session_replays_fill);
                socialVideoShareView.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
                break;

            default:
                currentFragmentType = fragmentType.HOME;
                loadHomeFragment();
                clearBottomNavSelection();
                homeNavView.setSelected(true);

                drawableTop = ContextCompat.getDrawable(this,R.drawable.ic_action_social_home_fill);
                homeNavView.setCompoundDrawablesWithIntrinsicBounds(null,drawableTop,null, null);
                break;
        }

    }

    //request codes for activity results
    class RequestCode {
        /**
         * Codes matched in onActivityResult; they differ from each other and from
         * CAMERA_PERMISSION_REQUEST_CODE, so results cannot be confused.
         */
        static final int LOG_IN_REQUEST = 1000;
        static final int SIGN_UP_REQUEST = 2000;
    }


}
