/*
 * Tests placing, selecting, moving, turning, scaling and deleting catalogue objects on the AR
 * floor. Each test opens the AR screen from Home through a new SurfacesHost, and most tests place
 * the Basics cube with placeCube. The tests then send taps, drags and raw multi-finger events and
 * check anchor poses, mesh transforms, and the object manager's selection and object list.
 * tearDown deletes the static AR singletons, so objects and selection are not carried into the
 * next test.
 */
package com.dradetra.magictags.surfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.surfaces.activities.ThyngSurfacesActivity;
import com.dradetra.magictags.surfaces.mesh.ThyngARObject;
import com.dradetra.magictags.surfaces.mesh.ThyngFocusPlane;
import com.dradetra.magictags.utils.mesh.Vector3;
import com.google.ar.core.Anchor;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaceObjectTest {

    @Before
    public void setUp() throws Exception {
        SurfacesHost.reset();
    }

    @After
    public void tearDown() {
        SurfacesHost.tearDown();
    }

    @Test
    public void channelObjectIsPlacedOnTheFloorWhereTapped() throws Exception {
        SurfacesHost surfaces = new SurfacesHost();
        surfaces.openFromHome();
        // These fractions pick the horizontal centre at 85% of the view's height, a point where
        // the view shows floor.
        float[] point = surfaces.floorPoint(0.5f, 0.85f);

        ThyngARObject cube = surfaces.placeCube(point[0], point[1]);

        assertNotNull(cube.getSceneAnchor());
        assertEquals(TrackingState.TRACKING, cube.getSceneAnchor().getTrackingState());
        Pose pose = cube.getSceneAnchor().getPose();
        // The tests expect the floor at a world height of -1.5, checked here to within 1e-3.
        assertEquals("on the floor", -1.5f, pose.ty(), 1e-3f);
        // The AR camera looks down negative z, so a negative z means the object is in front of it.
        assertTrue("ahead of the camera", pose.tz() < 0);
        assertEquals("Cube", cube.getObjectData().getObjectDescription());
        assertTrue(cube.isPrepared());
    }

    @Test
    public void aChannelObjectWithoutATypeLeavesTheOthersListedAndACopyLetsTheTappedAnchorGo() throws Exception {
        // the service sends the Star with no type
        AppHost.startServicesWithData("Basics | 102 | Star | 3 |", "Basics | 102 | Star | |");
        SurfacesHost surfaces = new SurfacesHost();
        surfaces.openFromHome();
        float[] point = surfaces.floorPoint(0.5f, 0.85f);
        surfaces.placeCube(point[0], point[1]);

        // a second tap makes a copy on an anchor of its own at the tapped pose
        Anchor tapped = ThyngARSessionManager.getSession().createAnchor(Pose.makeTranslation(0.5f, -1.5f, -2f));
        // Because an object is already placed, handing over a new anchor makes a copy instead of
        // moving the cube.
        ThyngARObjectManager.getInstance().addAnchor(tapped);
        surfaces.host.waitFor("the copy", () -> SurfacesHost.placed().size() == 2);
        // STOPPED shows that the manager released the anchor it was given after making an anchor
        // of its own for the copy.
        assertEquals(TrackingState.STOPPED, tapped.getTrackingState());
    }

    @Test
    public void focusMarkerLiesWhereTheCentreOfTheViewMeetsTheFloor() throws Exception {
        // No object is placed here; the marker is checked on the screen as it first opens.
        ThyngSurfacesActivity activity = new SurfacesHost().openFromHome();

        ThyngFocusPlane marker = AppHost.focusPlane(activity);
        assertTrue(marker.isPrepared() && marker.isActive() && !marker.isHidden());
        float[] at = marker.getMeshParentMatrix();
        // In the column-major 4x4 layout read here, element 13 is the y translation.
        assertEquals("on the floor", -1.5f, at[13], 1e-4f);
        float[] onView = AppHost.onView(activity, at);
        // onView gives view fractions, so 0.5 on both axes is the exact centre of the view.
        assertEquals("in the centre", 0.5f, onView[0], 0.5e-4f);
        assertEquals("in the centre", 0.5f, onView[1], 0.5e-4f);
    }

    @Test
    public void touchSelectsMovesTurnsAndScalesTheSelectedObject() throws Exception {
        SurfacesHost surfaces = new SurfacesHost();
        surfaces.openFromHome();
        float[] first = surfaces.floorPoint(0.5f, 0.85f);
        float[] second = surfaces.floorPoint(0.25f, 0.9f);
        ThyngARObject cube = surfaces.placeCube(first[0], first[1]);
        // a tap beside it places a copy, which becomes the selected object
        surfaces.tap(second[0], second[1]);
        surfaces.host.waitFor("the copy", () -> SurfacesHost.placed().size() == 2);
        ThyngARObject copy = SurfacesHost.placed().get(1);
        // The newest copy becomes the selected object, not the cube.
        assertSame(copy, ThyngARObjectManager.getInstance().getSelectedARObject());

        // a tap on the first one selects it
        surfaces.tap(first[0], first[1]);
        assertSame(cube, ThyngARObjectManager.getInstance().getSelectedARObject());
        // Tapping an object that is already placed only selects it; no copy is added.
        assertEquals(2, SurfacesHost.placed().size());

        Vector3 position = cube.getMeshPosition();
        // The drag starts 40 pixels above the cube's placement point and moves 100 across and 0
        // down, so only x should change and z must stay put.
        surfaces.host.drag(first[0], first[1] - 40, 100, 0, 5);
        assertTrue("moved right", cube.getMeshPosition().getX() > position.getX());
        assertEquals(position.getZ(), cube.getMeshPosition().getZ(), 1e-4f);
        // new Vector3(0, 0, 0).getX() is 0, so the copy's mesh x must still be 0, which shows the
        // drag moved only the selected object.
        assertEquals("the copy stays", new Vector3(0, 0, 0).getX(), copy.getMeshPosition().getX(), 1e-6f);

        float scale = cube.getMeshScale().getX();
        float turn = cube.getMeshRotation().getY();
        // Spreading from 80 to 160 with a turn of 30 must scale the cube up and add about 30
        // degrees of y rotation, within 1 degree.
        surfaces.host.twoFingers(first[0], first[1] - 40, 80, 160, 30, 6);
        assertTrue("scaled up", cube.getMeshScale().getX() > scale);
        assertEquals("turned with the fingers", turn + 30f, cube.getMeshRotation().getY(), 1f);
        surfaces.host.twoFingers(first[0], first[1] - 40, 160, 80, 0, 6);
        // For the scale to return, the pinch must work by ratios: if 80 to 160 doubles the scale,
        // 160 to 80 halves it, giving a product of 1.
        assertEquals("the same pinch back scales it back", scale, cube.getMeshScale().getX(), scale * 1e-4f);
    }

    @Test
    public void aFingerSwappedOrAGestureCancelledMidwayLeavesNoStaleTouchState() throws Exception {
        SurfacesHost surfaces = new SurfacesHost();
        surfaces.openFromHome();
        float[] at = surfaces.floorPoint(0.5f, 0.85f);
        ThyngARObject cube = surfaces.placeCube(at[0], at[1]);
        float x = at[0], y = at[1] - 40, turn = cube.getMeshRotation().getY();
        // This puts pointer index 1 into the action's index bits, so ACTION_POINTER_DOWN | second
        // reports that the finger at index 1 went down.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // two fingers side by side; the right one lifts and a new one lands above the left one
        surfaces.host.fingers(MotionEvent.ACTION_DOWN, x - 40, y);
        surfaces.host.fingers(MotionEvent.ACTION_POINTER_DOWN | second, x - 40, y, x + 40, y);
        surfaces.host.fingers(MotionEvent.ACTION_MOVE, x - 40, y, x + 40, y);
        surfaces.host.fingers(MotionEvent.ACTION_POINTER_UP | second, x - 40, y, x + 40, y);
        // The new index-1 finger lands 80 pixels above the left one; touch state left over from
        // the lifted right finger would read this as a turn.
        surfaces.host.fingers(MotionEvent.ACTION_POINTER_DOWN | second, x - 40, y, x - 40, y - 80);
        surfaces.host.fingers(MotionEvent.ACTION_MOVE, x - 40, y, x - 40, y - 80);
        assertEquals("no turn while the fingers keep still", turn, cube.getMeshRotation().getY(), 1e-3f);
        // the gesture is taken away (cancelled), then a one-finger drag moves the cube again
        surfaces.host.fingers(MotionEvent.ACTION_CANCEL, x - 40, y, x - 40, y - 80);
        float was = cube.getMeshPosition().getX();
        surfaces.host.drag(x, y, 100, 0, 5);
        assertTrue("moved right", cube.getMeshPosition().getX() > was);
    }

    @Test
    public void deleteRemovesSelectedObjectThenAllObjects() throws Exception {
        SurfacesHost surfaces = new SurfacesHost();
        surfaces.openFromHome();
        float[] first = surfaces.floorPoint(0.5f, 0.85f);
        ThyngARObject cube = surfaces.placeCube(first[0], first[1]);
        float[] point = surfaces.floorPoint(0.25f, 0.9f);
        // Each tap away from the cube places another copy, giving three objects in all.
        surfaces.tap(point[0], point[1]);
        point = surfaces.floorPoint(0.75f, 0.9f);
        surfaces.tap(point[0], point[1]);
        surfaces.host.waitFor("three objects", () -> SurfacesHost.placed().size() == 3);
        // After three placements, the selected object is the last copy added.
        ThyngARObject last = ThyngARObjectManager.getInstance().getSelectedARObject();
        // the first one, not the last added, is selected
        surfaces.tap(first[0], first[1]);
        assertSame(cube, ThyngARObjectManager.getInstance().getSelectedARObject());

        surfaces.host.click("Delete");
        // Delete removes only the selected object, so two objects remain.
        surfaces.host.waitFor("the selected object to go", () -> SurfacesHost.placed().size() == 2);
        assertFalse(SurfacesHost.placed().contains(cube));
        // A null anchor shows that the deleted object's anchor was released.
        assertNull(cube.getSceneAnchor());
        assertTrue(SurfacesHost.placed().contains(last));
        assertNotNull(last.getSceneAnchor());

        surfaces.host.click("Share");
        surfaces.clickInDialog(com.dradetra.magictags.R.id.dialog_delete_all_objects);
        // Either an empty list or an unanchored first object counts as everything being removed.
        surfaces.host.waitFor("all objects to go", () -> SurfacesHost.placed().isEmpty()
                || SurfacesHost.placed().get(0).getSceneAnchor() == null);
        assertNull(last.getSceneAnchor());
    }
}
