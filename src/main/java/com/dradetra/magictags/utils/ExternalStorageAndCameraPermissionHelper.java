/*
 * Checks and requests the runtime permissions for writing external storage and for the camera.
 * Requests go through a support Fragment, so the result comes back to that fragment with one of
 * the two request codes below. The caller can then tell a storage-only request from a
 * storage-plus-camera request.
 */
package com.dradetra.magictags.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class ExternalStorageAndCameraPermissionHelper {
    /**
     * Request codes that let the permission result callback tell the two requests apart.
     */
    public static final int PROFILE_IMAGE_CAMERA_PERMISSION_CODE = 1010;
    public static final int PROFILE_IMAGE_GALLERY_PERMISSION_CODE = 1012;

    /**
     * Check to see we have the necessary permissions for this app.
     */
    public static boolean hasExternalStoragePermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests the external storage permission.
     */
    public static void requestExternalStoragePermission(Fragment fragment) {
        // Uses the gallery code, because this request asks for storage only.
        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PROFILE_IMAGE_GALLERY_PERMISSION_CODE);
    }

    public static boolean hasCameraAndExternalStoragePermission(Activity activity) {
        // True only when both permissions are granted.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraAndExternalStoragePermission(Fragment fragment) {
        // Both permissions are asked for in one dialog sequence and reported under the camera
        // code.
        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PROFILE_IMAGE_CAMERA_PERMISSION_CODE);
    }

}
