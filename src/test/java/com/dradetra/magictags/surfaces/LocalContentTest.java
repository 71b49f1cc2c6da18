package com.dradetra.magictags.surfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.R;
import com.dradetra.magictags.surfaces.mesh.ThyngARObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARVideoObject;
import com.dradetra.magictags.surfaces.mesh.ThyngObjectType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LocalContentTest {

    /** The device's media store: one picture and one video in the app's files. */
    public static class DeviceMedia extends ContentProvider {
        static String photo;
        static String video;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean videos = uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
            cursor.addRow(new Object[]{videos ? video : photo, "Camera"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        SurfacesHost.reset();
        installDeviceMedia();
    }

    /** Puts a picture and a video on the stand-in device and lists them in its media store. */
    static void installDeviceMedia() throws Exception {
        File dir = AppHost.app().getFilesDir();
        File photo = new File(dir, "IMG_0001.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File video = new File(dir, "VID_0001.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[64]);
        }
        DeviceMedia.photo = photo.getAbsolutePath();
        DeviceMedia.video = video.getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.app(), Uri.parse(DeviceMedia.video)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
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
        ThyngARObject photo = place(surfaces, surfaces.floorPoint(0.4f, 0.85f), 1);
        assertEquals(ThyngObjectType.LOCAL_IMAGE, photo.getObjectType());
        assertEquals(DeviceMedia.photo, photo.getTextureFilePath());

        // the channel dialog's video button leads to the same device list
        surfaces.host.click("Channels");
        surfaces.clickInDialog(R.id.add_menu_video_button);
        surfaces.clickInDialog(R.id.image_item);
        ThyngARObject video = place(surfaces, surfaces.floorPoint(0.7f, 0.9f), 2);
        assertTrue(video instanceof ThyngARVideoObject);
        assertEquals(ThyngObjectType.LOCAL_VIDEO, video.getObjectType());
        assertEquals(DeviceMedia.video, video.getTextureFilePath());
    }

    private static ThyngARObject place(SurfacesHost surfaces, float[] point, int count) throws Exception {
        surfaces.waitFor("the device item to be prepared", () -> ThyngARObjectManager.getInstance().getLoadingStatus()
                == com.dradetra.magictags.application.data.BaseARObjectManager.LoadingStatus.PREPARED_NO_ANCHOR);
        surfaces.tap(point[0], point[1]);
        surfaces.waitFor("the device item to be placed", () -> SurfacesHost.placed().size() == count);
        ThyngARObject placed = SurfacesHost.placed().get(count - 1);
        assertNotNull(placed.getSceneAnchor());
        return placed;
    }
}
