package com.dradetra.magictags.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Helper to ask for the camera permission.
 */
public class CameraPermissionHelper {

    /**
     * Same code HomeScreenActivity uses for its own camera requests.
     */
    public static final int CAMERA_PERMISSION_CODE = 3000;

    private static final String CAMERA_PERMISSION = Manifest.permission.CAMERA;

    /**
     * Check to see we have the necessary permissions for this app.
     */
    public static boolean hasCameraPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, CAMERA_PERMISSION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check to see we have the necessary permissions for this app, and ask for them if we don't.
     */
    public static void requestCameraPermission(Activity activity) {
        // The answer comes back in the activity's onRequestPermissionsResult with
        // CAMERA_PERMISSION_CODE as the request code.
        ActivityCompat.requestPermissions(activity, new String[]{CAMERA_PERMISSION},
                CAMERA_PERMISSION_CODE);
    }

    /**
     * Check to see if we need to show the rationale for this permission; false after the user
     * ticked "Don't ask again".
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity) {
        // Also false before the permission has ever been requested.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, CAMERA_PERMISSION);
    }

    /**
     * Launch Application Setting to grant permission.
     */
    public static void launchPermissionSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI opens this app's own details page, where the user can grant the camera
        // permission by hand.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
