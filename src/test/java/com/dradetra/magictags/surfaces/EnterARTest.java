/*
 * Tests of which hosted objects the AR screen shows a logged-in user, and of the screen closing
 * its AR session on exit. setUp starts services, grants permissions and writes the user's own
 * shared cube and an unpublished global draft into the Firebase database before any screen opens,
 * so the first load sees them. Each test then polls two managers through owners():
 * WorldOSHostedObjectManager for the user's own and followed objects, and GlobalUserObjectsManager
 * for global ones. owners() counts only placed objects, so the counts and owner lists are settled
 * results.
 */
package com.dradetra.magictags.surfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;
import com.dradetra.magictags.surfaces.hosting.WorldOSHostedObjectManager;
import com.dradetra.magictags.surfaces.mesh.ThyngARObject;
import com.dradetra.magictags.surfaces.mesh.ThyngObjectType;
import com.dradetra.magictags.utils.mesh.Vector3;
import com.google.ar.core.Session;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EnterARTest {

    /**
     * The uid demouser signs in as; the first test asserts it, and the user's shared records are
     * keyed under it.
     */
    private static final String DEMO_UID = "5A7D2E90-64C1-4F3B-8A2D-1B2C3D4E5F02";

    /**
     * Unlike the other screen tests, this one calls no SurfacesHost.reset; setUp prepares services
     * and database records itself.
     */
    private final SurfacesHost surfaces = new SurfacesHost();

    @Before
    public void setUp() throws Exception {
        // the seed: friendly's cube and star, shared with demouser, and two global objects
        AppHost.startServices();
        AppHost.allowPermissions();
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        // and my shared cube, and a global cube not yet made global
        root.child("view_relative_objects").child(DEMO_UID).child("mine")
                .setValue(record("mine", DEMO_UID, "demouser", false, new Vector3(0, -1.5f, -2), 101, 1));
        // Stored with global false, the draft must stay off the screen: the global count expected
        // below is two, both owned by guestuser1, never thyng.
        root.child("global_user_objects").child("draft")
                .setValue(record("draft", "curator", "thyng", false, new Vector3(-2, -1.5f, -3), 101, 1));
    }

    @After
    public void tearDown() {
        SurfacesHost.tearDown();
    }

    /**
     * Builds a complete object record: server URLs for mesh, texture and photo, a fixed timestamp
     * of 1000, the given position, zero rotation and unit scale. photoId and objectOn are boxed so
     * a test can store null for both.
     */
    private static ThyngSurfaceObjectData record(String id, String ownerUid, String owner, boolean global, Vector3 position,
                                                 Integer photoId, Integer objectOn) {
        ThyngSurfaceObjectData data = new ThyngSurfaceObjectData.SurfaceObjectDataBuilder()
                .setPhotoId(photoId)
                .setObjectName("Cube " + id)
                .setObjectDescription("Cube")
                .setDownloadUrl(System.getProperty("thyng.server.url") + "/files/cube.obj")
                .setTextureUrl(System.getProperty("thyng.server.url") + "/files/cube.jpg")
                .setPhotoUrl(System.getProperty("thyng.server.url") + "/files/cube_photo.png")
                .setObjectType(ThyngObjectType.MESH)
                .setObjectOn(objectOn)
                .create();
        // Identity, owner, global and enabled flags and timestamps are not builder fields, so they
        // are set on the created object.
        data.setId(id);
        data.setUserId(ownerUid);
        data.setUserName(owner);
        data.setGlobal(global);
        data.setEnabled(true);
        data.setTimeStamp(1000L);
        data.setUpdatedTimeStamp(1000L);
        ThyngSurfaceObjectData.Transform transform = new ThyngSurfaceObjectData.Transform();
        transform.setPositionVector(position);
        transform.setRotationVector(new Vector3(0, 0, 0));
        transform.setScaleVector(new Vector3(1, 1, 1));
        data.setTransform(transform);
        return data;
    }

    @Test
    public void mySharedFollowedAndGlobalObjectsAppearWithTheirOwners() throws Exception {
        surfaces.openFromHome("demouser", "demopass1");
        assertEquals(DEMO_UID, SurfacesHost.uid());

        // Three is demouser's own cube plus the followed user's cube and star.
        surfaces.host.waitFor("my and the followed user's objects", () -> owners(WorldOSHostedObjectManager.getInstance()).size() == 3);
        // Two global objects are expected; the draft seeded with global false is not among them.
        surfaces.host.waitFor("the global objects", () -> owners(GlobalUserObjectsManager.getInstance()).size() == 2);
        List<String> shared = owners(WorldOSHostedObjectManager.getInstance());
        // Sorting with null uses natural String order, so the check does not depend on which
        // object loaded first.
        shared.sort(null);
        assertEquals("[demouser, friendly, friendly]", shared.toString());
        assertEquals("[guestuser1, guestuser1]", owners(GlobalUserObjectsManager.getInstance()).toString());
        // placed at the stored world position
        for (ThyngARObject object : WorldOSHostedObjectManager.getInstance().getARObjectReferences()) {
            String name = object.getObjectData().getObjectName();
            // The expected spot follows from the object: the star at (1.2, -1.5, -3), the followed
            // user's other object at (0.6, -1.5, -2.5), and otherwise demouser's cube at (0, -1.5,
            // -2) as seeded. Only X and Z are compared.
            Vector3 expected = "Star".equals(name) ? new Vector3(1.2f, -1.5f, -3) : "friendly".equals(object.getObjectData().getUserName())
                    ? new Vector3(0.6f, -1.5f, -2.5f) : new Vector3(0, -1.5f, -2);
            assertEquals(name, expected.getX(), object.getMeshPosition().getX(), 1e-3f);
            assertEquals(name, expected.getZ(), object.getMeshPosition().getZ(), 1e-3f);
        }
        // Rendering a few frames with the objects placed runs the label drawing; the test fails
        // there only by throwing.
        surfaces.frames(3); // labels drawn with the objects
    }

    @Test
    public void settingsSwitchesKeepFollowedAndGlobalObjectsAway() throws Exception {
        // Saved before opening, so the screen's first load already applies both switches.
        AnalyticsApplication.getSettingsManager().saveOtherUsersHostedContentSetting(false);
        AnalyticsApplication.getSettingsManager().saveGlobalHostedContentSetting(false);
        surfaces.openFromHome("demouser", "demopass1");

        surfaces.host.waitFor("my object", () -> owners(WorldOSHostedObjectManager.getInstance()).size() == 1);
        // Twenty more frames give any followed or global object time to appear before the lists
        // are checked.
        surfaces.frames(20);
        assertEquals("[demouser]", owners(WorldOSHostedObjectManager.getInstance()).toString());
        assertEquals(0, owners(GlobalUserObjectsManager.getInstance()).size());
    }

    @Test
    public void mySharedObjectWithoutPhotoIdOrObjectOnLoadsBack() throws Exception {
        AnalyticsApplication.getSettingsManager().saveOtherUsersHostedContentSetting(false);
        AnalyticsApplication.getSettingsManager().saveGlobalHostedContentSetting(false);
        // Overwrites the seeded cube with null photoId and objectOn, so the load must accept both
        // being absent.
        FirebaseDatabase.getInstance().getReference().child("view_relative_objects").child(DEMO_UID).child("mine")
                .setValue(record("mine", DEMO_UID, "demouser", false, new Vector3(0, -1.5f, -2), null, null));
        surfaces.openFromHome("demouser", "demopass1");

        surfaces.host.waitFor("my object", () -> owners(WorldOSHostedObjectManager.getInstance()).size() == 1);
        // With both other sources off, demouser's cube is the one object that loads.
        ThyngSurfaceObjectData mine = WorldOSHostedObjectManager.getInstance().getARObjectReferences().get(0).getObjectData();
        assertNull(mine.getPhotoId());
        assertNull(mine.getObjectOn());
    }

    @Test
    public void leavingTheScreenClosesItsSession() throws Exception {
        surfaces.openFromHome();
        // Held before leaving, so it can be probed after the screen is gone.
        Session session = ThyngARSessionManager.getSession();
        surfaces.host.back();
        assertEquals("HomeScreenActivity", surfaces.host.foreground().getClass().getSimpleName());
        try {
            // The test takes an IllegalStateException from resume as proof that the session was
            // closed when the screen left.
            session.resume();
            fail("the left screen's session is still open");
        } catch (IllegalStateException closed) {
            // the camera and the session's resources are given back
        }
    }

    /** Owners of the placed objects of a manager. */
    private static List<String> owners(com.dradetra.magictags.application.data.BaseARObjectManager manager) {
        List<String> owners = new ArrayList<>();
        // Iterating a copy keeps the loop steady if the manager's list changes while objects are
        // still loading.
        for (ThyngARObject object : new ArrayList<>(manager.getARObjectReferences())) {
            // Only objects with a scene anchor that are prepared count, so waits on this list
            // measure placed objects, not ones still downloading.
            if (object.getSceneAnchor() != null && object.isPrepared()) {
                owners.add(object.getObjectData().getUserName());
            }
        }
        return owners;
    }
}
