package com.dradetra.magictags.surfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.dradetra.magictags.AppHost;

import com.dradetra.magictags.R;
import com.dradetra.magictags.application.data.SessionReplays;
import com.dradetra.magictags.surfaces.activities.ThyngSurfacesActivity;
import com.dradetra.magictags.surfaces.utils.PermissionsAndContentDataPersistence;
import com.dradetra.magictags.surfaces.utils.ScreenCaptureUtil;
import com.google.firebase.database.DataSnapshot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /** The system's screen projection: consent given, the screen mirrored into a virtual display. */
    @Implements(MediaProjectionManager.class)
    public static class DeviceProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            return resultCode == Activity.RESULT_OK && resultData != null ? Shadow.newInstanceOf(MediaProjection.class) : null;
        }
    }

    @Implements(MediaProjection.class)
    public static class DeviceProjection {
        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        }

        @Implementation
        protected void unregisterCallback(MediaProjection.Callback callback) {
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            return ((DisplayManager) AppHost.app().getSystemService(Context.DISPLAY_SERVICE))
                    .createVirtualDisplay(name, width, height, dpi, surface, flags);
        }

        @Implementation
        protected void stop() {
        }
    }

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
    public void snapSavesAPhotoOfTheARView() throws Exception {
        surfaces.openFromHome();
        surfaces.host.click("Snap");
        surfaces.waitFor("the saved photo", () -> PermissionsAndContentDataPersistence.getInstance().getLastSavedImagePath() != null);
        File photo = new File(PermissionsAndContentDataPersistence.getInstance().getLastSavedImagePath());
        assertTrue(photo.getName(), photo.getName().startsWith("ThyngImage-") && photo.getName().endsWith(".jpg"));
        assertTrue("written", photo.length() > 0);
    }

    @Test
    @Config(shadows = {DeviceProjectionManager.class, DeviceProjection.class})
    public void recordedVideoIsPostedAsASessionReplay() throws Exception {
        // the device's back camera records 480p
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        org.robolectric.shadows.ShadowCamcorderProfile.addProfile(0, android.media.CamcorderProfile.QUALITY_480P,
                org.robolectric.shadows.ShadowCamcorderProfile.createProfile(30, android.media.CamcorderProfile.QUALITY_480P,
                        android.media.MediaRecorder.OutputFormat.MPEG_4, android.media.MediaRecorder.VideoEncoder.H264,
                        2000000, 30, 720, 480, android.media.MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        ThyngSurfacesActivity activity = surfaces.openFromHome("demouser", "demopass1");

        // the screen-capture consent is asked for and given
        activity.findViewById(R.id.surfaces_record_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("consent asked", consent);
        assertEquals(ScreenCaptureUtil.VIDEO_CAPTURE_REQUEST_CODE, consent.requestCode);
        // the system's consent screen is not an app screen for the host to start
        shadowOf(com.dradetra.magictags.AppHost.app()).getNextStartedActivity();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        surfaces.host.settle(Duration.ofMillis(500));
        assertTrue("recording", PermissionsAndContentDataPersistence.getInstance().getIsVideoCapturing());
        String videoPath = PermissionsAndContentDataPersistence.getInstance().getLastSavedVideoPath();
        assertTrue(videoPath, new File(videoPath).getName().startsWith("ThyngVideo-"));
        // the recorder writes the video while it records
        new File(videoPath).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(videoPath)) {
            out.write(new byte[2048]);
        }

        surfaces.host.click("Record");
        surfaces.clickInDialog(R.id.continue_button);
        surfaces.waitFor("the pending replay", () -> !SurfacesHost.records("session_replays_pending").isEmpty());
        List<DataSnapshot> replays = SurfacesHost.records("session_replays_pending");
        SessionReplays replay = replays.get(0).getValue(SessionReplays.class);
        assertEquals(SurfacesHost.uid(), replay.userUID);
        assertTrue(replay.replayURL, replay.replayURL.startsWith(System.getProperty("thyng.server.url") + "/thyngpostedvideos/"));
        HttpURLConnection connection = (HttpURLConnection) new URL(replay.replayURL).openConnection();
        assertEquals("uploaded video is on the server", 200, connection.getResponseCode());
        connection.disconnect();
    }
}
