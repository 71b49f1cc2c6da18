/*
 * Tests the dialogs reached from the AR screen's toolbar (web link, follow, info tutorial and
 * store), and two dialogs opened directly: the web view dialog on its error and refresh path, and
 * the choice dialog. Each test opens the screen through the shared SurfacesHost, clicks toolbar
 * labels, waits for dialog views found by id or text, and checks what they load or show. Tests
 * that use a web view install the DeviceWebView shadow, so the last loaded URL and the web view's
 * client can be reached.
 */
package com.dradetra.magictags.surfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.R;
import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;
import com.dradetra.magictags.application.data.UserSearch;
import com.dradetra.magictags.surfaces.views.ThyngMessageChoiceDialog;
import com.dradetra.magictags.surfaces.views.ThyngSurfaceChannelListDialog;
import com.dradetra.magictags.surfaces.views.ThyngSurfaceWebViewDialog;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.time.Duration;

/** The AR screen's web link, follow, info and store dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ScreenDialogsTest {

    /**
     * This key is used both for the friend's user_search record and for the following record the
     * test waits for.
     */
    private static final String FRIEND_UID = "0F3E9B21-7C4D-4A5E-B6F7-2C3D4E5F6A03";

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own host.
     */
    private final SurfacesHost surfaces = new SurfacesHost();

    @Before
    public void setUp() throws Exception {
        SurfacesHost.reset();
    }

    @After
    public void tearDown() {
        SurfacesHost.tearDown();
    }

    @Test
    @Config(shadows = AppHost.DeviceWebView.class)
    public void linkButtonOpensTheSelectedObjectsWebPage() throws Exception {
        surfaces.openFromHome();
        float[] point = surfaces.floorPoint(0.5f, 0.85f);
        surfaces.placeCube(point[0], point[1]);

        surfaces.host.click("Link");
        surfaces.host.waitFor("the web view", () -> surfaces.findInDialogs(R.id.object_webview) != null);
        WebView webView = (WebView) surfaces.findInDialogs(R.id.object_webview);
        // The expected page is the cube's page under the server named by the thyng.server.url
        // property.
        assertEquals(System.getProperty("thyng.server.url") + "/pages/cube.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void followDialogFollowsAFoundUser() throws Exception {
        UserSearch friend = new UserSearch(FRIEND_UID, "friendly");
        friend.order = 1;
        // The search record is written before the screen opens, so the user search can find it.
        FirebaseDatabase.getInstance().getReference().child("user_search").child(FRIEND_UID).setValue(friend);
        // This test logs in because the following record is stored under the current user's id.
        surfaces.openFromHome("demouser", "demopass1");

        surfaces.host.click("Follow");
        surfaces.clickInDialog(R.id.findUsersBtn);
        surfaces.host.waitFor("the found user", () -> surfaces.findInDialogs("friendly") != null);
        // The follow button's label comes from the app's resources, so the test matches whatever
        // text is shown.
        surfaces.clickInDialog(surfaces.activity().getString(R.string.follow_list_btn_name_follow));
        // Success is read from the database: a value under the logged-in user's following node,
        // keyed by the friend's id.
        surfaces.host.waitFor("the following record", () -> surfaces.host.read(
                "users/" + SurfacesHost.uid() + "/following/" + FRIEND_UID).getValue(Object.class) != null);
    }

    @Test
    public void infoButtonShowsTheTutorial() throws Exception {
        surfaces.openFromHome();
        surfaces.host.click("Info");
        String title = surfaces.activity().getString(R.string.title_1);
        surfaces.host.waitFor("the tutorial's first page", () -> surfaces.dialogTexts().contains(title));
    }

    @Test
    public void storeButtonOpensTheProductStore() throws Exception {
        surfaces.openFromHome();
        surfaces.host.click("Store");
        // toString joins all the dialog texts, so each pack name only needs to appear inside some
        // shown text.
        surfaces.host.waitFor("the products", () -> surfaces.dialogTexts().toString().contains("Space Pack")
                && surfaces.dialogTexts().toString().contains("Ocean Pack"));
        // Unlike the check above, contains on the list needs a text exactly equal to "Basics".
        assertFalse("channels are not listed", surfaces.dialogTexts().contains("Basics"));
    }

    @Test
    @Config(shadows = AppHost.DeviceWebView.class)
    public void webPageErrorShowsItsDescriptionUntilRefreshLoadsThePageAgainAndACancelIsPassedOn() throws Exception {
        surfaces.openFromHome();
        ThyngSurfaceObjectData cube = SurfacesHost.cubeData("cube.obj");
        String link = System.getProperty("thyng.server.url") + "/pages/cube.html";
        // The link is set on locally built cube data, so the dialog's loads and the error request
        // can be compared with it.
        cube.setObjectLink(link);
        // A one-element array lets the lambda record the cancel.
        boolean[] cancelled = new boolean[1];
        ThyngSurfaceWebViewDialog.showDialog(surfaces.activity().getSupportFragmentManager(), cube, dialog -> cancelled[0] = true);
        surfaces.host.waitFor("the web view", () -> surfaces.findInDialogs(R.id.object_webview) != null);
        WebView webView = (WebView) surfaces.findInDialogs(R.id.object_webview);

        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(link) : true);
        // The client's error callback is called directly, as the web view would call it when the
        // host lookup fails.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, new WebResourceError() {
            public int getErrorCode() {
                return android.webkit.WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ((TextView) surfaces.findInDialogs(R.id.dialog_message_body)).getText().toString());

        shadowOf(webView).performSuccessfulPageLoadClientCallbacks(); // the next loads succeed
        surfaces.clickInDialog(R.id.webview_refresh_button);
        // A zero duration runs the queued work without moving the clock forward.
        surfaces.host.settle(Duration.ZERO);
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());
        // After a successful reload, the error container is no longer found among the shown views.
        assertNull("error hidden", surfaces.findInDialogs(R.id.dialog_message_container));

        // Back cancels the dialog, which must reach the listener passed to showDialog.
        surfaces.host.back();
        assertTrue("cancel passed on", cancelled[0]);
    }

    @Test
    public void choiceDialogPassesOnACancelAndDialogsWithoutTheirCallbackDoNotCrash() throws Exception {
        surfaces.openFromHome();
        boolean[] cancelled = new boolean[1];
        ThyngMessageChoiceDialog.showDialog(surfaces.activity().getSupportFragmentManager(), "Replay", "Post it?",
                new ThyngMessageChoiceDialog.MessageChoiceDialogCallback() {
                    public void onContinue() {
                    }

                    public void onCancel() {
                        cancelled[0] = true;
                    }
                });
        surfaces.host.waitFor("the choice", () -> surfaces.findInDialogs("Post it?") != null);
        // Backing out must call onCancel on the given callback.
        surfaces.host.back();
        assertTrue("cancel passed on", cancelled[0]);

        // These overloads take no callback, so clicking the dialogs' buttons must still complete
        // without an exception.
        ThyngMessageChoiceDialog.showDialog(surfaces.activity());
        surfaces.clickInDialog(R.id.continue_button);
        ThyngMessageChoiceDialog.dismissDialog();
        ThyngSurfaceChannelListDialog.showDialog(surfaces.activity());
        surfaces.clickInDialog(R.id.add_menu_photo_button);
    }
}
