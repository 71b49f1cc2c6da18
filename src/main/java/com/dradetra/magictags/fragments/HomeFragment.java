/*
 * Runs the home screen. onCreateView inflates the layout, gets the account, database and purchase
 * managers from AnalyticsApplication, and wires the buttons to the shared onClick dispatcher.
 * onResume runs on every return to this screen: it rebuilds the image slider from the database
 * manager's slider list, replaces the login/sign-up row with a greeting when a user is logged in,
 * and refreshes store listings. The launch helpers check network availability, and then ARCore
 * support or camera permission, before starting an activity; otherwise they show a snackbar.
 * recordEvent builds an event query URL and sends it as a background GET through PostTask.
 */
package com.dradetra.magictags.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.glide.slider.library.Indicators.PagerIndicator;
import com.glide.slider.library.SliderLayout;
import com.glide.slider.library.SliderTypes.BaseSliderView;
import com.google.ar.core.ArCoreApk;
import com.dradetra.magictags.R;
import com.dradetra.magictags.activities.HomeScreenActivity;
import com.dradetra.magictags.activities.WelcomeActivity;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.ThyngAccountManager;
import com.dradetra.magictags.application.ThyngAnalyticsManager;
import com.dradetra.magictags.application.ThyngDatabaseManager;
import com.dradetra.magictags.application.data.ThyngSliderItem;
import com.dradetra.magictags.application.purchase.InAppPurchaseManager;
import com.dradetra.magictags.surfaces.activities.ThyngSurfacesActivity;
import com.dradetra.magictags.targets.activities.VideoPlaybackActivity;
import com.dradetra.magictags.views.alerts.SnackAlert;
import com.dradetra.magictags.views.slider.ThyngTextSliderView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import timber.log.Timber;

/**
 * A fragment containing the main view interaction.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Screen names passed to ThyngAnalyticsManager.trackScreen: the first on every onStart, the
     * second just before the scanner activity opens.
     */
    private final String TRACKER_SCREEN_NAME = "MainView";
    private final String TRACKER_SCANNER_SCREEN_NAME = "ScannerView";
    /**
     * recordEvent concatenates this constant and the next two into the event URL; the base already
     * ends in "guid=", so this value follows it directly.
     */
    private final String MAGICTAGS_META_DATA = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";
    private final String MAGICTAGS_BASE_URL = "http://www.events.example/mtevent.aspx?guid=";
    private final String MAGICTAG_KEY = "YOUR_API_KEY";
    /**
     * Filled from Settings.Secure.ANDROID_ID in onCreateView; until then it is empty, and
     * recordEvent would send an empty deviceid.
     */
    private String androidID = "";

    private View rootView;
    // UI Elements
    private TextView targetModeBtn;
    private Button loginBtn;
    private Button signUpBtn;
    /**
     * Holds the login and sign-up buttons; it becomes INVISIBLE once a user is logged in.
     */
    private LinearLayout buttonRowLayout;
    /**
     * Made visible by displayLoginName, which also puts the greeting into loginNameTxtView.
     */
    private LinearLayout userNameLayout;
    private ImageView info;
    private ImageView centerTap;
    private TextView loginNameTxtView;
    private TextView versionTxtView;
    private SliderLayout sliderShow;

    private ImageView shopButton;
    /**
     * All three managers come from AnalyticsApplication in onCreateView; the database and purchase
     * managers are null-checked before use.
     */
    private ThyngAccountManager userAccountManager;
    private ThyngDatabaseManager thyngDatabaseManager;
    private InAppPurchaseManager inAppPurchaseManager;

    /**
     * Request codes for startActivityForResult; the distinct values tell a login launch apart from
     * a sign-up launch.
     */
    class RequestCode {
        static final int LOG_IN_REQUEST = 1000;
        static final int SIGN_UP_REQUEST = 2000;
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Arguments are attached only when non-null, so a null Bundle gives the same fragment as the
     * no-argument factory.
     */
    public static HomeFragment newInstance(Bundle args) {
        HomeFragment fragment = new HomeFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment after
     * configuration changes or process death.
     */
    public HomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false: the container only supplies layout parameters, and the fragment
        // manager adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        userAccountManager = AnalyticsApplication.getAccountManager();
        thyngDatabaseManager = AnalyticsApplication.getDatabaseManager();
        inAppPurchaseManager = AnalyticsApplication.getInAppPurchaseManager();

        targetModeBtn = rootView.findViewById(R.id.target_mode_btn);
        targetModeBtn.setOnClickListener(this);
        loginBtn = rootView.findViewById(R.id.login_button);
        loginBtn.setOnClickListener(this);
        signUpBtn = rootView.findViewById(R.id.signup_button);
        signUpBtn.setOnClickListener(this);
        buttonRowLayout = rootView.findViewById(R.id.button_row);
        userNameLayout = rootView.findViewById(R.id.user_name_row);
        info = rootView.findViewById(R.id.info_button);
        info.setOnClickListener(this);
        centerTap = rootView.findViewById(R.id.thyng_tap);
        centerTap.setOnClickListener(this);
        loginNameTxtView = rootView.findViewById(R.id.login_name);
        versionTxtView = rootView.findViewById(R.id.version);
        // The version text is hard-coded here and again in the logo dialog below, so both must
        // change together.
        versionTxtView.setText("5.0");

        // get references to Slider UI elements
        sliderShow = rootView.findViewById(R.id.image_slider);

        // get reference to Thyng store button
        shopButton = rootView.findViewById(R.id.shop_button);
        shopButton.setOnClickListener(this);

        // click on icon brings up version dialog
        ImageView topLogo = rootView.findViewById(R.id.image_top_logo);
        // Tapping the logo shows the app name and the formatted version string in a dialog, which
        // its negative button dismisses.
        topLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog versionAlert = new AlertDialog.Builder(getActivity())
                        .create();
                versionAlert.setTitle(R.string.app_name);
                versionAlert.setMessage(String.format(getResources().getString(R.string.thyng_version),
                        "5.0"));
                versionAlert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.
                        button_dismiss), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // versionAlert is effectively final, which lets this inner listener
                        // capture it.
                        versionAlert.dismiss();
                    }
                });

                versionAlert.show();
            }
        });

        // ANDROID_ID is read on every view creation and stored for recordEvent's deviceid
        // parameter.
        String thisAndroidID = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        setAndroidID(thisAndroidID);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        ThyngAnalyticsManager.trackScreen(TRACKER_SCREEN_NAME);
    }

    /**
     * Runs on every return to this screen, so the slider, greeting and store listings pick up
     * changes made in activities started from here.
     */
    @Override
    public void onResume() {
        super.onResume();

        // create the image slider show
        initImageSlider();

        // if the user has logged in, display their username
        // and don't show the login or sign up buttons
        if (userAccountManager.isLoggedIn()) {
            // The resource is a format template; for example, "Hello %s" with user "ann" gives
            // "Hello ann", and displayLoginName then appends "!".
            String loginName = String.format(getString(R.string.hello_user_msg),
                    userAccountManager.getCurrentUserName());

            hideLoginAndSignUp();
            displayLoginName(loginName);
        }

        // update Thyng store listings
        updateInAppProductListings();
    }

    /**
     * Single dispatcher for the listeners set in onCreateView; any other id is only logged.
     */
    @Override
    public void onClick(View view) {
        // call appropriate function for each button
        switch (view.getId()) {
            case R.id.shop_button:
                showThyngStore();
                break;
            case R.id.target_mode_btn:
                startTargetActivity(view);
                break;
            case R.id.thyng_tap:
                startSurfaceActivity(view);
                break;
            case R.id.login_button:
                startLogin(view);
                break;
            case R.id.signup_button:
                startSignUp(view);
                break;
            case R.id.info_button:
                startThyngInfo(view);
                break;
            default:
                Timber.d("Unhandled view with id: %s, tag: %s", view.getId(), view.getTag());
                break;
        }
    }

    /**
     * Sets the current activity on the in app purchase manager
     * and updates product listings.
     */
    private void updateInAppProductListings() {
        // Update Thyng store listings
        if (inAppPurchaseManager != null) {
            // The activity is set before the listing update, so the manager works with this
            // fragment's current activity, which changes when the activity is recreated.
            inAppPurchaseManager.setCurrentActivity(getActivity());
            inAppPurchaseManager.updateProductIDListings();
        }
    }

    private void startLogin(View view) {
        Intent intent = new Intent(getActivity(), com.dradetra.magictags.activities.LoginActivity.class);
        // The login result returns to this fragment tagged with LOG_IN_REQUEST; onResume re-reads
        // the login state afterwards.
        startActivityForResult(intent, RequestCode.LOG_IN_REQUEST);
    }

    private void startSignUp(View view) {
        Intent intent = new Intent(getActivity(), com.dradetra.magictags.activities.SignupActivity.class);
        startActivityForResult(intent, RequestCode.SIGN_UP_REQUEST);
    }

    private void startThyngInfo(View view) {
        Intent intent = new Intent(getActivity(), WelcomeActivity.class);
        startActivity(intent);
        ThyngAnalyticsManager.trackThyngMainInfoButtonClicked();
    }

    private void hideLoginAndSignUp() {
        // INVISIBLE, unlike GONE, keeps the row's space, so the views below do not shift.
        buttonRowLayout.setVisibility(View.INVISIBLE);
    }

    private void displayLoginName(String loginName) {
        String displayName = loginName + "!";
        userNameLayout.setVisibility(View.VISIBLE);
        loginNameTxtView.setText(displayName);
    }

    /**
     * The network is checked before ARCore support; the surfaces click is recorded whenever the
     * network is up, even when the device lacks ARCore.
     */
    private void startSurfaceActivity(View view) {
        //check if device supports ARCore
        if (isNetworkAvailable(getActivity())) {
            if(isARCoreCapable(getActivity())) {
                Intent intent = new Intent(getActivity(), ThyngSurfacesActivity.class);
                startActivity(intent);
            } else {
                SnackAlert.showMessage(view, getResources().getString(R.string.device_does_not_support_ar_core));
            }
            ThyngAnalyticsManager.trackThyngMainViewSurfacesClicked();
        } else {
            SnackAlert.showMessage(view, getResources().getString(R.string.unable_to_connect_to_internet));
        }
    }

    /**
     * Without CAMERA permission, this only requests it, using HomeScreenActivity's code, so the
     * host activity receives the result; with permission it tracks the scanner screen and starts
     * VideoPlaybackActivity.
     */
    private void startTargetActivity(View view){
        if(isNetworkAvailable(getActivity())) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.CAMERA},
                        HomeScreenActivity.CAMERA_PERMISSION_REQUEST_CODE);
            } else {
                ThyngAnalyticsManager.trackScreen(TRACKER_SCANNER_SCREEN_NAME);
                Intent intent = new Intent(getActivity(), VideoPlaybackActivity.class);
                startActivity(intent);
            }
            ThyngAnalyticsManager.trackThyngMainViewTargetsClicked();
        } else {
            SnackAlert.showMessage(view, getResources().getString(R.string.unable_to_connect_to_internet));
        }
    }

    /**
     * Restarts auto cycle on the image slider when a dialog is cancelled.
     *
     * @param dialog {@link DialogInterface} of triggering dialog.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Resumes automatic cycling of the slider after any dialog that uses this fragment as its
        // cancel listener is cancelled.
        sliderShow.startAutoCycle();
    }

    /**
     * Passes no product ID, unlike slider clicks, which pass the product of the tapped page.
     */
    private void showThyngStore() {
        showThyngStore(null);
        ThyngAnalyticsManager.trackThyngMainStoreButtonClicked();
    }

    /**
     * Both branches go through runOnUiThread, which runs at once when already on the UI thread, so
     * this works from any thread. When offline, the snackbar anchors to the activity's content
     * view because slider clicks supply no clicked view.
     */
    private void showThyngStore(final String productID) {
        if (isNetworkAvailable(getActivity())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    InAppPurchaseManager.openProductStore(((AppCompatActivity)getActivity()).
                            getSupportFragmentManager(), productID);
                }
            });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SnackAlert.showMessage(getActivity().findViewById(android.R.id.content),
                            HomeFragment.this.getResources().getString(R.string.
                                    unable_to_connect_to_internet));
                }
            });
        }
    }

    /**
     * Rebuilds the slider from scratch on each call; removeAllSliders first stops pages from
     * piling up when onResume runs again. Without a database manager, the slider is GONE instead.
     */
    private void initImageSlider() {
        if (sliderShow != null) {
            // don't display image slider if there is no database manager
            if (thyngDatabaseManager == null) {
                sliderShow.setVisibility(View.GONE);
            } else {
                // display image slider if object is not null
                sliderShow.removeAllSliders();
                sliderShow.setVisibility(View.VISIBLE);
                sliderShow.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);

                // An empty list leaves the slider visible but with no pages.
                List<ThyngSliderItem> sliderItems = thyngDatabaseManager.getThyngSliderList();

                for (ThyngSliderItem sliderItem : sliderItems) {
                    // Each item becomes a text slider view carrying its productId, so a click can
                    // open that product; the page image loads from imageUrl.
                    ThyngTextSliderView textSliderView = new ThyngTextSliderView(getActivity());
                    textSliderView
                            .productId(sliderItem.productId)
                            .setProgressBarVisible(false)
                            .setBackgroundColor(Color.TRANSPARENT)
                            .image(sliderItem.imageUrl);

                    // Every page shares the one listener held in the sliderShowClickListener
                    // field.
                    textSliderView.setOnSliderClickListener(sliderShowClickListener);

                    sliderShow.addSlider(textSliderView);
                }
            }
        }
    }

    /**
     * The cast holds because initImageSlider adds only ThyngTextSliderView pages; the product ID
     * goes to both showThyngStore and analytics.
     */
    private BaseSliderView.OnSliderClickListener sliderShowClickListener = new BaseSliderView.OnSliderClickListener() {
        @Override
        public void onSliderClick(BaseSliderView baseSliderView) {
            ThyngTextSliderView thyngSlider = (ThyngTextSliderView)baseSliderView;
            String productID = thyngSlider.getProductId();
            showThyngStore(productID);

            ThyngAnalyticsManager.trackThyngMainImageSliderItemClicked(productID);
        }
    };

    public void setAndroidID(String val) {
        androidID = val;
    }

    public String getAndroidID() {
        return androidID;
    }

    /**
     * Reports an event to the MagicTag event API.
     */
    public void recordEvent(String passedEvent) {
        // passedDescription is encoded as UTF-8 for the target parameter; the other values are
        // appended unchanged.
        String passedDescription = "";

        String description = "";
        try {
            // UTF-8 is always supported, so the catch is not expected to run; if it did,
            // description would keep its initial value.
            description = URLEncoder.encode(passedDescription, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }

        // For event "scan", the URL is base + meta data + "&deviceid=" + androidID + "&key=" + key
        // + "&action=scan&target=" + the encoded description.
        String magicTagEventURL = MAGICTAGS_BASE_URL + MAGICTAGS_META_DATA + "&deviceid=" + getAndroidID() + "&key=" +
                MAGICTAG_KEY + "&action=" + passedEvent + "&target=" + description;
        // The request runs on a background thread; the fragment does not read the returned string.
        new PostTask().execute(magicTagEventURL);

    }

    /**
     * Inner AsyncTask that issues a single GET for uri[0] and returns the body on success.
     */
    class PostTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {
            // Each call creates a new client.
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = null;
            try {
                response = httpclient.execute(new HttpGet(uri[0]));
                StatusLine statusLine = response.getStatusLine();
                // Only status 200 reads the body, copying it through a byte buffer and decoding it
                // with the platform default charset.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    responseString = out.toString();
                    out.close();
                } else {
                    // Closes the connection.
                    response.getEntity().getContent().close();
                    // For other statuses the entity stream is closed first to release the
                    // connection; the throw then lands in the IOException catch, leaving
                    // responseString null.
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            // null after any non-200 status or failed request, otherwise the response body.
            return responseString;
        }
    }

    public static boolean isARCoreCapable(Context context) {
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(context);

        // isSupported is true only for the SUPPORTED_* states, so unknown or still-checking
        // results count as unsupported.
        return availability.isSupported();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connecting network also counts as available, so a later request can still fail.
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }
}
