package com.dradetra.magictags.surfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dradetra.magictags.surfaces.mesh.ThyngARColladaObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARColladaSubObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARObject;
import com.dradetra.magictags.surfaces.mesh.ThyngMeshAnimatedObject;
import com.dradetra.magictags.utils.mesh.Vector3;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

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
        float[] point = surfaces.floorPoint(0.5f, 0.85f);

        ThyngARObject cube = surfaces.placeCube(point[0], point[1]);

        assertNotNull(cube.getSceneAnchor());
        assertEquals(TrackingState.TRACKING, cube.getSceneAnchor().getTrackingState());
        Pose pose = cube.getSceneAnchor().getPose();
        assertEquals("on the floor", -1.5f, pose.ty(), 1e-3f);
        assertTrue("ahead of the camera", pose.tz() < 0);
        assertEquals("Cube", cube.getObjectData().getObjectDescription());
        assertTrue(cube.isPrepared());
    }

    @Test
    public void colladaChannelObjectIsPlacedToo() throws Exception {
        SurfacesHost surfaces = new SurfacesHost();
        surfaces.openFromHome();
        surfaces.host.click("Channels");
        surfaces.clickInDialog("Basics");
        surfaces.clickInDialog("Star");
        surfaces.waitFor("the star to be prepared", () -> ThyngARObjectManager.getInstance().getLoadingStatus()
                == com.dradetra.magictags.application.data.BaseARObjectManager.LoadingStatus.PREPARED_NO_ANCHOR);
        float[] point = surfaces.floorPoint(0.5f, 0.85f);
        surfaces.tap(point[0], point[1]);
        surfaces.waitFor("the star to be placed", () -> SurfacesHost.placed().size() == 1);
        ThyngARObject star = SurfacesHost.placed().get(0);
        assertTrue(star instanceof ThyngARColladaObject);
        assertNotNull(star.getSceneAnchor());

        // the served model is skinned and animated: its joints turn as time passes
        ThyngMeshAnimatedObject mesh = ((ThyngARColladaSubObject) ((ThyngARColladaObject) star).getArObjectGroups().get(0))
                .getAnimatedMeshData();
        assertEquals(2, mesh.getJointCount());
        float[] tip = mesh.getJointTransforms()[1].clone();
        surfaces.host.settle(Duration.ofMillis(300));
        surfaces.frames(1);
        assertFalse(Arrays.equals(tip, mesh.getJointTransforms()[1]));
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
        surfaces.waitFor("the copy", () -> SurfacesHost.placed().size() == 2);
        ThyngARObject copy = SurfacesHost.placed().get(1);
        assertSame(copy, ThyngARObjectManager.getInstance().getSelectedARObject());

        // a tap on the first one selects it
        surfaces.tap(first[0], first[1]);
        assertSame(cube, ThyngARObjectManager.getInstance().getSelectedARObject());
        assertEquals(2, SurfacesHost.placed().size());

        Vector3 position = cube.getMeshPosition();
        surfaces.drag(first[0], first[1] - 40, 100, 0, 5);
        assertTrue("moved right", cube.getMeshPosition().getX() > position.getX());
        assertEquals(position.getZ(), cube.getMeshPosition().getZ(), 1e-4f);
        assertEquals("the copy stays", new Vector3(0, 0, 0).getX(), copy.getMeshPosition().getX(), 1e-6f);

        float scale = cube.getMeshScale().getX();
        float turn = cube.getMeshRotation().getY();
        surfaces.twoFingers(first[0], first[1] - 40, 80, 160, 30, 6);
        assertTrue("scaled up", cube.getMeshScale().getX() > scale);
        assertEquals("turned with the fingers", turn + 30f, cube.getMeshRotation().getY(), 1f);
        surfaces.twoFingers(first[0], first[1] - 40, 160, 80, 0, 6);
        assertTrue("scaled down", cube.getMeshScale().getX() < scale * 1.5f);
    }

    @Test
    public void deleteRemovesSelectedObjectThenAllObjects() throws Exception {
        SurfacesHost surfaces = new SurfacesHost();
        surfaces.openFromHome();
        float[] first = surfaces.floorPoint(0.5f, 0.85f);
        ThyngARObject cube = surfaces.placeCube(first[0], first[1]);
        float[] point = surfaces.floorPoint(0.25f, 0.9f);
        surfaces.tap(point[0], point[1]);
        point = surfaces.floorPoint(0.75f, 0.9f);
        surfaces.tap(point[0], point[1]);
        surfaces.waitFor("three objects", () -> SurfacesHost.placed().size() == 3);
        ThyngARObject selected = ThyngARObjectManager.getInstance().getSelectedARObject();

        surfaces.host.click("Delete");
        surfaces.waitFor("the selected object to go", () -> SurfacesHost.placed().size() == 2);
        assertTrue(!SurfacesHost.placed().contains(selected));
        assertNull(selected.getSceneAnchor());

        surfaces.host.click("Share");
        surfaces.clickInDialog(com.dradetra.magictags.R.id.dialog_delete_all_objects);
        surfaces.waitFor("all objects to go", () -> SurfacesHost.placed().isEmpty()
                || SurfacesHost.placed().get(0).getSceneAnchor() == null);
        assertNull(cube.getSceneAnchor());
    }
}
