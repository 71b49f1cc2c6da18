/*
 * Checks that a picture and a video from the device's media folder can be chosen through the AR
 * screen's dialogs and anchored on the floor. Before each test, the app state is reset and a red
 * 64x48 PNG and a 64-byte video file are written into a "media" folder under the app's files
 * directory, which is then registered with the app. Each test opens the screen from Home, walks
 * the dialogs to a device item and hands off to place. place waits for the item to load, taps the
 * floor and returns the newest placed object.
 */
package com.dradetra.magictags.surfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.R;
import com.dradetra.magictags.surfaces.mesh.ThyngARObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARVideoObject;
import com.dradetra.magictags.surfaces.mesh.ThyngObjectType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LocalContentTest {

    @Before
    public void setUp() throws Exception {
        // The reset comes first so the media folder is written and registered into a fresh app
        // state.
        SurfacesHost.reset();
        installDeviceMedia();
    }

    /** Puts a picture and a video in the device's library. */
    static void installDeviceMedia() throws Exception {
        File dir = new File(AppHost.app().getFilesDir(), "media");
        // The folder may already exist from an earlier test, so the result of mkdirs is not
        // checked.
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "IMG_0001.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "VID_0001.mp4"))) {
            // The bytes do not need to be a playable video, because the tests only check that this
            // file's path reaches the placed object.
            out.write(new byte[64]);
        }
        // Both files are written before the folder is registered, so the device list sees both of
        // them.
        AppHost.useMedia(dir);
    }

    @After
    public void tearDown() {
        SurfacesHost.tearDown();
    }

    @Test
    public void photoAndVideoFromTheDeviceArePlacedOnTheFloor() throws Exception {
        SurfacesHost surfaces = new SurfacesHost();
        surfaces.openFromHome();

        surfaces.host.click("Photo");
        surfaces.clickInDialog(R.id.image_item);
        // floorPoint scales the fractions by the AR view's size; on a 1000x2000 view, (0.4, 0.85)
        // gives the pixel (400, 1700).
        ThyngARObject photo = place(surfaces, surfaces.floorPoint(0.4f, 0.85f), 1);
        assertEquals(ThyngObjectType.LOCAL_IMAGE, photo.getObjectType());
        // The path is matched by its tail because the absolute files directory depends on the
        // device.
        assertTrue(photo.getTextureFilePath().endsWith("/media/IMG_0001.png"));

        // the channel dialog's video button leads to the same device list
        surfaces.host.click("Channels");
        surfaces.clickInDialog(R.id.add_menu_video_button);
        surfaces.clickInDialog(R.id.image_item);
        // The photo stays placed, so a count of 2 is expected and place returns the object at
        // index 1.
        ThyngARObject video = place(surfaces, surfaces.floorPoint(0.7f, 0.9f), 2);
        assertTrue(video instanceof ThyngARVideoObject);
        assertEquals(ThyngObjectType.LOCAL_VIDEO, video.getObjectType());
        assertTrue(video.getTextureFilePath().endsWith("/media/VID_0001.mp4"));
    }

    @Test
    public void chromaKeyedVideoNamedWithoutALowerCaseMp4IsPlaced() throws Exception {
        File dir = new File(AppHost.app().getFilesDir(), "media");
        // The upper-case extension and the extra name parts must still be offered as a video for
        // the assertion below to hold.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "VID_0000_THCHROMA_RED0.1.MP4"))) {
            out.write(new byte[64]);
        }
        AppHost.useMedia(dir);
        SurfacesHost surfaces = new SurfacesHost();
        surfaces.openFromHome();
        surfaces.host.click("Channels");
        surfaces.clickInDialog(R.id.add_menu_video_button);
        surfaces.clickInDialog(R.id.image_item);
        ThyngARObject video = place(surfaces, surfaces.floorPoint(0.5f, 0.85f), 1);
        assertTrue(video.getTextureFilePath().endsWith("/media/VID_0000_THCHROMA_RED0.1.MP4"));
    }

    /**
     * count is the expected number of placed objects once this one is anchored; PREPARED_NO_ANCHOR
     * means the chosen item is loaded but not yet on an anchor, so the tap must come after it.
     */
    private static ThyngARObject place(SurfacesHost surfaces, float[] point, int count) throws Exception {
        surfaces.host.waitFor("the device item to be prepared", () -> ThyngARObjectManager.getInstance().getLoadingStatus()
                == com.dradetra.magictags.application.data.BaseARObjectManager.LoadingStatus.PREPARED_NO_ANCHOR);
        surfaces.tap(point[0], point[1]);
        surfaces.host.waitFor("the device item to be placed", () -> SurfacesHost.placed().size() == count);
        ThyngARObject placed = SurfacesHost.placed().get(count - 1);
        // A non-null anchor shows that the object was anchored and not just loaded.
        assertNotNull(placed.getSceneAnchor());
        return placed;
    }
}
