package com.dradetra.magictags.application;

import android.graphics.Bitmap;

import com.dradetra.magictags.fragments.ProfileFragment;
import com.dradetra.magictags.utils.StringEncryption;

/**
 * Lazily created singleton for the profile picture: remembers the local file name the camera
 * writes to and uploads the finished picture through the file store (the photo bucket).
 */
public class ThyngStorageManager {

    private static ThyngStorageManager instance;

    /**
     * Held only in memory, so it is lost when the process ends.
     */
    private String profileImageFileName;

    public static ThyngStorageManager getInstance() {
        if (instance == null) {
            instance = new ThyngStorageManager();
        }
        return instance;
    }

    public String getProfileImageFileName() {
        return profileImageFileName;
    }

    public void setProfileImageFileName(String profileImageFileName) {
        this.profileImageFileName = profileImageFileName;
    }

    /**
     * Uploads the picture as a PNG and reports its URL. Each upload gets a new key (a SHA-1 of
     * the user, the file name and the time), so a changed picture never shows a cached old one.
     */
    public void uploadProfileBitmap(Bitmap bitmap, final ProfileFragment.OnProfileImageUrlCallback profileImageUrlCallback) {
        String imageFileName;
        try {
            // With no current user the name part becomes "null". Any exception thrown here,
            // including a null manager, goes to onError with no upload. Example input:
            // "anna_pic_1700000000000".
            imageFileName = StringEncryption.hashSHA1(ThyngAccountManager.getInstance().getCurrentUserName()
                    + "_" + profileImageFileName + "_" + System.currentTimeMillis()) + ThyngFileSharingManager.THUMBNAIL_EXTENSION_TYPE;
        } catch (Exception e) {
            profileImageUrlCallback.onError(e.getMessage());
            return;
        }

        ThyngFileSharingManager.getInstance().uploadRawBitmapToServer(bitmap, imageFileName,
                ThyngFileSharingManager.HOSTING_PHOTOS_BUCKET, new ThyngFileSharingManager.UploadedFileCallback() {
                    @Override
                    public void onSuccess(String fileName, String fileUrl) {
                        // Only the URL is reported; the stored file name is dropped.
                        profileImageUrlCallback.onSuccess(fileUrl);
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                    }

                    @Override
                    public void onFailure(String errMsg) {
                        profileImageUrlCallback.onError(errMsg);
                    }
                });
    }
}
