package com.dradetra.magictags.surfaces.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.dradetra.magictags.R;
import com.dradetra.magictags.views.alerts.SnackAlert;

import java.io.File;
import java.io.IOException;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import timber.log.Timber;

/**
 * A utility for capturing screenshots or videos of the camera (live video feed) surface and its
 * overlay components. <br> <br> Images are captured by reading the pixels of the OpenGL surface
 * into a bitmap. Videos are captured using a MediaRecorder.
 */
public class ScreenCaptureUtil implements MediaRecorder.OnInfoListener {
    public static final int PERMISSION_SCREEN_CAPTURE_TIME_DELAY_MS = 75;
    public static final float TRANSPARENT_VIEW_ALPHA_VALUE = 0.0f;
    public static final float NON_TRANSPARENT_VIEW_ALPHA_VALUE = 1.0f;
    public static final int VIDEO_RECORDING_START_PROGRESS = 0;
    public static final int VIDEO_RECORDING_SPINNER_TIME_INCREMENT_MS = 500;
    public static final int VIDEO_RECORDING_SPINNER_TIMER_DELAY = 0;
    public static final int VIDEO_RECORDING_SPINNER_TIMER_PERIOD = 500;
    public static final int START_VIDEO_CAPTURE_TIME_DELAY_MS = 250;
    public static final int VIDEO_CAPTURE_REQUEST_CODE = 1002;
    public static final int MAX_VIDEO_RECORDING_TIME_MS = 30000;
    public static final int EXTERNAL_STORAGE_AND_AUDIO_PERM_CODE = 1003;
    public static final int EXTERNAL_STORAGE_PERM_CODE = 1004;
    private static final int VIDEO_MAX_DURATION_MS = 30000;
    private static final String VIDEO_FILENAME_PREFIX_NAME = "ThyngVideo-";
    private static final String IMAGE_FILENAME_PREFIX_NAME = "ThyngImage-";
    /*----------------Media projection, recording and general Constants-----------------*/
    private static final String VIDEO_VIRTUAL_DISPLAY_NAME = "ThyngSurfaces";
    private static final String VIDEO_FILENAME_DATE_FORMATE = "yyyy-MM-dd-hh.mm.ss";
    private static final String VIDEO_FILENAME_EXTENSION = ".mp4";
    private static final String IMAGE_FILENAME_EXTENSION = ".jpg";
    /**
     * This field is static, so the value set through setMediaProjection is shared by every
     * instance of this class.
     */
    private static MediaProjection sMediaProjection;
    private MediaProjectionManager mediaProjectionManager;
    private DisplayMetrics mDisplayMetrics;
    private MediaRecorder mMediaRecorder;
    private MediaProjection videoMediaProjection;
    private VirtualDisplay screenCaptureVirtualDisplay;
    private VideoMediaProjectionCallback mVideoMediaProjectionCallback;
    private RelativeLayout surfaceRelativeLayout;
    private Activity mActivity;
    private int imagesTaken = 0;
    private PermissionsAndContentDataPersistence permissionsAndContentDataPersistence;
    private StartVideoRecordingListener mStartVideoRecordingListener = null;
    private StopVideoRecordingListener mStopVideoRecordingListener = null;
    private StartScreenCaptureListener mStartScreenCaptureListener = null;
    private boolean isVideoCapturing = false;
    /**
     * This is the snackbar action for the storage rationale. It requests the same permission and
     * code as checkForExternalStoragePermissions.
     */
    View.OnClickListener ExternalPermClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ActivityCompat.requestPermissions(mActivity, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    EXTERNAL_STORAGE_PERM_CODE);
        }
    };
    View.OnClickListener ExternalAndAudioPermClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ActivityCompat.requestPermissions(mActivity, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO
                    },
                    EXTERNAL_STORAGE_AND_AUDIO_PERM_CODE);
        }
    };

    public ScreenCaptureUtil(Activity activity, RelativeLayout surfRelativeLayout) {
        mActivity = activity;
        surfaceRelativeLayout = surfRelativeLayout;
        mDisplayMetrics = mActivity.getResources().getDisplayMetrics();
        permissionsAndContentDataPersistence = PermissionsAndContentDataPersistence.getInstance();
    }

    public void setImagesTaken(int imgTaken) {
        imagesTaken = imgTaken;
    }

    public int getImagesTaken() {
        return imagesTaken;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        sMediaProjection = mediaProjection;
    }

    public DisplayMetrics getDisplayMetrics() {
        return mDisplayMetrics;
    }

    public void setMediaProjectionManager(MediaProjectionManager mediaProjectionMgr) {
        mediaProjectionManager = mediaProjectionMgr;
    }

    public MediaProjectionManager getMediaProjectionManager() {
        return mediaProjectionManager;
    }

    public void setMediaRecorder(MediaRecorder mediaRecorder) {
        mMediaRecorder = mediaRecorder;
    }

    public MediaRecorder getMediaRecorder() {
        return mMediaRecorder;
    }

    /**
     * Checks if we have permission to write to external storage. If we don't have permission,
     * show a request permission rationale, otherwise request permission.
     */
    public void checkForExternalStoragePermissions() {
        // Nothing happens when storage permission is already granted. The rationale snackbar's
        // action requests the permission under the same request code.
        if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                SnackAlert.showMessage(surfaceRelativeLayout,
                        mActivity.getResources().getString(R.string.screen_capture_approve_storage_permission),
                        ExternalPermClickListener);
            } else {
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        EXTERNAL_STORAGE_PERM_CODE);
            }
        }
    }

    /**
     * Checks to see if external storage permission has been granted.
     *
     * @return return a Boolean with the result; true if the external storage permission has been
     *         granted and false if not.
     */
    public boolean hasUserApprovedExternalStoragePermission() {
        if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Plays the system camera shutter sound to alert the user that the capture has started.
     */
    public void playCameraShutterSound() {
        AudioManager mgr = (AudioManager) mActivity.getSystemService(mActivity.AUDIO_SERVICE);
        MediaActionSound sound = new MediaActionSound();
        try {
            // Playback failures are logged only, so capture continues without sound.
            sound.play(MediaActionSound.SHUTTER_CLICK);
        } catch (Exception e) {
            Timber.e(mActivity.getResources().getString(R.string.screen_capture_shutter_click_audio_file_not_found));
        }
    }

    /**
     * Captures the GL surface by reading the pixels and creating a bitmap
     *
     * @param imgPositionX  GL Surface width offset (optional).
     * @param imgPositionY  GL Surface height offset (optional).
     * @param imageWidth    GL Surface width size.
     * @param imageHeight   GL Surface height size.
     *
     * @return an OpenGL surface as a Bitmap.
     *
     * @throws OutOfMemoryError if the Bitmap is too large for the phone's memory.
     */
    public static Bitmap createBitmapFromGLSurface(int imgPositionX, int imgPositionY,
                                                   int imageWidth, int imageHeight) throws OutOfMemoryError {
        // Two int arrays of width*height are held at once, plus the Bitmap's own copy. A 1080x1920
        // capture takes about 8 MB per array, which is why OutOfMemoryError is declared.
        int bitmapBuffer[] = new int[imageWidth * imageHeight];
        int bitmapSource[] = new int[imageWidth * imageHeight];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);
        Bitmap bitmapToReturn = null;
        try {
            // glReadPixels fills rows bottom-up and writes each RGBA pixel as four bytes. Read
            // through an int on a little-endian device, those bytes form 0xAABBGGRR. The loop
            // below flips the rows and swaps red and blue to get Bitmap's 0xAARRGGBB.
            GLES20.glReadPixels(imgPositionX, imgPositionY, imageWidth, imageHeight,
                    GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, intBuffer);
            int offset1, offset2;
            for (int i = 0; i < imageHeight; i++) {
                offset1 = i * imageWidth;
                // Mirrors the row index vertically. With a height of 4, source row 0 goes to
                // destination row 3 and row 3 goes to row 0.
                offset2 = (imageHeight - i - 1) * imageWidth;
                for (int j = 0; j < imageWidth; j++) {
                    int texturePixel = bitmapBuffer[offset1 + j];
                    int blue = (texturePixel >> 16) & 0xff;
                    int red = (texturePixel << 16) & 0x00ff0000;
                    // Alpha and green stay in place while red and blue trade bytes. For example,
                    // 0x44332211 (R=0x11, G=0x22, B=0x33, A=0x44) becomes 0x44112233.
                    int pixel = (texturePixel & 0xff00ff00) | red | blue;
                    bitmapSource[offset2 + j] = pixel;
                }
            }
        } catch (GLException e) {
            // Any failure while reading or converting returns null instead of a partial bitmap, so
            // callers must handle a null result.
            return bitmapToReturn;
        } catch (Exception e) {
            return bitmapToReturn;
        }
        bitmapToReturn = Bitmap.createBitmap(bitmapSource, imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        return bitmapToReturn;
    }

    /**
     * Sets the listener for starting the video capture process
     *
     * @param startScreenCaptureListener will be the listener for starting the video capture process
     */
    public void setStartScreenCaptureListener(StartScreenCaptureListener startScreenCaptureListener) {
        this.mStartScreenCaptureListener = startScreenCaptureListener;
    }

    public StartScreenCaptureListener getStartScreenCaptureListener() {
        return this.mStartScreenCaptureListener;
    }

    /**
     * Checks to see if application has permission to both write to external storage and record
     * audio. If we don't have either, show a request permission rationale and request that you have
     * both. This is only required for camera video capturing.
     */
    public void checkForExternalStorageAndAudioPermissions() {
        // The request proceeds only when both storage and audio are granted. The first time, the
        // screen-capture consent intent is launched and its result arrives in the Activity under
        // VIDEO_CAPTURE_REQUEST_CODE. After that, recording toggles directly.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED) {
            //If we haven't asked for ScreenCapture permission yet, ask for it now
            if (!permissionsAndContentDataPersistence.getScreenCapturePermissionHasBeenDecided()) {
                mActivity.startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(),
                        VIDEO_CAPTURE_REQUEST_CODE);
            } else {
                videoCapture();
            }
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest
                        .permission.RECORD_AUDIO)) {
            SnackAlert.showMessage(surfaceRelativeLayout, mActivity.getResources().getString(R.string.video_capture_please_approve_storage_and_audio_permission), ExternalAndAudioPermClickListener);
        } else {
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO
                    },
                    EXTERNAL_STORAGE_AND_AUDIO_PERM_CODE);
        }
    }

    /**
     * Starts or stops capturing an .mp4 video of the Augmented Reality camera experience.
     */
    public void videoCapture() {
        // A stored result code of 0 is RESULT_CANCELED, and the intent data is needed to obtain
        // the projection. Both must be present before recording can start. The same call toggles
        // recording: it starts when idle and stops when already recording.
        if (permissionsAndContentDataPersistence.getScreenCapturePermissionResultCode() != Activity.RESULT_CANCELED &&
                permissionsAndContentDataPersistence.getScreenCapturePermissionResultData() != null) {
            if (!isVideoCapturing) {
                // Lock the screen to the current device orientation
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                // Play a Camera shutter noise
                playCameraShutterSound();
                // Recording starts only after START_VIDEO_CAPTURE_TIME_DELAY_MS, so the shutter
                // sound is issued before the microphone recorder begins.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startMediaRecorder();
                    }
                }, START_VIDEO_CAPTURE_TIME_DELAY_MS);
            } else {
                stopScreenSharingForVideo();
            }
        } else if (permissionsAndContentDataPersistence.getScreenCapturePermissionHasBeenDecided() &&
                !permissionsAndContentDataPersistence.getScreenCapturePermissionAcceptance()) {
            SnackAlert.showMessage(surfaceRelativeLayout, R.string.video_capture_request_declined_by_user);
        }
    }

    /* Begins the process of recording an .mp4 video of the current camera surface, updates the UI
    and builds the MediaRecorder.
    */
    private void startMediaRecorder() {
        // The flag must be true before initMediaRecorder runs, because getFileName picks the .mp4
        // name from it. With the flag false, the video would be written under an image name ending
        // in .jpg.
        isVideoCapturing = true;
        permissionsAndContentDataPersistence.setIsVideoCapturing(isVideoCapturing);
        if (initMediaRecorder()) {
            // This runs only after prepare() succeeded. The recorder's input surface used by the
            // virtual display is only valid once the recorder is prepared.
            videoMediaProjection = mediaProjectionManager.getMediaProjection(
                    permissionsAndContentDataPersistence.getScreenCapturePermissionResultCode(),
                    permissionsAndContentDataPersistence.getScreenCapturePermissionResultData());
            mVideoMediaProjectionCallback = new VideoMediaProjectionCallback();
            // If the system stops the projection, for example when the user revokes it, the
            // callback tears the recording down through stopScreenSharingForVideo.
            videoMediaProjection.registerCallback(mVideoMediaProjectionCallback, null);
            screenCaptureVirtualDisplay = startVideoVirtualDisplay();
            try {
                mMediaRecorder.start();
            } catch (IllegalStateException ise) {
                Timber.e(mActivity.getResources().getString(R.string.video_capture_media_recorder_start_error));
                String errorMessage = String.format(mActivity.getResources().
                        getString(R.string.video_capture_media_recorder_start_error_exception_msg), ise.getMessage());
                Timber.e(errorMessage);
            }
            mStartVideoRecordingListener.onStartVideoRecordingUIUpdate();
        } else {
            isVideoCapturing = false;
            permissionsAndContentDataPersistence.setIsVideoCapturing(isVideoCapturing);
            SnackAlert.showMessage(surfaceRelativeLayout, mActivity.getResources().
                    getString(R.string.video_capture_media_recorder_prepare_error));
        }
    }

    /**
     * Initializes the MediaRecorder and sets all required parameters including the MediaRecorder
     * output path for the video file.
     *
     * @return a boolean with the results (true if it was initialized correctly and false if not).
     */
    private boolean initMediaRecorder() {
        boolean initializedCorrectly = true;
        try {
            int screenWidth = mDisplayMetrics.widthPixels;
            int screenHeight = mDisplayMetrics.heightPixels;
            // MediaRecorder requires this order: sources first, then setProfile, which sets the
            // output format and encoders, then the output file, and prepare() last. Reordering
            // these calls throws IllegalStateException.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P));
            String videoFilePath = Environment.getExternalStoragePublicDirectory
                    (Environment.DIRECTORY_PICTURES) + File.separator + getFileName();
            // The path is recorded before prepare(), so it is stored even when preparation fails.
            permissionsAndContentDataPersistence.setLastSavedVideoPath(videoFilePath);
            mMediaRecorder.setOutputFile(videoFilePath);
            // setVideoSize comes after setProfile so that the screen size replaces the profile's
            // 480p frame size.
            mMediaRecorder.setVideoSize(screenWidth, screenHeight);
            // When this limit is reached, onInfo receives MAX_DURATION_REACHED and stops the
            // recording. The limit is 30000 ms, or 30 s.
            mMediaRecorder.setMaxDuration(VIDEO_MAX_DURATION_MS);
            mMediaRecorder.setOnInfoListener(this);
            mMediaRecorder.prepare();
        } catch (IllegalStateException ise) {
            Timber.e("IllegalStateException preparing MediaRecorder: " + ise.getMessage());
            // On failure the recorder is released and the field is set to null. A fresh recorder
            // must be supplied through setMediaRecorder before the next attempt.
            releaseMediaRecorder();
            initializedCorrectly = false;
        } catch (IOException ioe) {
            Timber.e("IOException preparing MediaRecorder: " + ioe.getMessage());
            releaseMediaRecorder();
            initializedCorrectly = false;
        } catch (Exception e) {
            Timber.e("Exception preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            initializedCorrectly = false;
        }
        return initializedCorrectly;
    }

    /**
     * Releases the media recorder after the recording (or attempted recording has stopped) or when
     * an exception has occurred.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            // reset() returns the recorder to its idle state before release() frees the native
            // resources. Setting the field to null makes later stop and release calls skip it.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * Called to indicate an info or a warning during recording.
     *
     * @param mr    the MediaRecorder that reported the event.
     * @param what  the type of informational event (target max reached).
     * @param extra an extra code, specific to the informational type.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stopScreenSharingForVideo();
        }
    }

    /**
     * Gets the file name of the video or image to be created.
     *
     * @return  the filename of the file to be created.
     */
    public String getFileName() {
        Date today = Calendar.getInstance().getTime();
        // The pattern uses hh, a 12-hour clock, with second resolution. Two captures of the same
        // type within one second get the same name.
        SimpleDateFormat formatter = new SimpleDateFormat(VIDEO_FILENAME_DATE_FORMATE);
        String myFile;
        if (isVideoCapturing) {
            myFile = VIDEO_FILENAME_PREFIX_NAME + formatter.format(today) + VIDEO_FILENAME_EXTENSION;
        } else {
            myFile = IMAGE_FILENAME_PREFIX_NAME + formatter.format(today) + IMAGE_FILENAME_EXTENSION;
        }
        return myFile;
    }

    /**
     * Stops scrren sharing during video callback and releases all the video capture, recording and
     * MediaRecorder resources.
     */
    public void stopScreenSharingForVideo() {
        if (mMediaRecorder != null) {
            try {
                // stop() throws a RuntimeException when no valid media was recorded, such as a
                // very short recording or one that never started. The exception is only logged, so
                // cleanup below still runs.
                mMediaRecorder.stop();
            } catch (RuntimeException rte) {
                Timber.e("MediaRecorder error: " + rte.getMessage());
            }
            // The recorder is released after every stop. Each new recording therefore needs a new
            // MediaRecorder set from outside.
            releaseMediaRecorder();
        }
        if (screenCaptureVirtualDisplay != null) {
            screenCaptureVirtualDisplay.release();
        }
        if (videoMediaProjection != null) {
            // The callback is unregistered before stop(). Otherwise projection.onStop would call
            // back into this method while teardown is in progress.
            videoMediaProjection.unregisterCallback(mVideoMediaProjectionCallback);
            videoMediaProjection.stop();
            videoMediaProjection = null;
        }
        // Resetting the flag also makes a later VideoMediaProjectionCallback.onStop do nothing.
        isVideoCapturing = false;
        permissionsAndContentDataPersistence.setIsVideoCapturing(isVideoCapturing);
        mStopVideoRecordingListener.onStopVideoRecordingUIUpdate();
        //Release the orientation lock
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Starts the virtual display and allows the video to be recording .
     *
     * @return the VirtualDisplay object that represents this process.
     */
    private VirtualDisplay startVideoVirtualDisplay() {
        // The mirror display has the same pixel size and density as the screen and renders into
        // the recorder's input surface. That size matches the setVideoSize call in
        // initMediaRecorder.
        return videoMediaProjection.createVirtualDisplay
                (VIDEO_VIRTUAL_DISPLAY_NAME, mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels,
                        mDisplayMetrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mMediaRecorder.getSurface(), null, null);
    }

    /**
     * Sets the listener for starting the video capture process
     *
     * @param startVideoRecordingListener will be the listener for starting the video capture process
     */
    public void setStartVideoRecordingListener(StartVideoRecordingListener startVideoRecordingListener) {
        this.mStartVideoRecordingListener = startVideoRecordingListener;
    }

    public StartVideoRecordingListener getStartVideoRecordingListener() {
        return this.mStartVideoRecordingListener;
    }

    /**
     * Sets the listener for stoping the video capture process
     *
     * @param stopVideoRecordingListener will be the listener for stoping the video capture process
     */
    public void setStopVideoRecordingListener(StopVideoRecordingListener stopVideoRecordingListener) {
        this.mStopVideoRecordingListener = stopVideoRecordingListener;
    }

    public StopVideoRecordingListener getStopVideoRecordingListener() {
        return this.mStopVideoRecordingListener;
    }

    /**
     * A listener for taking a screenshot or video.
     */
    public interface ScreenCaptureListener {
        void onPrepareScreen(boolean showShutter, boolean screenCaptureEvent);
    }

    /**
     * A listener for updating the UI when video recording starts.
     */
    public interface StartVideoRecordingListener {
        void onStartVideoRecordingUIUpdate();
    }

    /**
     * A listener for updating the UI when video recording stops.
     */
    public interface StopVideoRecordingListener {
        void onStopVideoRecordingUIUpdate();
    }

    public interface StartScreenCaptureListener {
        void onStartScreenCapture();
    }

    private class VideoMediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            if (isVideoCapturing) {
                stopScreenSharingForVideo();
            }
        }
    }
}
