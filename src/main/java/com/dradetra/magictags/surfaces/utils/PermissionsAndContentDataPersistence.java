/*
 * Holds process-wide state for the screen capture permission, video capture, the storage
 * permission, and recently chosen or saved media paths. Every field is static, so the eager
 * singleton from getInstance is only an access handle. Any instance and every caller read and
 * write the same values, and those values last until the process ends. The setters that write
 * through this still assign the static fields, because Java resolves the name to the class field.
 */
package com.dradetra.magictags.surfaces.utils;

import android.content.Intent;
import android.widget.RelativeLayout;

public class PermissionsAndContentDataPersistence {

    /**
     * Created when the class loads. The class declares no constructor, so the implicit public one
     * can make other instances, but they share the same static state.
     */
    private static final PermissionsAndContentDataPersistence ourInstance = new PermissionsAndContentDataPersistence();
    /**
     * The result Intent of the screen capture grant, stored alongside its result code. It is null
     * until set.
     */
    private static Intent screenCapturePermissionResultData = null;
    /**
     * Defaults to 0 until set, which equals Activity.RESULT_CANCELED.
     */
    private static int screenCapturePermissionResultCode = 0;
    private static boolean screenCapturePermissionAcceptedByUser = false;
    /**
     * Separates whether the user has answered from the answer itself. Accepted false with decided
     * false means not yet asked, while false with true means refused.
     */
    private static boolean screenCapturePermissionHasBeenDecided = false;
    private static boolean isVideoCapturing = false;
    private static boolean readExternalDataPermissionAccepted = false;
    /**
     * Set by LoadImageUtil.loadImageSelected before the image is processed.
     */
    private static String absolutePathOfImageToLoad = null;
    private static String lastSavedImagePath = null;
    private static String lastSavedVideoPath = null;
    /**
     * Because this field is static, the layout stays referenced after its screen ends, until it is
     * replaced by another layout or by null.
     */
    private static RelativeLayout surfaceRelativeLayout;

    public static PermissionsAndContentDataPersistence getInstance() {
        return ourInstance;
    }

    /**
     * Camera Screen Capture
     */

    public void setScreenCapturePermissionResultData(Intent screenCapturePermissionResultData) {
        this.screenCapturePermissionResultData = screenCapturePermissionResultData;
    }

    public Intent getScreenCapturePermissionResultData() {
        return screenCapturePermissionResultData;
    }

    public void setScreenCapturePermissionResultCode(int screenCapturePermissionResultCode) {
        this.screenCapturePermissionResultCode = screenCapturePermissionResultCode;
    }

    public int getScreenCapturePermissionResultCode() {
        return screenCapturePermissionResultCode;
    }

    public void setScreenCapturePermissionAcceptance(boolean screenCapturePermissionAcceptedByUser) {
        this.screenCapturePermissionAcceptedByUser = screenCapturePermissionAcceptedByUser;
    }

    public boolean getScreenCapturePermissionAcceptance() {
        return screenCapturePermissionAcceptedByUser;
    }

    public void setScreenCapturePermissionHasBeenDecided(boolean screenCapturePermissionHasBeenDecided) {
        this.screenCapturePermissionHasBeenDecided = screenCapturePermissionHasBeenDecided;
    }

    public boolean getScreenCapturePermissionHasBeenDecided() {
        return screenCapturePermissionHasBeenDecided;
    }

    /**
     * Video Capture
     */
    public void setIsVideoCapturing(boolean isVideoCapturing) {
        this.isVideoCapturing = isVideoCapturing;
    }

    public boolean getIsVideoCapturing() {
        return this.isVideoCapturing;
    }

    /**
     * External Storage Permissions
     */
    public void setReadExternalDataPermissionAccepted(boolean readExternalDataPermissionAccepted) {
        this.readExternalDataPermissionAccepted = readExternalDataPermissionAccepted;
    }

    public boolean getReadExternalDataPermissionAccepted() {
        return readExternalDataPermissionAccepted;
    }

    public void setAbsolutePathOfImageToLoad(String absolutePathOfImageToLoad) {
        this.absolutePathOfImageToLoad = absolutePathOfImageToLoad;
    }

    public String getAbsolutePathOfImageToLoad() {
        return absolutePathOfImageToLoad;
    }

    public void setSurfaceRelativeLayout(RelativeLayout relativeLayout) {
        this.surfaceRelativeLayout = relativeLayout;
    }

    public RelativeLayout getSurfaceRelativeLayout() {
        return this.surfaceRelativeLayout;
    }

    public void setLastSavedImagePath(String imagePath) {
        // This setter and the video one below assign without this. The effect on the static field
        // is the same.
        lastSavedImagePath = imagePath;
    }

    public String getLastSavedImagePath() {
        return lastSavedImagePath;
    }

    public void setLastSavedVideoPath(String videoPath) {
        lastSavedVideoPath = videoPath;
    }

    public String getLastSavedVideoPath() {
        return lastSavedVideoPath;
    }

}
