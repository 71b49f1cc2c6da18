/*
 * Tests the per-user share link. The tests create and delete the link from the Cloud dialog, open
 * a friend's link into the AR screen, and open a link whose record is gone. The link is stored at
 * users/<uid>/session_url. saveFriend writes a friend's profile, with or without that link, plus
 * one shared cube under view_relative_objects. open launches the app with the link URL and draws
 * frames until the screen is up. Results are read back from the database and from
 * DeepLinkObjectManager.
 */
package com.dradetra.magictags.surfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.R;
import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;
import com.dradetra.magictags.surfaces.activities.ThyngSurfacesActivity;
import com.dradetra.magictags.surfaces.mesh.ThyngARObject;
import com.dradetra.magictags.surfaces.mesh.ThyngObjectType;
import com.dradetra.magictags.utils.mesh.Vector3;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {

    private static final String FRIEND_UID = "0F3E9B21-7C4D-4A5E-B6F7-2C3D4E5F6A03";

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
    public void createThenDeleteMyShareLink() throws Exception {
        surfaces.openFromHome("demouser", "demopass1");
        // The link is saved under the logged-in user's id, which is known only after openFromHome
        // logs in.
        String linkPath = "users/" + SurfacesHost.uid() + "/session_url";

        surfaces.host.click("Cloud");
        surfaces.clickInDialog(R.id.dialog_create_link);
        surfaces.host.waitFor("the saved link", () -> surfaces.host.read(linkPath).getValue(String.class) != null);
        String link = surfaces.host.read(linkPath).getValue(String.class);
        // The link itself is the assertion message, so a failure shows what was saved.
        assertTrue(link, link.contains("session=" + SurfacesHost.uid()) && link.contains("page=surfaces"));
        ClipboardManager clipboard = (ClipboardManager) AppHost.app().getSystemService(Context.CLIPBOARD_SERVICE);
        // Creating the link also copies it to the clipboard as the first clip item.
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        surfaces.host.click("Cloud");
        surfaces.clickInDialog(R.id.dialog_delete_link);
        // Deleting the link removes the value, so the read returns null.
        surfaces.host.waitFor("the link to go", () -> surfaces.host.read(linkPath).getValue(String.class) == null);
    }

    @Test
    public void someonesLinkShowsTheirSharedObjects() throws Exception {
        String link = friendsLink();
        // The friend's profile holds the same link that is opened, so the link is treated as live.
        saveFriend(link);

        Activity activity = open(link);
        assertTrue("AR screen: " + activity, activity instanceof ThyngSurfacesActivity);
        surfaces.host.waitFor("the friend's object", () -> {
            // The loop stops at the first object that is both prepared and anchored and checks
            // only that object's user name.
            for (ThyngARObject object : DeepLinkObjectManager.getInstance().getARObjectReferences()) {
                if (object.isPrepared() && object.getSceneAnchor() != null) {
                    return "friendly".equals(object.getObjectData().getUserName());
                }
            }
            return false;
        });
    }

    @Test
    public void deletedLinkShowsItsMessage() throws Exception {
        // A null link writes the profile without session_url, so the opened link has no matching
        // record.
        saveFriend(null);

        open(friendsLink());
        surfaces.host.waitFor("the message", () -> surfaces.dialogTexts().contains("Deep Link Has Either been Deleted or Has Expired"));
        // Drawing ten more frames gives any late loading a chance to add objects, so an empty list
        // shows that none were loaded.
        surfaces.frames(10);
        assertTrue(DeepLinkObjectManager.getInstance().getARObjectReferences().isEmpty());
    }

    private static String friendsLink() {
        // The URL carries the same page and session parameters that the created link is checked
        // for.
        return System.getProperty("thyng.server.url") + "/link?page=surfaces&session=" + FRIEND_UID;
    }

    private Activity open(String link) throws Exception {
        surfaces.host.launch(link);
        // Two seconds of settling and three frames let the link be handled; drawFrames returns the
        // activity then in front.
        surfaces.host.settle(Duration.ofSeconds(2));
        return surfaces.host.drawFrames(3);
    }

    /** The friend's profile with the given share link, and one object the friend shared. */
    private static void saveFriend(String link) {
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        Map<String, Object> user = new HashMap<>();
        user.put("uid", FRIEND_UID);
        user.put("username", "friendly");
        if (link != null) {
            user.put("session_url", link);
        }
        // setValue replaces the whole user node, so an earlier session_url does not survive a call
        // with null.
        root.child("users").child(FRIEND_UID).setValue(user);
        ThyngSurfaceObjectData data = new ThyngSurfaceObjectData.SurfaceObjectDataBuilder()
                .setPhotoId(101)
                .setObjectName("Cube")
                .setObjectDescription("Cube")
                .setDownloadUrl(System.getProperty("thyng.server.url") + "/files/cube.obj")
                .setTextureUrl(System.getProperty("thyng.server.url") + "/files/cube.jpg")
                .setPhotoUrl(System.getProperty("thyng.server.url") + "/files/cube_photo.png")
                .setObjectType(ThyngObjectType.MESH)
                .setObjectOn(1)
                .create();
        // "shared" is also the child key used below, so the record's id matches its path.
        data.setId("shared");
        data.setUserId(FRIEND_UID);
        data.setUserName("friendly");
        ThyngSurfaceObjectData.Transform transform = new ThyngSurfaceObjectData.Transform();
        // This pose puts the cube on the floor height the tests use, 2 units in front along
        // negative z.
        transform.setPositionVector(new Vector3(0, -1.5f, -2));
        transform.setRotationVector(new Vector3(0, 0, 0));
        transform.setScaleVector(new Vector3(1, 1, 1));
        data.setTransform(transform);
        // The object is stored under the friend's id, where the opened link's session parameter
        // points.
        root.child("view_relative_objects").child(FRIEND_UID).child("shared").setValue(data);
    }
}
