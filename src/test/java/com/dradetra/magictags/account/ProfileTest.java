/*
 * Exercises the Profile tab for a logged-in user. The first test checks the name and the follow
 * counts as the database changes. It then saves a first and last name into both the users and
 * user_search entries, and checks the log-out confirmation with Cancel and then OK. The second
 * test drives the profile-picture flow: a dialog chooses camera or gallery, and the permission
 * answer is delivered through the activity's result path. A picture from a media folder is
 * returned, and the test checks that its uploaded URL is saved to the profile and to both entries.
 * It then covers a picked photo with no file path, and an upload still running when the user
 * leaves the tab. CloudPhotos, permissionAsked and answer play the part of a content provider and
 * of the system permission screen.
 */
package com.dradetra.magictags.account;

import static com.dradetra.magictags.account.AccountSteps.accounts;
import static com.dradetra.magictags.account.AccountSteps.dismissAlert;
import static com.dradetra.magictags.account.AccountSteps.latestDialog;
import static com.dradetra.magictags.account.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.R;
import com.dradetra.magictags.application.data.UserSearch;
import com.dradetra.magictags.application.data.Users;
import com.dradetra.magictags.fragments.ProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * The Profile tab of a logged-in user: user and follow counts, editing the name, a new photo from
 * the gallery, log out.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void profileShowsUserAndCountsSavesNamesAndLogsOutAfterAsking() throws Exception {
        AppHost host = AccountSteps.startOnHomeTab();
        // friendly logs in first so that it has a database entry; demouser logs in last and
        // becomes the current user.
        String friendGuid = host.logIn("friendly", "friendpass1");
        String demoGuid = host.logIn("demouser", "demopass1");

        host.click("Profile");
        assertTrue(host.screenTexts().contains("demouser"));
        // Both counts start at zero for these accounts.
        assertEquals("0", text(host, R.id.profile_follows_count));
        assertEquals("0", text(host, R.id.profile_following_count));

        // Another user follows, then this user follows back: the counts follow the database.
        accounts().addFollowingToUser(friendGuid, demoGuid);
        // friendly following demouser raises profile_follows_count, so that field counts
        // followers.
        host.waitFor("the app", () -> "1".equals(text(host, R.id.profile_follows_count)));
        // demouser following friendly raises profile_following_count instead.
        accounts().addFollowingToUser(demoGuid, friendGuid);
        host.waitFor("the app", () -> "1".equals(text(host, R.id.profile_following_count)));
        accounts().removeFollowingFromUser(friendGuid, demoGuid);
        // friendly stops following, so the followers count drops back to 0 while following stays
        // at 1.
        host.waitFor("the app", () -> "0".equals(text(host, R.id.profile_follows_count)));

        host.click("Edit profile");
        type(host, R.id.profile_first_name_edit, "Demo");
        type(host, R.id.profile_last_name_edit, "User");
        host.click("Save");
        // The saved first and last names are shown joined by a space.
        assertTrue(host.screenTexts().contains("Demo User"));
        Users profile = host.read("users/" + demoGuid).getValue(Users.class);
        assertEquals("Demo", profile.firstName);
        assertEquals("User", profile.lastName);
        // user_search holds its own copy of the last name, and the save updates it too.
        assertEquals("User", host.read("user_search/" + demoGuid).getValue(UserSearch.class).lastName);

        // Log out asks first; Cancel keeps the user logged in.
        host.click("Log Out");
        // latestDialog idles the main looper first, so the dialog opened by the click already
        // exists.
        Dialog ask = latestDialog();
        assertTrue(AccountSteps.dialogTexts(ask).contains("Are you sure you want to log out?"));
        ((android.support.v7.app.AlertDialog) ask).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle(Duration.ofMillis(100));
        // The negative button cancels, so the user is still logged in.
        assertTrue(accounts().isLoggedIn());

        host.click("Log Out");
        ask = latestDialog();
        ((android.support.v7.app.AlertDialog) ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(Duration.ofMillis(100));
        // The positive button confirms, and the profile falls back to its logged-out text.
        assertFalse(accounts().isLoggedIn());
        assertTrue(host.screenTexts().contains("Log in to see your profile."));
        assertFalse(host.screenTexts().contains("demouser"));
    }

    @Test
    public void newPhotoFromGalleryAfterPermissionIsUploadedAndItsUrlSaved() throws Exception {
        AppHost host = AccountSteps.startOnHomeTab();
        String demoGuid = host.logIn("demouser", "demopass1");
        Activity home = host.click("Profile");
        // The activity's shadow records the permission requests and the activities started for a
        // result from the profile.
        ShadowActivity shadowHome = shadowOf(home);

        // Camera, permission refused: the profile hears the result and says so.
        host.click("Profile picture");
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button chooses the camera, which asks for the CAMERA permission.
        ShadowActivity.PermissionsRequest request = permissionAsked(shadowHome);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
        // Both results passed are denied, so the profile gets no permission and shows its message.
        answer(shadowHome, request, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        host.settle(Duration.ofMillis(100));
        assertTrue(host.screenTexts().contains("Permission was denied, so the picture cannot be taken or chosen."));
        dismissAlert(host);

        // Gallery, permission granted: the gallery opens and its picture is uploaded.
        host.click("Profile picture");
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        request = permissionAsked(shadowHome);
        // The positive button chooses the gallery, which asks first for WRITE_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The grant is also recorded on the application, so a later check of the permission sees
        // it granted, not just the answer the activity receives.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(shadowHome, request, PackageManager.PERMISSION_GRANTED);
        // After the grant the gallery is started for a result; its request code is kept so the
        // pick can be returned.
        ShadowActivity.IntentForResult pick = shadowHome.getNextStartedActivityForResult();
        assertNotNull("the gallery was not opened", pick);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(AppHost.app()).getNextStartedActivity(); // the host does not start the gallery

        File gallery = new File(home.getFilesDir(), "gallery");
        gallery.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(gallery, "picked.png"))) {
            // A real 120 by 80 PNG is written as the only picture in the gallery folder.
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppHost.useMedia(gallery);
        // The picked URI is entry 1 under the external images content URI.
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        // The result goes back through the activity with the gallery's own request code, as a real
        // pick would.
        shadowHome.callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(picked));

        // The upload ends later, so the test waits for the profile's URL to be set.
        host.waitFor("the app", () -> accounts().getUserProfile().profile_image_url != null);
        String url = accounts().getUserProfile().profile_image_url;
        assertEquals(url, host.read("users/" + demoGuid).getValue(Users.class).profile_image_url);
        assertEquals(url, host.read("user_search/" + demoGuid).getValue(UserSearch.class).profileImageUrl);
        // The server base comes from the thyng.server.url system property, and the picture must
        // sit under its thyngsocialphotos path.
        assertTrue(url, url.startsWith(System.getProperty("thyng.server.url") + "/thyngsocialphotos/"));
        // The stored picture is the gallery's, made square for the profile.
        BufferedImage uploaded;
        try (InputStream in = new URL(url).openStream()) {
            uploaded = ImageIO.read(in);
        }
        // The 120 by 80 source comes back as 300 by 300, so it was both squared and scaled.
        assertEquals(300, uploaded.getWidth());
        assertEquals(300, uploaded.getHeight());

        // A cloud photo has no file path: nothing is uploaded and the app says so.
        Robolectric.setupContentProvider(CloudPhotos.class, "cloud.photos");
        // The fragment in the home frame container is the profile; calling onActivityResult on it
        // directly skips the activity.
        Fragment profile = ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.home_frame_container);
        profile.onActivityResult(ProfileFragment.GALLERY_REQUEST, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://cloud.photos/1")));
        host.settle(Duration.ofMillis(100));
        assertEquals("Gallery Image Error", ShadowToast.getTextOfLatestToast());
        // The failed pick leaves the earlier upload's URL in place.
        assertEquals(url, accounts().getUserProfile().profile_image_url);

        // The user leaves the profile before the upload ends: the new picture's URL is still saved.
        profile.onActivityResult(ProfileFragment.GALLERY_REQUEST, Activity.RESULT_OK, new Intent().setData(picked));
        // Leaving for Home right after the second pick, before its upload can finish.
        host.click("Home");
        // A URL different from the first upload's shows that the second one was saved after
        // leaving.
        host.waitFor("the app", () -> !url.equals(host.read("users/" + demoGuid).getValue(Users.class).profile_image_url));
    }

    /** A cloud photo provider: its pictures have a name but no file path. */
    public static class CloudPhotos extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns a single row holding only DISPLAY_NAME, whatever the URI or
         * projection, so a lookup of a file-path column finds no such column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"cloud.jpg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The permission request the screen made; the system's permission screen is not started here. */
    private static ShadowActivity.PermissionsRequest permissionAsked(ShadowActivity activity) {
        // Idling first lets the permission request made by the dialog click be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertNotNull("no permission was asked for", request);
        // Clears the queued starts, so later checks of started activities see only those that
        // follow, such as the gallery pick.
        shadowOf(AppHost.app()).clearNextStartedActivities();
        return request;
    }

    /** Answers the request the way the system's permission screen does, through the activity. */
    private static void answer(ShadowActivity activity, ShadowActivity.PermissionsRequest request, int... results) {
        // The extras carry the requested names and the given results under the keys a permission
        // answer is read from.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The "@android:requestPermissions:" prefix routes this result to the activity's
        // permission callback instead of onActivityResult.
        activity.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
        // Idling runs the callbacks that the answer has queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(AppHost host, int id) {
        return ((TextView) host.foreground().findViewById(id)).getText().toString();
    }
}
