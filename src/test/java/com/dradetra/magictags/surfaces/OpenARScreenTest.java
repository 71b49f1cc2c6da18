package com.dradetra.magictags.surfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.opengl.Matrix;

import com.dradetra.magictags.surfaces.activities.ThyngARBaseActivity;
import com.dradetra.magictags.surfaces.activities.ThyngSurfacesActivity;
import com.dradetra.magictags.surfaces.mesh.ThyngFocusPlane;
import com.google.ar.core.Plane;
import com.google.ar.core.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OpenARScreenTest {

    @Before
    public void setUp() throws Exception {
        SurfacesHost.reset();
    }

    @After
    public void tearDown() {
        SurfacesHost.tearDown();
    }

    @Test
    public void homeStartButtonOpensARScreenWhoseSessionRunsFrames() throws Exception {
        SurfacesHost surfaces = new SurfacesHost();
        ThyngSurfacesActivity activity = surfaces.openFromHome();

        Session session = ThyngARSessionManager.getSession();
        assertNotNull("session created", session);
        // a processed frame has detected the floor
        assertFalse(session.getAllTrackables(Plane.class).isEmpty());
        assertTrue(ThyngARObjectManager.getInstance().getCurrentARSurface() == activity.findViewById(
                com.dradetra.magictags.R.id.surfaces_ar_view));

        // the focus marker lies on the floor where the centre of the view meets it
        java.lang.reflect.Field field = ThyngARBaseActivity.class.getDeclaredField("focusPlane");
        field.setAccessible(true);
        ThyngFocusPlane marker = (ThyngFocusPlane) field.get(activity);
        assertTrue(marker.isPrepared() && marker.isActive() && !marker.isHidden());
        float[] at = marker.getMeshParentMatrix();
        assertEquals("on the floor", -1.5f, at[13], 1e-4f);
        float[] viewProjection = new float[16];
        Matrix.multiplyMM(viewProjection, 0, activity.getModelProjectionMatrix(), 0, activity.getModelViewMatrix(), 0);
        float[] onScreen = new float[4];
        Matrix.multiplyMV(onScreen, 0, viewProjection, 0, new float[]{at[12], at[13], at[14], 1}, 0);
        assertEquals("in the centre", 0f, onScreen[0] / onScreen[3], 1e-4f);
        assertEquals("in the centre", 0f, onScreen[1] / onScreen[3], 1e-4f);
    }

    @Test
    public void surfacesPageLinkOpensARScreen() throws Exception {
        SurfacesHost surfaces = new SurfacesHost();
        surfaces.host.launch("thyng://open?page=surfaces");
        Activity activity = surfaces.host.settle(Duration.ofSeconds(2));
        activity = surfaces.host.drawFrames(3);
        assertTrue("AR screen in front: " + activity, activity instanceof ThyngSurfacesActivity);
        assertFalse(ThyngARSessionManager.getSession().getAllTrackables(Plane.class).isEmpty());
    }
}
