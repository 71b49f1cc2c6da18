package com.dradetra.magictags.surfaces;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dradetra.magictags.surfaces.activities.ThyngSurfacesActivity;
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
