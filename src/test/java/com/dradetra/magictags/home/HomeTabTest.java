/*
 * Checks the Home tab's content and buttons against the seeded data, network state, permissions
 * and SDK level. Every test opens the home screen through HomeTestSupport.openHome after
 * freshStart, then clicks buttons or views and inspects what opens. That can be an activity
 * started through the shadow application, a store DialogFragment found by tag, a toast, or a
 * message text anywhere in the window. Store tests first wait until the purchase manager holds
 * both its product ids and SKU details. Network-loss cases come last in a test because goOffline
 * is not undone within it.
 */
package com.dradetra.magictags.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.R;
import com.dradetra.magictags.activities.HomeScreenActivity;
import com.dradetra.magictags.activities.LoginActivity;
import com.dradetra.magictags.activities.SignupActivity;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.surfaces.activities.ThyngSurfacesActivity;
import com.dradetra.magictags.surfaces.views.ThyngSurfaceChannelObjectsDialog;
import com.dradetra.magictags.targets.activities.VideoPlaybackActivity;
import com.glide.slider.library.SliderLayout;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The Home tab: greeting, version, log-in buttons, slider, store, AR and targets buttons. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        HomeTestSupport.freshStart();
    }

    @Test
    public void loggedOutShowsLogInAndSignUpVersionAndVersionDialog() {
        HomeScreenActivity home = HomeTestSupport.openHome(host);
        assertEquals("5.0", ((TextView) home.findViewById(R.id.version)).getText().toString());
        assertTrue(home.findViewById(R.id.button_row).isShown());
        assertFalse(home.findViewById(R.id.user_name_row).isShown());

        // Clicking by label opens the login screen, and Back must bring back the same home
        // instance before the signup button is tried.
        assertTrue(host.click(home.getString(R.string.home_login_button)) instanceof LoginActivity);
        assertEquals(home, host.back());
        assertTrue(host.click(home.getString(R.string.home_signup_button)) instanceof SignupActivity);
        assertEquals(home, host.back());

        // The app name acts as a button here, opening a dialog whose message carries the version.
        host.click(home.getString(R.string.app_name));
        Dialog version = ShadowDialog.getLatestDialog();
        assertTrue(version.isShowing());
        assertEquals("Version 5.0", ((TextView) version.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void loggedInGreetsTheUserInsteadOfTheButtons() throws Exception {
        host.logIn("demouser", "demopass1");
        HomeScreenActivity home = HomeTestSupport.openHome(host);
        assertEquals("Hello demouser!", ((TextView) home.findViewById(R.id.login_name)).getText().toString());
        // The row is checked for INVISIBLE exactly, so it keeps its layout space rather than being
        // removed.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.button_row).getVisibility());
        assertTrue(home.findViewById(R.id.user_name_row).isShown());
    }

    @Test
    public void sliderShowsTheEnabledDatabaseItemsAndAClickOpensTheStoreAtThatProduct() throws Exception {
        // the seed's Space Pack, Dragon and Ocean Pack slides, the Dragon's switched off
        FirebaseDatabase.getInstance().getReference().child("thyng_image_slider_gifs/slide_dragon/enabled").setValue(false);
        // With the dragon slide switched off, two of the seed's three slides stay enabled, so the
        // manager's list must settle at 2 before the screen is opened.
        host.waitFor("slider items", () ->
                AnalyticsApplication.getDatabaseManager().getThyngSliderList().size() == 2);
        HomeScreenActivity home = HomeTestSupport.openHome(host);
        waitForStoreListings();

        SliderLayout slider = home.findViewById(R.id.image_slider);
        ViewPager pages = (ViewPager) slider.getChildAt(0);
        // Page 1 is then the Ocean Pack slide: Space Pack stays at 0, Dragon is dropped, and Ocean
        // Pack moves from 2 to 1.
        assertEquals(2, pages.getAdapter().getCount());
        pages.setCurrentItem(1, false);
        // The short settle lets the pager lay out page 1 without animation before its view is
        // looked up by position.
        host.settle(Duration.ofMillis(50));
        pageView(pages, 1).performClick();
        host.settle(Duration.ofMillis(100));

        DialogFragment store = storeDialog(home);
        assertNotNull("the store opened", store);
        // The store opens at the clicked product, which is passed as the selected-channel argument
        // and shown in its list.
        assertEquals("Ocean Pack", store.getArguments().getString(ThyngSurfaceChannelObjectsDialog.SELECTED_CHANNEL_KEY));
        assertNotNull(HomeTestSupport.findText(store.getView(), "Ocean Pack"));
    }

    @Test
    public void shopButtonOpensTheStoreOnlineAndShowsTheMessageOffline() throws Exception {
        HomeScreenActivity home = HomeTestSupport.openHome(host);
        waitForStoreListings();

        host.click(home.getString(R.string.home_store_button));
        DialogFragment store = storeDialog(home);
        assertNotNull("the store opened", store);
        assertNotNull(HomeTestSupport.findText(store.getView(), home.getString(R.string.object_list_thyng_store_title)));
        assertNotNull(HomeTestSupport.findText(store.getView(), "Space Pack"));
        // The store is dismissed and the app settled, so the offline click below starts with no
        // store showing.
        store.dismiss();
        host.settle(Duration.ofMillis(100));

        HomeTestSupport.goOffline();
        host.click(home.getString(R.string.home_store_button));
        // Offline, the store stays closed and the no-connection text appears somewhere in the
        // window.
        assertNull(storeDialog(home));
        assertNotNull("offline message", HomeTestSupport.findText(home.getWindow().getDecorView(),
                home.getString(R.string.unable_to_connect_to_internet)));
    }

    @Test
    public void arButtonOpensSurfacesOnlyOnlineWithARCore() {
        HomeScreenActivity home = HomeTestSupport.openHome(host);
        View tap = home.findViewById(R.id.thyng_tap);

        tap.performClick();
        // getNextStartedActivity takes the started intent off the shadow's queue, so each check
        // sees only what the latest click started.
        Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(ThyngSurfacesActivity.class.getName(), started.getComponent().getClassName());

        int sdk = Build.VERSION.SDK_INT;
        // With SDK_INT forced to 23, the same click shows the unsupported-ARCore message; the
        // finally puts the real value back even if the click throws, so later steps and tests see
        // the true SDK level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            tap.performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        host.settle(Duration.ofMillis(100));
        assertNotNull(HomeTestSupport.findText(home.getWindow().getDecorView(),
                home.getString(R.string.device_does_not_support_ar_core)));

        HomeTestSupport.goOffline();
        tap.performClick();
        host.settle(Duration.ofMillis(100));
        // Offline, the click starts nothing and shows the no-connection text.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertNotNull(HomeTestSupport.findText(home.getWindow().getDecorView(),
                home.getString(R.string.unable_to_connect_to_internet)));
    }

    @Test
    public void targetsButtonAsksForTheCameraAndOpensTheScannerOnceAllowed() {
        HomeScreenActivity home = HomeTestSupport.openHome(host);
        View targets = home.findViewById(R.id.target_mode_btn);

        targets.performClick();
        // Camera permission was granted by freshStart, so the first click opens the scanner
        // straight away.
        assertEquals(VideoPlaybackActivity.class.getName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());

        // Without the camera: the request goes out and nothing opens until it is answered.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.CAMERA);
        targets.performClick();
        assertEquals("the system permission dialog, not the scanner", "android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(AppHost.app()).getNextStartedActivity().getAction());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        // The request carries the activity's camera request code.
        assertEquals(HomeScreenActivity.CAMERA_PERMISSION_REQUEST_CODE,
                shadowOf(home).getLastRequestedPermission().requestCode);
        String[] camera = {Manifest.permission.CAMERA};
        // The result callback is called directly to play the user's answer: a denial shows the
        // toast and sends the user to the app's details page in system settings.
        home.onRequestPermissionsResult(3000, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission is needed to run this application", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(AppHost.app()).getNextStartedActivity().getAction());

        AppHost.allowPermissions();
        // After permissions are allowed again, a granted answer opens the scanner.
        home.onRequestPermissionsResult(3000, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(VideoPlaybackActivity.class.getName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());

        HomeTestSupport.goOffline();
        targets.performClick();
        host.settle(Duration.ofMillis(100));
        assertNotNull(HomeTestSupport.findText(home.getWindow().getDecorView(),
                home.getString(R.string.unable_to_connect_to_internet)));
    }

    /** The store needs the service's product ids and the billing stand-in's details first. */
    private void waitForStoreListings() throws Exception {
        // Both getters must return non-null; a null from either keeps the poll going.
        host.waitFor("store listings", () ->
                AnalyticsApplication.getInAppPurchaseManager().getSkuDetailsList() != null
                        && AnalyticsApplication.getInAppPurchaseManager().getThyngsProductIDsList() != null);
    }

    /**
     * Returns the store fragment only while its dialog is showing, so a dismissed store, or a
     * fragment still attached without a visible dialog, counts as closed and gives null.
     */
    static DialogFragment storeDialog(Activity activity) {
        DialogFragment store = (DialogFragment) ((AppCompatActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(ThyngSurfaceChannelObjectsDialog.TAG);
        return store != null && store.getDialog() != null && store.getDialog().isShowing() ? store : null;
    }

    private static View pageView(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            ViewPager.LayoutParams params = (ViewPager.LayoutParams) child.getLayoutParams();
            // Decor children are skipped, and a page's left edge sits at position times the pager
            // width; e.g. with a 1080-pixel pager, page 1 starts at 1080. This relies on
            // full-width pages.
            if (!params.isDecor && child.getLeft() == position * pager.getWidth()) {
                return child;
            }
        }
        // A missing match, such as a page not yet laid out, fails the test.
        throw new AssertionError("no page " + position);
    }
}
