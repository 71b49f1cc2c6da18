/*
 * Drives the app from launch to the targets screen and checks the AugmentedImageManager that the
 * screen builds. It checks the manager's target list and image database, the target-object
 * requests and the anchors they hand back, and how shown pictures become loaded ARObjects and are
 * later pruned. Each test opens the screen through openTargetsScreen, which waits until
 * ThyngARSessionManager holds a manager with a valid augmented image session. showAndAwaitObject,
 * objectNamed and trackedImage then find an object or an ARCore image by name. setUp clears the
 * camera picture and any earlier session before the services start, and tearDown backs out of the
 * targets screen if it is still in front.
 */
package com.dradetra.magictags.targets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.R;
import com.dradetra.magictags.application.api.ThyngTargetObjectApi;
import com.dradetra.magictags.application.api.models.ThyngTargetData;
import com.dradetra.magictags.surfaces.ThyngARSessionManager;
import com.dradetra.magictags.surfaces.mesh.ThyngFocusPlane;
import com.dradetra.magictags.surfaces.mesh.ThyngARObject;
import com.dradetra.magictags.surfaces.render.ThyngARSurfaceRenderer;
import com.dradetra.magictags.surfaces.targets.AugmentedImageManager;
import com.dradetra.magictags.targets.activities.VideoPlaybackActivity;
import com.google.ar.core.Anchor;
import com.google.ar.core.AugmentedImage;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The targets screen, opened from Home's Targets button on the ARCore and service
 * stand-ins: the image database from the service's targets, a shown target picture loading its
 * object, a target without an object, and the pruning of objects whose target left the view.
 * Pixels matter: the stand-in camera matches pictures by their pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TargetsScreenTest {

    /**
     * A new host is made for every test, and the helper methods below drive the app through it.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Clearing the picture first means no target can be seen before a test shows one itself.
        Session.showCameraImage(null);
        // a session left by an earlier test would keep the screen from starting its own
        ThyngARSessionManager.deleteSession();
        AppHost.startServices();
        AppHost.allowPermissions();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        Session.showCameraImage(null);
        // A test that failed before reaching the targets screen leaves some other screen in front,
        // and that screen is not backed out of.
        if (host.foreground() instanceof VideoPlaybackActivity) {
            host.back();
        }
    }

    @Test
    public void openingTargetsScreenBuildsImageDatabaseFromServiceTargets() throws Exception {
        AugmentedImageManager manager = openTargetsScreen();

        // the public targets, in the service's order (Demo Card is demouser's own)
        List<String> names = new ArrayList<>();
        // The list keeps the service's order, and the assertion below compares it in order, so any
        // reordering of the targets would fail it.
        for (ThyngTargetData target : manager.getTargetsList()) {
            names.add(target.getObjectNameToDisplay());
        }
        assertEquals(Arrays.asList("poster_cube", "postcard_star", "flyer_video"), names);
        // There is one database image per listed target: three names give three images.
        assertEquals(3, manager.getNumberOfImagesInDB());
        assertTrue(host.screenTexts().contains("Point the camera at a target"));
    }

    @Test
    public void aTargetWithAnEmptyWidthIsLeftOutOfTheImageDatabase() throws Exception {
        AppHost.startServicesWithData("flyer_video | 5 | 5 |", "flyer_video | | 5 |");
        AugmentedImageManager manager = openTargetsScreen();
        // Both counts are asserted, so the list and the database must have the same length here.
        assertEquals(2, manager.getTargetsList().size());
        assertEquals(2, manager.getNumberOfImagesInDB());
    }

    @Test
    public void twoTargetObjectRequestsEachReportTheirOwnAnchor() throws Exception {
        openTargetsScreen();
        // The two anchors sit one metre apart, so each one is a distinct object that assertSame
        // can tell from the other.
        Anchor first = ThyngARSessionManager.getSession().createAnchor(Pose.makeTranslation(0, 0, -1));
        Anchor second = ThyngARSessionManager.getSession().createAnchor(Pose.makeTranslation(1, 0, -1));
        // The callbacks write this map and the waitFor check reads it, so it must be safe across
        // threads.
        Map<Integer, Anchor> reported = new ConcurrentHashMap<>();
        ThyngTargetObjectApi api = new ThyngTargetObjectApi();
        ThyngTargetObjectApi.TargetObjectListResponseCallback callback = new ThyngTargetObjectApi.TargetObjectListResponseCallback() {
            @Override
            public void onSuccess(ThyngTargetObjectApi.TargetObjectListResponse response, int index, Anchor anchor) {
                reported.put(index, anchor);
            }

            // Errors are ignored, so a failed request shows up only as waitFor never seeing two
            // answers.
            @Override
            public void onError(int errorCode, String errorMessage, int index) {
            }
        };
        // The index passed here comes back in onSuccess and keys the map, so each answer matches
        // its request whatever order the answers arrive in.
        api.getTargetObject("poster_cube", 1, first, callback);
        api.getTargetObject("postcard_star", 2, second, callback);
        host.waitFor("both answers", () -> reported.size() == 2);
        // The anchor handed to getTargetObject must come back as the very same object.
        assertSame(first, reported.get(1));
        assertSame(second, reported.get(2));
    }

    @Test
    public void showingTargetPictureLoadsAndShowsItsObject() throws Exception {
        AugmentedImageManager manager = openTargetsScreen();
        ThyngFocusPlane marker = AppHost.focusPlane(host.foreground());
        // The marker starts hidden, before any picture is shown.
        assertTrue(marker.isHidden());

        // the focus marker lies over the target, as large as it is, until its object shows
        Session.showCameraImage(targetPicture(manager, "poster_cube"));
        host.waitFor("the focus marker", () -> !marker.isHidden());
        AugmentedImage poster = trackedImage("poster_cube");
        assertTrue(marker.isActive() && marker.isOverTargetImage());
        // Pose.toMatrix writes a 4x4 matrix as 16 floats, and the marker's parent matrix must
        // equal the picture's centre pose in every element.
        float[] centre = new float[16];
        poster.getCenterPose().toMatrix(centre, 0);
        assertArrayEquals(centre, marker.getMeshParentMatrix(), 1e-6f);
        // Only X and Z are scaled to the picture's extents, so the marker covers the picture; Y is
        // not checked.
        assertEquals(poster.getExtentX(), marker.getMeshScale().getX(), 1e-6f);
        assertEquals(poster.getExtentZ(), marker.getMeshScale().getZ(), 1e-6f);

        ThyngARObject cube = showAndAwaitObject(manager, "poster_cube");
        host.drawFrames(1);
        assertTrue("hidden once the object shows", marker.isHidden());
        assertTrue(cube.getObjectData().getDownloadUrl().endsWith("/files/cube.obj"));
        assertEquals(1, manager.getARObjectReferences().size());
        // the picture's width (8.5 in) reached ARCore in metres
        assertEquals(8.5f * 0.0254f, trackedImage("poster_cube").getExtentX(), 1e-5f);

        // drawn at its anchor, which sits at the picture's centre
        host.drawFrames(2);
        float[] anchorMatrix = new float[16];
        cube.getSceneAnchor().getPose().toMatrix(anchorMatrix, 0);
        // Elements 12 to 14 of the matrix hold the translation, so only the anchor's position is
        // compared with the picture's centre, at a looser 1e-4; the whole anchor matrix is then
        // compared with the mesh's parent matrix.
        assertArrayEquals(Arrays.copyOfRange(centre, 12, 15), Arrays.copyOfRange(anchorMatrix, 12, 15), 1e-4f);
        assertArrayEquals(anchorMatrix, cube.getMeshParentMatrix(), 1e-6f);
    }

    @Test
    public void targetWithoutObjectClearsOnlyThatTarget() throws Exception {
        AugmentedImageManager manager = openTargetsScreen();
        showAndAwaitObject(manager, "poster_cube");
        // The image's ARCore index is the key the manager uses for its targets and objects.
        int posterIndex = trackedImage("poster_cube").getIndex();

        // one frame sees the flyer, whose object the service does not have
        Session.showCameraImage(targetPicture(manager, "flyer_video"));
        // The flyer is drawn for a single frame before the picture is cleared, so clearing its
        // target has to follow from that one sighting.
        host.drawFrames(1);
        Session.showCameraImage(null);
        // trackedImage still finds the flyer after its picture is gone, because getAllTrackables
        // keeps the images the session has already seen.
        int flyerIndex = trackedImage("flyer_video").getIndex();

        // The flyer's entry goes away while the poster keeps both its entry and its loaded object.
        host.waitFor("the flyer target cleared", () -> !manager.containsImageTargetIndex(flyerIndex));
        assertTrue(manager.containsImageTargetIndex(posterIndex));
        assertTrue(manager.hasLoadedObjectForImageIndex(posterIndex));
        assertEquals(1, manager.getARObjectReferences().size());
    }

    @Test
    public void loadOnceTargetObjectStaysWhenTargetsLeaveViewOthersArePruned() throws Exception {
        AugmentedImageManager manager = openTargetsScreen();
        ThyngARObject cube = showAndAwaitObject(manager, "poster_cube");
        ThyngARObject star = showAndAwaitObject(manager, "postcard_star");
        int posterIndex = trackedImage("poster_cube").getIndex();
        int postcardIndex = trackedImage("postcard_star").getIndex();
        Anchor cubeAnchor = cube.getSceneAnchor();

        // the pictures are taken away, but their places are still in view: nothing is pruned
        Session.showCameraImage(null);
        // Three frames with no picture keep both objects: losing the picture alone does not prune
        // anything.
        host.drawFrames(3);
        assertEquals(2, manager.getARObjectReferences().size());

        // the camera turns round (the stand-in's camera itself stays put, so a frame's prune
        // step gets the view of a camera turned 180 degrees about the vertical)
        float[] turnedView = new float[16];
        // The quaternion (x, y, z, w) = (0, 1, 0, 0) is a 180-degree turn about Y; inverting that
        // camera pose gives the view matrix the prune step expects.
        Pose.makeRotation(0, 1, 0, 0).inverse().toMatrix(turnedView, 0);
        // The projection is cloned on the test thread, so the prune call gets the values as they
        // are at this moment.
        float[] projection = ((ThyngARSurfaceRenderer) host.foreground()).getModelProjectionMatrix().clone();
        // Pruning runs on the GL thread, as it would during a frame.
        onGlThread(() -> manager.pruneUntrackedTargetObjects(projection, turnedView));
        // Events that the prune queued on the GL thread run before this empty task, so they are
        // finished before the assertions.
        onGlThread(() -> { });

        // Under the turned view only the cube is pruned; the star keeps its object, its anchor
        // lookup and its image index.
        assertEquals(Arrays.asList(star), manager.getARObjectReferences());
        assertSame(star, manager.findARObjectByAnchor(star.getSceneAnchor()));
        assertTrue(manager.containsImageTargetIndex(postcardIndex));
        assertFalse(manager.containsImageTargetIndex(posterIndex));
        // The pruned cube loses its anchor reference, so the anchor saved earlier is the one
        // checked for STOPPED.
        assertNull(cube.getSceneAnchor());
        assertEquals(TrackingState.STOPPED, cubeAnchor.getTrackingState());
    }

    // Opens the targets screen the way the README's start does and waits for its image database.
    private AugmentedImageManager openTargetsScreen() throws Exception {
        host.launch(null);
        host.settle(Duration.ofSeconds(2));
        host.click("Skip");
        Activity screen = host.click("Targets");
        assertTrue(screen instanceof VideoPlaybackActivity);
        // The manager is read through the session manager, so it is checked for null before its
        // session is asked about.
        host.waitFor("the image database", () -> ThyngARSessionManager.getImageTargetManager() != null
                && ThyngARSessionManager.getImageTargetManager().hasValidAugmentedImageSession());
        return ThyngARSessionManager.getImageTargetManager();
    }

    private ThyngARObject showAndAwaitObject(AugmentedImageManager manager, String name) throws Exception {
        // The picture stays in front of the camera after this returns; callers clear it when they
        // need to.
        Session.showCameraImage(targetPicture(manager, name));
        host.waitFor("the object of " + name, () -> {
            ThyngARObject object = objectNamed(manager, name);
            // The object must be both prepared and anchored; finding it by name alone could return
            // it before it can be drawn.
            return object != null && object.isPrepared() && object.getSceneAnchor() != null;
        });
        return objectNamed(manager, name);
    }

    // The target's picture fetched from the URL the app fetched it from and decoded as the app does.
    private static Bitmap targetPicture(AugmentedImageManager manager, String name) throws Exception {
        for (ThyngTargetData target : manager.getTargetsList()) {
            if (name.equals(target.getObjectNameToDisplay())) {
                // The picture is fetched from the same URL the app used, so its pixels match the
                // image in the database.
                try (InputStream in = new URL(target.getTargetImageUrl()).openStream()) {
                    return BitmapFactory.decodeStream(in);
                }
            }
        }
        // An unknown name fails the test instead of showing no picture.
        throw new AssertionError("no target " + name);
    }

    private static ThyngARObject objectNamed(AugmentedImageManager manager, String name) {
        // Looping over a copy keeps changes made to the manager's list during the loop from
        // breaking it.
        for (ThyngARObject object : new ArrayList<>(manager.getARObjectReferences())) {
            // Objects are matched by getObjectDescription, while targets are matched by
            // getObjectNameToDisplay.
            if (name.equals(object.getObjectData().getObjectDescription())) {
                return object;
            }
        }
        return null;
    }

    private static AugmentedImage trackedImage(String name) {
        for (AugmentedImage image : ThyngARSessionManager.getSession().getAllTrackables(AugmentedImage.class)) {
            if (name.equals(image.getName())) {
                return image;
            }
        }
        throw new AssertionError("the camera has not seen " + name);
    }

    // Runs the task on the screen's GL thread, after the events queued there before it.
    private void onGlThread(Runnable task) throws Exception {
        GLSurfaceView surface = host.foreground().findViewById(R.id.targets_ar_view);
        CountDownLatch done = new CountDownLatch(1);
        // The finally block counts down even when the task throws, so the await below returns; the
        // task's exception is not rethrown on the test thread.
        surface.queueEvent(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        // The await fails the test if the GL thread has not run the task within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
