/*
 * Tests of hosting placed objects as records under view_relative_objects/<uid>, removing those
 * records, and the dialog and adapter that list hosted objects for deletion. setUp resets the
 * shared SurfacesHost state, installs the device media that LocalContentTest provides so the Photo
 * list has an item, and logs in as demouser, so every record carries that owner. hostCubeAndCopy
 * places a cube and a tapped copy and hosts both, the common start for the unshare and delete
 * tests.
 */
package com.dradetra.magictags.surfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dradetra.magictags.R;
import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;
import com.dradetra.magictags.application.data.BaseARObjectManager;
import com.dradetra.magictags.surfaces.hosting.WorldOSHostedObjectManager;
import com.dradetra.magictags.surfaces.mesh.ThyngObjectType;
import com.dradetra.magictags.surfaces.views.ThyngDeleteHostedObjectsAdapter;
import com.dradetra.magictags.surfaces.views.ThyngDeleteHostedObjectsDialog;
import com.google.firebase.database.DataSnapshot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HostingTest {

    private final SurfacesHost surfaces = new SurfacesHost();

    @Before
    public void setUp() throws Exception {
        SurfacesHost.reset();
        // The photo test below picks image_item from the Photo list, which is only there if device
        // media is installed.
        LocalContentTest.installDeviceMedia();
        surfaces.openFromHome("demouser", "demopass1");
    }

    @After
    public void tearDown() {
        SurfacesHost.tearDown();
    }

    @Test
    public void shareSelectedThenAllObjectsRecordsThemAndUploadsThePhoto() throws Exception {
        float[] point = surfaces.floorPoint(0.5f, 0.85f);
        surfaces.placeCube(point[0], point[1]);
        surfaces.host.click("Share");
        surfaces.clickInDialog(R.id.dialog_share_object);
        // Sharing the selected cube yields exactly one record.
        surfaces.host.waitFor("the cube's record", () -> surfaces.hostedCount() == 1);

        surfaces.host.click("Photo");
        surfaces.clickInDialog(R.id.image_item);
        // The chosen photo loads without an anchor and waits for a tap on the floor.
        surfaces.host.waitFor("the photo to be prepared", () -> ThyngARObjectManager.getInstance().getLoadingStatus()
                == BaseARObjectManager.LoadingStatus.PREPARED_NO_ANCHOR);
        point = surfaces.floorPoint(0.3f, 0.9f);
        surfaces.tap(point[0], point[1]);
        // Two placed objects: the cube and the photo.
        surfaces.host.waitFor("the photo to be placed", () -> SurfacesHost.placed().size() == 2);

        surfaces.host.click("Cloud");
        surfaces.clickInDialog(R.id.dialog_host_all_objects);
        surfaces.host.waitFor("both records", () -> surfaces.hostedCount() == 2);
        // one message for all, which its Close closes
        surfaces.host.waitFor("the message", () -> surfaces.dialogTexts().contains(WorldOSHostedObjectManager.SHARED_ALL_OBJECTS_SUCCESS_DIALOG));
        surfaces.frames(3);
        // Exactly one dialog, one message for all the objects rather than one per object; the
        // listed texts explain any failure.
        assertEquals(surfaces.dialogTexts().toString(), 1, surfaces.dialogs().size());
        surfaces.clickInDialog(R.id.close_button);
        assertTrue(surfaces.dialogTexts().toString(), surfaces.dialogs().isEmpty());

        ThyngSurfaceObjectData photo = null;
        for (DataSnapshot record : surfaces.host.read("view_relative_objects/" + SurfacesHost.uid()).getChildren()) {
            ThyngSurfaceObjectData data = record.getValue(ThyngSurfaceObjectData.class);
            assertEquals("demouser", data.getUserName());
            // Every record must carry demouser; the LOCAL_IMAGE one is kept for the upload checks.
            if (ThyngObjectType.LOCAL_IMAGE.equals(data.getObjectType())) {
                photo = data;
            }
        }
        assertTrue("photo hosted", photo != null);
        // The photo's texture URL points under the server's thyngsocialphotos path, so the record
        // refers to the uploaded file.
        assertTrue(photo.getTextureUrl(), photo.getTextureUrl().startsWith(System.getProperty("thyng.server.url") + "/thyngsocialphotos/"));
        HttpURLConnection connection = (HttpURLConnection) new URL(photo.getTextureUrl()).openConnection();
        // A 200 from the server proves the photo file itself was uploaded.
        assertEquals("uploaded photo is on the server", 200, connection.getResponseCode());
        connection.disconnect();
    }

    @Test
    public void unshareSelectedThenAllObjectsRemovesTheirRecords() throws Exception {
        hostCubeAndCopy();

        // the copy placed last is selected
        surfaces.host.click("Cloud");
        // Removing the selected object, the copy placed last, after confirming leaves only the
        // cube's record.
        surfaces.clickInDialog(R.id.dialog_remove_selected_object);
        surfaces.clickInDialog(R.id.continue_button);
        surfaces.host.waitFor("one record left", () -> surfaces.hostedCount() == 1);

        surfaces.host.click("Share");
        // Unsharing all, after confirming, removes the remaining record.
        surfaces.clickInDialog(R.id.dialog_unshare_all_objects);
        surfaces.clickInDialog(R.id.continue_button);
        surfaces.host.waitFor("no record left", () -> surfaces.hostedCount() == 0);
    }

    @Test
    public void deleteChosenHostedObjectsRemovesOnlyThose() throws Exception {
        hostCubeAndCopy();

        surfaces.host.click("Hosted");
        // Ticks a row and deletes it; both the record and the placed object must go.
        surfaces.clickInDialog(R.id.checkmark);
        surfaces.clickInDialog(R.id.delete_btn);
        surfaces.host.waitFor("one record left", () -> surfaces.hostedCount() == 1);
        surfaces.host.waitFor("one object left", () -> SurfacesHost.placed().size() == 1);
    }

    @Test
    public void hostedDialogShowsTheListItIsUpdatedWithAlsoAfterARecreate() throws Exception {
        surfaces.host.click("Hosted");
        // With no hosted data the dialog shows its empty message.
        surfaces.host.waitFor("the empty message", () -> surfaces.findInDialogs(R.id.dialog_message_container) != null);
        // The static update feeds the open dialog, replacing the empty message with the cube's
        // row.
        ThyngDeleteHostedObjectsDialog.updateHostedObjectData(Collections.singletonList(SurfacesHost.cubeData("cube.obj")));
        surfaces.host.waitFor("the cube's row", () -> surfaces.findInDialogs("Cube") != null);
        assertNull(surfaces.findInDialogs(R.id.dialog_message_container));

        // recreated, the dialog starts empty and takes the next update
        surfaces.host.recreate();
        // After recreate the new dialog starts empty and still takes the next static update.
        surfaces.host.waitFor("the empty message", () -> surfaces.findInDialogs(R.id.dialog_message_container) != null);
        ThyngDeleteHostedObjectsDialog.updateHostedObjectData(Collections.singletonList(SurfacesHost.cubeData("cube.obj")));
        surfaces.host.waitFor("the cube's row", () -> surfaces.findInDialogs("Cube") != null);
        // it has no delete callback now, so Delete does nothing
        surfaces.clickInDialog(R.id.checkmark);
        // With no delete callback this click must neither remove anything nor throw.
        surfaces.clickInDialog(R.id.delete_btn);
    }

    @Test
    public void hostedRowWithoutAPhotoShowsNoImageAndATapBeforeLayoutIsIgnored() throws Exception {
        ThyngSurfaceObjectData noPhoto = SurfacesHost.cubeData("pyramid.obj");
        noPhoto.setPhotoUrl(null);
        // Built by hand with two rows and no callback, so binding can be checked one row at a
        // time.
        ThyngDeleteHostedObjectsAdapter adapter = new ThyngDeleteHostedObjectsAdapter(surfaces.activity(),
                Arrays.asList(SurfacesHost.cubeData("cube.obj"), noPhoto), null);
        ThyngDeleteHostedObjectsAdapter.HostedObjectDeleteViewHolder row = adapter.onCreateViewHolder(new FrameLayout(surfaces.activity()), 0);
        ImageView image = row.itemView.findViewById(R.id.objectImage);
        adapter.onBindViewHolder(row, 0);
        // A photo load for the cube shows as a tag on the image view.
        assertNotNull("the cube's photo loads into the row", image.getTag());
        // Rebinding the same row to the object without a photo must clear the pending load and the
        // drawable, so the cube's photo cannot land on the reused row.
        adapter.onBindViewHolder(row, 1); // the row recycled for the object without a photo
        assertNull("no load of the cube's photo is left on it", image.getTag());
        assertNull(image.getDrawable());

        // Before layout the row has no adapter position; the click must be ignored without
        // throwing.
        row.itemView.performClick(); // no adapter position yet
    }

    /**
     * Places the cube, taps a second floor point to place a copy of it, then hosts both and waits
     * until both records exist.
     */
    private void hostCubeAndCopy() throws Exception {
        float[] point = surfaces.floorPoint(0.5f, 0.85f);
        surfaces.placeCube(point[0], point[1]);
        point = surfaces.floorPoint(0.25f, 0.9f);
        surfaces.tap(point[0], point[1]);
        surfaces.host.waitFor("the copy", () -> SurfacesHost.placed().size() == 2);
        surfaces.host.click("Cloud");
        surfaces.clickInDialog(R.id.dialog_host_all_objects);
        surfaces.host.waitFor("both records", () -> surfaces.hostedCount() == 2);
    }
}
