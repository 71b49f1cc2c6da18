package com.dradetra.magictags.surfaces;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.R;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.surfaces.activities.ThyngSurfacesActivity;
import com.dradetra.magictags.surfaces.mesh.ThyngARObject;
import com.google.ar.core.Session;
import com.google.firebase.database.FirebaseDatabase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the AR screen for the surfaces tests: opens it from Home, waits for the asynchronous
 * work (service calls, downloads, GL-thread events) while frames are drawn, and touches the AR
 * view and the dialogs as a user does.
 */
class SurfacesHost {

    final AppHost host = new AppHost();

    /** Fresh stand-ins and app state: empty database, no camera picture. */
    static void reset() throws Exception {
        // With thyng.log set, Robolectric and Timber logs go to stdout. uprootAll comes first, so
        // trees do not pile up from test to test.
        if (System.getProperty("thyng.log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
            timber.log.Timber.uprootAll();
            timber.log.Timber.plant(new timber.log.Timber.DebugTree());
        }
        AppHost.startServices();
        AppHost.allowPermissions();
        // Removing the root clears the whole database, so no records carry over from an earlier
        // test.
        FirebaseDatabase.getInstance().getReference().removeValue();
        Session.showCameraImage(null);
    }

    /** Drops the AR singletons an earlier test's screen left behind (statics outlive a test). */
    static void tearDown() {
        ThyngARObjectManager.deleteInstance();
        com.dradetra.magictags.surfaces.hosting.WorldOSHostedObjectManager.deleteInstance();
        DeepLinkObjectManager.deleteInstance();
        GlobalUserObjectsManager.deleteInstance();
        ThyngARSessionManager.deleteSession();
        Session.showCameraImage(null);
    }

    /** Starts the app and opens the AR screen from Home's start button. */
    ThyngSurfacesActivity openFromHome() throws Exception {
        return openFromHome(null, null);
    }

    /** Starts the app, logs the user in (when given) and opens the AR screen from Home. */
    ThyngSurfacesActivity openFromHome(String user, String password) throws Exception {
        host.launch(null);
        // Lets Home finish loading before Skip is looked for.
        host.settle(Duration.ofSeconds(2));
        host.click("Skip");
        if (user != null) {
            host.logIn(user, password);
        }
        host.click("Tap to start Surfaces");
        // drawFrames returns the activity in front, which must be the AR screen.
        Activity activity = host.drawFrames(3);
        assertTrue("AR screen in front: " + activity, activity instanceof ThyngSurfacesActivity);
        return (ThyngSurfacesActivity) activity;
    }

    ThyngSurfacesActivity activity() {
        return (ThyngSurfacesActivity) host.foreground();
    }

    /** Lets the GL thread run what was queued and a few frames pass. */
    void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            host.drawFrames(1);
        }
    }

    View arView() {
        return activity().findViewById(R.id.surfaces_ar_view);
    }

    /** A point of the floor in view: centre column, low on the AR view (x, y as fractions). */
    float[] floorPoint(float fx, float fy) {
        View view = arView();
        // Pixels in the AR view, e.g. (0.5, 0.85) on a 1080x1920 view gives (540, 1632).
        return new float[]{view.getWidth() * fx, view.getHeight() * fy};
    }

    /** A tap on the AR view at (x, y). */
    void tap(float x, float y) throws Exception {
        // apart from the last touch, so two taps are not taken for a double tap
        host.settle(Duration.ofMillis(400));
        // host.tap takes fractions of the view, so the pixels are divided back: 540 / 1080 = 0.5.
        host.tap(x / arView().getWidth(), y / arView().getHeight());
        frames(3);
    }

    /** The objects placed on the AR view. */
    static List<ThyngARObject> placed() {
        ThyngARObjectManager manager = ThyngARObjectManager.getInstance();
        // A copy, so callers can keep or iterate it while the GL thread changes the manager's
        // list. It is empty once tearDown has dropped the manager.
        return manager == null ? new ArrayList<>() : new ArrayList<>(manager.getARObjectReferences());
    }

    /** A catalogue cube record as the service and the database hold it, with the given model file. */
    static com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData cubeData(String modelFile) {
        String files = System.getProperty("thyng.server.url") + "/files/";
        return new com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData.SurfaceObjectDataBuilder()
                .setPhotoId(101)
                .setObjectName("Cube")
                .setObjectDescription("Cube")
                .setDownloadUrl(files + modelFile)
                .setTextureUrl(files + "cube.jpg")
                .setPhotoUrl(files + "cube_photo.png")
                .setObjectType(com.dradetra.magictags.surfaces.mesh.ThyngObjectType.MESH)
                .setObjectOn(1)
                .create();
    }

    static String uid() {
        return AnalyticsApplication.getAccountManager().getCurrentUserGuid();
    }

    /** The current user's hosted object records. */
    int hostedCount() throws Exception {
        return (int) host.read("view_relative_objects/" + uid()).getChildrenCount();
    }

    // Dialogs

    /** The shown dialog fragments of the foreground activity, the last shown first. */
    List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Fragment fragment : ((AppCompatActivity) host.foreground()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                // getFragments lists in the order the fragments were added; inserting at 0 puts
                // the newest first.
                shown.add(0, ((DialogFragment) fragment).getDialog());
            }
        }
        return shown;
    }

    /** The texts shown in the dialogs, the last shown dialog first. */
    List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : dialogs()) {
            AppHost.collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** Waits until a shown dialog reads the text, then clicks it (or the row holding it). */
    void clickInDialog(String text) throws Exception {
        // Dialogs show asynchronously, so the text is waited for before it is clicked.
        host.waitFor("\"" + text + "\" in a dialog", () -> findInDialogs(text) != null);
        host.click(findInDialogs(text));
    }

    /** Clicks the view of the given id in the last shown dialog that has it. */
    void clickInDialog(int id) throws Exception {
        host.waitFor("view " + id + " in a dialog", () -> findInDialogs(id) != null);
        host.click(findInDialogs(id));
    }

    View findInDialogs(int id) {
        for (Dialog dialog : dialogs()) {
            View view = dialog.getWindow().getDecorView().findViewById(id);
            // isShown skips hidden views, so an id that several dialogs share resolves to the
            // visible one.
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    View findInDialogs(String text) {
        for (Dialog dialog : dialogs()) {
            View view = AppHost.findText(dialog.getWindow().getDecorView(), text);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /** Places the first object of the Basics channel (the cube) on the floor at (x, y). */
    ThyngARObject placeCube(float x, float y) throws Exception {
        // The new cube is taken at index before, so placed() must add at the end.
        int before = placed().size();
        host.click("Channels");
        clickInDialog("Basics");
        clickInDialog("Cube");
        // The tap has to come after the cube reaches PREPARED_NO_ANCHOR; only then does it anchor
        // the cube.
        host.waitFor("the cube to be prepared", () -> ThyngARObjectManager.getInstance().getLoadingStatus()
                == com.dradetra.magictags.application.data.BaseARObjectManager.LoadingStatus.PREPARED_NO_ANCHOR);
        tap(x, y);
        host.waitFor("the cube to be placed", () -> placed().size() == before + 1);
        return placed().get(before);
    }
}
