/*
 * Gates the import of local images behind the storage read permission and passes the chosen file
 * to the AR object manager. checkForExternalStoragePermissions takes one of three paths. It starts
 * loading at once through the registered StartLoadImageListener, or shows a snack alert whose
 * action requests the permission, or requests the permission directly. The grant result comes back
 * to the activity's permission callback tagged with READ_EXTERNAL_STORAGE_REQUEST_CODE.
 * loadImageSelected records the path in the shared PermissionsAndContentDataPersistence singleton
 * before adding the file as local AR object data.
 */
package com.dradetra.magictags.surfaces.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RelativeLayout;

import com.dradetra.magictags.R;
import com.dradetra.magictags.surfaces.ThyngARObjectManager;
import com.dradetra.magictags.surfaces.views.ThyngLoadLocalContentDialog;
import com.dradetra.magictags.views.alerts.SnackAlert;

public class LoadImageUtil {

    /**
     * This code travels with each permission request, so the activity can match the result it
     * receives to this request.
     */
    public static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 1005;
    private Activity mActivity;
    private RelativeLayout surfaceRelativeLayout;
    private PermissionsAndContentDataPersistence permissionsAndContentDataPersistence = null;
    private StartLoadImageListener mStartLoadImageListener = null;

    public LoadImageUtil(Activity activity, RelativeLayout relativeLayout) {
        mActivity = activity;
        this.surfaceRelativeLayout = relativeLayout;
        this.permissionsAndContentDataPersistence = PermissionsAndContentDataPersistence.getInstance();
    }

    /**
     * Request External Storage Permission callback
     */
    View.OnClickListener ReadExternalPermClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Makes the same request as the no-rationale branch, but only after the user taps the
            // alert's action.
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
        }
    };

    /*
     * Starts loading an image if storage access is granted, otherwise asks for it
     */
    public void checkForExternalStoragePermissions() {
        int readExternalData = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (readExternalData != PackageManager.PERMISSION_GRANTED) {
            // This is true when the user has denied the permission before without choosing not to
            // be asked again. In that case an explanation is shown first instead of the system
            // dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                //Show message to user to get Permission.
                SnackAlert.showMessage(surfaceRelativeLayout, mActivity.getResources().getString(R.string.load_image_read_external_storage_perm_request), ReadExternalPermClickListener);
            } else {
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
            }
        } else {
            // Requires setStartLoadImageListener to have been called first. With no listener
            // registered, this line throws NullPointerException.
            mStartLoadImageListener.onStartLoadImage();
        }
    }

    /**
     * Save StartLoadImageListener
     */
    public void setStartLoadImageListener(StartLoadImageListener startLoadImageListener) {
        mStartLoadImageListener = startLoadImageListener;
    }

    public StartLoadImageListener getStartLoadImageListener() {
        return mStartLoadImageListener;
    }

    /**
     * User selected the local image to be added into the AR View.
     */
    public void loadImageSelected(String absolutePathOfImage, ThyngLoadLocalContentDialog.ImportType importType) {
        // A null path is ignored, and neither the store nor the object manager is touched.
        if (absolutePathOfImage != null) {
            // The path is stored before processing, so it stays readable from the singleton after
            // this call returns.
            permissionsAndContentDataPersistence.setAbsolutePathOfImageToLoad(absolutePathOfImage);
            processSelectedImage(absolutePathOfImage, importType);
        }
    }

    /**
     * Adds the selected image as local AR object data
     */
    public void processSelectedImage(String absolutePathOfImage, ThyngLoadLocalContentDialog.ImportType importType) {
        ThyngARObjectManager.addARLocalObjectData(mActivity.getApplicationContext(), absolutePathOfImage, importType);
    }

    /**
     * Select Image callback
     */
    public interface SelectLocalImageCallBack {
        void onSelectLocalImage(ThyngLoadLocalContentDialog.ImportType importType);
    }

    /**
     * Start Load Image Callback
     */
    public interface StartLoadImageListener {
        void onStartLoadImage();
    }
}
