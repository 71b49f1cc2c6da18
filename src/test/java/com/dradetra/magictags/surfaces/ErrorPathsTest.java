/*
 * Tests of the AR screen when a step is missing or fails. A loaded object with no anchor waits in
 * PREPARED_NO_ANCHOR with a toast, and an anchor queued through queueAnchor before the next load
 * is the one that object lands on. A failed download places nothing, sets ERROR_LOADING, stops the
 * first queued anchor and keeps the next. Sharing while logged out, a media provider that answers
 * no cursor, and a photo dialog with no callback each end in a message or nothing, never a crash.
 */
package com.dradetra.magictags.surfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.R;
import com.dradetra.magictags.application.data.BaseARObjectManager.LoadingStatus;
import com.dradetra.magictags.surfaces.views.ThyngLoadLocalContentDialog;
import com.google.ar.core.Anchor;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What the AR screen's managers do when a step is missing or fails. */
@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest {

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
    public void objectWithoutAnAnchorWaitsForATapAndATapWhileLoadingPlacesItWhenReady() throws Exception {
        surfaces.openFromHome();
        ThyngARObjectManager manager = ThyngARObjectManager.getInstance();

        // prepared with no anchor: it waits, unplaced, and the user is told to tap a surface
        ThyngARObjectManager.addARObjectData(AppHost.app(), SurfacesHost.cubeData("cube.obj"));
        // Loading is asynchronous, so the test waits for the status that means prepared but
        // unplaced.
        surfaces.host.waitFor("the cube to wait for a tap", () -> manager.getLoadingStatus() == LoadingStatus.PREPARED_NO_ANCHOR);
        // Two frames give the renderer a chance to place the cube; it must still be absent
        // afterwards.
        surfaces.frames(2);
        assertTrue(SurfacesHost.placed().isEmpty());
        assertEquals("Tap a surface to place the object", ShadowToast.getTextOfLatestToast());

        // an anchor queued while the next object loads is the one it is placed on
        Anchor tapped = ThyngARSessionManager.getSession().createAnchor(Pose.makeTranslation(0.5f, -1.5f, -2f));
        // Queued before the next object is added, so the load finds this anchor waiting when it is
        // ready.
        manager.queueAnchor(tapped);
        ThyngARObjectManager.addARObjectData(AppHost.app(), SurfacesHost.cubeData("pyramid.obj"));
        surfaces.host.waitFor("the queued placement", () -> SurfacesHost.placed().size() == 1);
        // assertSame demands the very anchor queued, not just one at a similar pose.
        assertSame(tapped, SurfacesHost.placed().get(0).getSceneAnchor());
    }

    @Test
    public void failedDownloadPlacesNothingAndDropsTheQueuedAnchor() throws Exception {
        surfaces.openFromHome();
        ThyngARObjectManager manager = ThyngARObjectManager.getInstance();
        Anchor tapped = ThyngARSessionManager.getSession().createAnchor(Pose.makeTranslation(0, -1.5f, -2f));
        Anchor next = ThyngARSessionManager.getSession().createAnchor(Pose.makeTranslation(0.5f, -1.5f, -2f));
        // Queue order matters: the first anchor belongs to the load about to fail, the second
        // waits for a later one.
        manager.queueAnchor(tapped);
        manager.queueAnchor(next);

        // A file name the download cannot fetch, so the load fails.
        ThyngARObjectManager.addARObjectData(AppHost.app(), SurfacesHost.cubeData("missing.obj"));
        // Either error status ends the wait; the exact one is checked after the frames below.
        surfaces.host.waitFor("the failure", () -> manager.getLoadingStatus() == LoadingStatus.ERROR_LOADING
                || manager.getLoadingStatus() == LoadingStatus.ERROR_READING);
        surfaces.frames(3);
        assertTrue(SurfacesHost.placed().isEmpty());
        // STOPPED shows the failed load's anchor was let go rather than left tracking.
        assertEquals(TrackingState.STOPPED, tapped.getTrackingState());
        // the failed download is reported as such, and the next load's anchor stays queued
        assertEquals(LoadingStatus.ERROR_LOADING, manager.getLoadingStatus());
        assertEquals(TrackingState.TRACKING, next.getTrackingState());
        assertEquals("The object could not be loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingWhileLoggedOutAsksForALogin() throws Exception {
        surfaces.openFromHome();
        // Opened without a login, so sharing takes the logged-out path.
        float[] point = surfaces.floorPoint(0.5f, 0.85f);
        surfaces.placeCube(point[0], point[1]);

        surfaces.host.click("Share");
        surfaces.clickInDialog(R.id.dialog_share_object);
        surfaces.host.waitFor("the login message", () -> surfaces.dialogTexts().contains("Please log in to share objects."));
        surfaces.frames(5);
        // Even after the login message and further frames, nothing was written under
        // view_relative_objects.
        assertEquals(0, surfaces.host.read("view_relative_objects").getChildrenCount());
    }

    @Test
    public void deviceListWithoutAMediaProviderOrACallbackDoesNotCrash() throws Exception {
        surfaces.openFromHome();
        // the media provider answers no cursor: the list says there is nothing
        Robolectric.setupContentProvider(NoMedia.class, MediaStore.AUTHORITY);
        surfaces.host.click("Photo");
        surfaces.host.waitFor("the empty list", () -> surfaces.findInDialogs("No Photos Found") != null);

        // opened without a callback, its add buttons do nothing
        ThyngLoadLocalContentDialog.showDialog(surfaces.activity(), ThyngLoadLocalContentDialog.ImportType.IMAGE);
        // Opened this way the dialog has no callback, so these clicks must neither act nor throw.
        surfaces.clickInDialog(R.id.add_menu_video_button);
        surfaces.clickInDialog(R.id.add_menu_3d_object_button);
    }

    /** The device's media provider when it is unavailable: its queries give no cursor. */
    public static class NoMedia extends AppHost.DeviceMedia {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A null cursor, as a provider that is unavailable would give.
            return null;
        }
    }
}
