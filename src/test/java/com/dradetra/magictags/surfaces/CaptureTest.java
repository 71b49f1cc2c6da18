/*
 * Robolectric tests of the AR screen's capture controls, driven through a SurfacesHost and checked
 * against the PermissionsAndContentDataPersistence singleton, where the screen stores the paths of
 * what it saves. The Snap test waits for a saved image path and checks that the named JPEG holds
 * bytes. The recording test takes the screen-capture consent round trip by hand. It then stops the
 * recording, answers the follow-up question and reads the SessionReplays record that appears under
 * session_replays_pending, fetching its URL to prove the upload.
 */
package com.dradetra.magictags.surfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dradetra.magictags.AppHost;

import com.dradetra.magictags.R;
import com.dradetra.magictags.application.data.SessionReplays;
import com.dradetra.magictags.surfaces.activities.ThyngSurfacesActivity;
import com.dradetra.magictags.surfaces.utils.PermissionsAndContentDataPersistence;
import com.dradetra.magictags.surfaces.utils.ScreenCaptureUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own SurfacesHost; its host field
     * does the clicks, waits and database reads.
     */
    private final SurfacesHost surfaces = new SurfacesHost();

    @Before
    public void setUp() throws Exception {
        // reset and tearDown are static, so what they clear is shared across instances; running
        // them around each test keeps one test's screen and records out of the next.
        SurfacesHost.reset();
    }

    @After
    public void tearDown() {
        SurfacesHost.tearDown();
    }

    @Test
    public void snapSavesAPhotoOfTheARView() throws Exception {
        surfaces.openFromHome();
        surfaces.host.click("Snap");
        // Saving is not finished when the click returns, so this polls until the singleton reports
        // a last saved image path.
        surfaces.host.waitFor("the saved photo", () -> PermissionsAndContentDataPersistence.getInstance().getLastSavedImagePath() != null);
        File photo = new File(PermissionsAndContentDataPersistence.getInstance().getLastSavedImagePath());
        // The file name is the failure message, so a wrong prefix or extension shows what was
        // written.
        assertTrue(photo.getName(), photo.getName().startsWith("ThyngImage-") && photo.getName().endsWith(".jpg"));
        // A non-zero length shows image bytes were written, not just a file created.
        assertTrue("written", photo.length() > 0);
    }

    /**
     * The listed AppHost shadows stand in for the projection manager, the media projection and the
     * media recorder, so recording can start under Robolectric.
     */
    @Test
    @Config(shadows = {AppHost.DeviceProjectionManager.class, AppHost.DeviceProjection.class, AppHost.DeviceMediaRecorder.class})
    public void recordedVideoIsPostedAsASessionReplay() throws Exception {
        AppHost.recordingCamera();
        // Logging in matters here: the posted replay carries the signed-in user's uid, checked
        // against SurfacesHost.uid() below.
        ThyngSurfacesActivity activity = surfaces.openFromHome("demouser", "demopass1");

        // the screen-capture consent is asked for and given
        activity.findViewById(R.id.surfaces_record_button).performClick();
        // Idling the main looper runs the work the click posted, so the consent request has been
        // started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("consent asked", consent);
        // The result is fed back below with this same request intent, so ScreenCaptureUtil's
        // request code is what routes it to the capture handling.
        assertEquals(ScreenCaptureUtil.VIDEO_CAPTURE_REQUEST_CODE, consent.requestCode);
        // the system's consent screen is not an app screen for the host to start
        shadowOf(com.dradetra.magictags.AppHost.app()).getNextStartedActivity();
        // RESULT_OK with an empty data Intent plays the user granting consent.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        // Half a second of settling lets recording begin before its flag and file path are read.
        surfaces.host.settle(Duration.ofMillis(500));
        assertTrue("recording", PermissionsAndContentDataPersistence.getInstance().getIsVideoCapturing());
        String videoPath = PermissionsAndContentDataPersistence.getInstance().getLastSavedVideoPath();
        assertTrue(videoPath, new File(videoPath).getName().startsWith("ThyngVideo-"));

        // A second press of Record stops the running recording and brings up the question answered
        // next.
        surfaces.host.click("Record");
        surfaces.clickInDialog(R.id.continue_button);
        assertTrue("the question closes", surfaces.dialogs().isEmpty());
        surfaces.host.waitFor("the pending replay", () -> surfaces.host.read("session_replays_pending").getChildrenCount() > 0);
        // Only one recording is made in this test, so the first pending child is its replay.
        SessionReplays replay = surfaces.host.read("session_replays_pending").getChildren().iterator().next()
                .getValue(SessionReplays.class);
        assertEquals(SurfacesHost.uid(), replay.userUID);
        // The replay URL must sit under the server's thyngpostedvideos path, with the server base
        // taken from the thyng.server.url system property.
        assertTrue(replay.replayURL, replay.replayURL.startsWith(System.getProperty("thyng.server.url") + "/thyngpostedvideos/"));
        HttpURLConnection connection = (HttpURLConnection) new URL(replay.replayURL).openConnection();
        // getResponseCode sends the request; a 200 shows the video file exists on the server, not
        // just in the record.
        assertEquals("uploaded video is on the server", 200, connection.getResponseCode());
        connection.disconnect();
    }
}
