/*
 * Runs the AR placing screen on top of ThyngARBaseActivity. onCreate binds four object-manager
 * singletons to the surface view and observes their loading status, and button clicks open dialogs
 * whose callbacks route to those managers to place, share, unshare and delete objects. Taps are
 * queued on the UI thread and served one per tracked frame on the GL thread, where a plane hit
 * test either selects a placed object or anchors the current one, while the focus marker follows
 * the centre of the view. Each tracked frame hands the frame and camera pose to three managers and
 * then draws every manager's objects. A photo is requested through a volatile flag set on the UI
 * thread and consumed after drawing, and drag, twist and pinch gestures change the selected
 * object's position, Y rotation and scale.
 */
package com.dradetra.magictags.surfaces.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dradetra.magictags.R;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.ThyngAccountManager;
import com.dradetra.magictags.application.ThyngAnalyticsManager;
import com.dradetra.magictags.application.ThyngFileSharingManager;
import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;
import com.dradetra.magictags.application.data.BaseARObjectManager;
import com.dradetra.magictags.application.data.SessionReplays;
import com.dradetra.magictags.dialogs.ThyngInfoDialog;
import com.dradetra.magictags.surfaces.DeepLinkObjectManager;
import com.dradetra.magictags.surfaces.GlobalUserObjectsManager;
import com.dradetra.magictags.surfaces.ThyngARObjectManager;
import com.dradetra.magictags.surfaces.hosting.DeleteRequestedHostedObjectsCallback;
import com.dradetra.magictags.surfaces.hosting.HostARObjectCompleteListener;
import com.dradetra.magictags.surfaces.hosting.WorldOSHostedObjectManager;
import com.dradetra.magictags.surfaces.mesh.ThyngARObject;
import com.dradetra.magictags.surfaces.utils.LoadImageUtil;
import com.dradetra.magictags.surfaces.utils.PermissionsAndContentDataPersistence;
import com.dradetra.magictags.surfaces.utils.ScreenCaptureUtil;
import com.dradetra.magictags.surfaces.utils.ThyngSurfaceTouchController;
import com.dradetra.magictags.surfaces.views.ThyngDeleteHostedObjectsDialog;
import com.dradetra.magictags.surfaces.views.ThyngFollowDialog;
import com.dradetra.magictags.surfaces.views.ThyngHostARObjectDialog;
import com.dradetra.magictags.surfaces.views.ThyngLoadLocalContentDialog;
import com.dradetra.magictags.surfaces.views.ThyngMessageChoiceDialog;
import com.dradetra.magictags.surfaces.views.ThyngMessageDialog;
import com.dradetra.magictags.surfaces.views.ThyngSurfaceChannelListDialog;
import com.dradetra.magictags.surfaces.views.ThyngSurfaceCloudOptionDialog;
import com.dradetra.magictags.surfaces.views.ThyngSurfaceWebViewDialog;
import com.dradetra.magictags.surfaces.views.ThyngARSurfaceView;
import com.dradetra.magictags.utils.mesh.Vector3;
import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import timber.log.Timber;

/**
 * The AR screen: places catalog objects, photos and videos on detected surfaces, shares them
 * (World OS), shows hosted, followed, global and deep-linked objects, and captures photos and
 * videos of the view.
 */
public class ThyngSurfacesActivity extends ThyngARBaseActivity implements DialogInterface.OnCancelListener, Observer {

    public static final String TAG = ThyngSurfacesActivity.class.getSimpleName();

    /**
     * Shows a short message to the user; the managers call it from any thread.
     */
    public interface DisplayToastCallback {
        void onShowToast(String message);
    }

    // metres moved per screen pixel dragged, and the scale factor of one pinch step
    private static final float TRANSLATE_PER_PIXEL = 0.001f;
    /**
     * Worked example: one pinch step up multiplies each scale axis by 1.05 and one step down by
     * 1/1.05, about 0.952. Ten steps up give about 1.63 times the size, and a step up then a step
     * down returns to the start, up to float rounding.
     */
    private static final float SCALE_STEP = 1.05f;

    /**
     * Bound to this screen in onCreate and dropped as singletons in onDestroy. arObjectManager
     * holds the objects placed here; the other three are given each tracked frame and the camera
     * pose in onDrawSceneFrame.
     */
    private ThyngARObjectManager arObjectManager;
    private WorldOSHostedObjectManager worldOSHostedObjectManager;
    private DeepLinkObjectManager deepLinkObjectManager;
    private GlobalUserObjectsManager globalUserObjectsManager;

    private RelativeLayout surfaceLayout;
    private ProgressBar loadingSpinner;
    private ScreenCaptureUtil screenCaptureUtil;
    private LoadImageUtil loadImageUtil;
    private ThyngSurfaceTouchController touchController;

    /**
     * Remembered between the photo or video button and the content dialog, which opens later from
     * onStartLoadImage and reads this value; it starts as IMAGE.
     */
    private ThyngLoadLocalContentDialog.ImportType pendingImportType = ThyngLoadLocalContentDialog.ImportType.IMAGE;
    /**
     * Set on the UI thread, by the capture button or a granted storage permission, and read and
     * cleared on the GL thread in onDrawSceneFrame; volatile makes the write visible there.
     * Setting it twice before a frame still yields one photo.
     */
    private volatile boolean capturePhotoRequested = false;
    /**
     * Copies of single taps waiting for the GL thread, where handleTap takes at most one per
     * tracked frame. With 16 waiting, offer refuses a new tap and it is lost. Taps made while the
     * camera is not tracking stay queued until tracking returns, since handleTap only runs for
     * tracked frames.
     */
    private final ArrayBlockingQueue<MotionEvent> queuedTaps = new ArrayBlockingQueue<>(16);

    /**
     * Order matters here: initSurfaceView must run before the managers are created, because each
     * one receives surfaceView. The managers must also exist before onResume, which calls onResume
     * on each of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thyng_surfaces);

        surfaceLayout = findViewById(R.id.surfaces_layout);
        loadingSpinner = findViewById(R.id.surfaces_loading_spinner);
        initSurfaceView((ThyngARSurfaceView) findViewById(R.id.surfaces_ar_view));
        PermissionsAndContentDataPersistence.getInstance().setSurfaceRelativeLayout(surfaceLayout);

        // The managers are singletons that keep a surface from an earlier screen, so each is bound
        // to this one.
        arObjectManager = ThyngARObjectManager.getNewInstance(surfaceView);
        worldOSHostedObjectManager = WorldOSHostedObjectManager.getNewInstance(surfaceView);
        deepLinkObjectManager = DeepLinkObjectManager.getNewInstance(surfaceView);
        globalUserObjectsManager = GlobalUserObjectsManager.getNewInstance(surfaceView);
        // Each manager also gets the surface through setCurrentARSurface and reports loading
        // status to update below, which drives the spinner and the toasts.
        for (BaseARObjectManager manager : new BaseARObjectManager[]{arObjectManager,
                worldOSHostedObjectManager, deepLinkObjectManager, globalUserObjectsManager}) {
            manager.setCurrentARSurface(surfaceView);
            manager.addObserver(this);
        }

        AnalyticsApplication.getInAppPurchaseManager().setCurrentActivity(this);

        // The capture helper gets the media projection service for video, and the two listeners
        // that set the record button's selected state when a recording starts or stops.
        screenCaptureUtil = new ScreenCaptureUtil(this, surfaceLayout);
        screenCaptureUtil.setMediaProjectionManager((MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE));
        screenCaptureUtil.setStartVideoRecordingListener(startVideoRecordingListener);
        screenCaptureUtil.setStopVideoRecordingListener(stopVideoRecordingListener);

        // The content dialog is opened from here with whichever import type selectLocalContent
        // stored last, so that field must be set before the helper's permission check starts.
        loadImageUtil = new LoadImageUtil(this, surfaceLayout);
        loadImageUtil.setStartLoadImageListener(new LoadImageUtil.StartLoadImageListener() {
            @Override
            public void onStartLoadImage() {
                ThyngLoadLocalContentDialog.showDialog(getSupportFragmentManager(), pendingImportType,
                        ThyngSurfacesActivity.this, selectLocalImageCallBack);
            }
        });

        // The touch controller becomes the surface view's touch listener. Single taps reach
        // gestureListener, which queues them for the GL thread; translate, rotation and scale
        // callbacks reach surfaceTouchListener, which edits the selected object.
        touchController = new ThyngSurfaceTouchController(this, gestureListener);
        touchController.setSurfaceTouchListener(surfaceTouchListener);
        surfaceView.setOnTouchListener(touchController);

        // All these buttons share buttonClickListener, which switches on the view id. An id added
        // here also needs a case there, because the switch has no default and would ignore the
        // click.
        int[] buttonIds = {R.id.surfaces_channels_button, R.id.surfaces_photo_button, R.id.surfaces_video_button,
                R.id.surfaces_delete_button, R.id.surfaces_share_button, R.id.surfaces_cloud_button,
                R.id.surfaces_hosted_button, R.id.surfaces_link_button, R.id.surfaces_follow_button,
                R.id.surfaces_info_button, R.id.surfaces_store_button, R.id.surfaces_capture_button,
                R.id.surfaces_record_button};
        for (int id : buttonIds) {
            findViewById(id).setOnClickListener(buttonClickListener);
        }

        // A launch intent carrying a deep-link user id loads that user's shared objects.
        // onNewIntent handles links that arrive while the screen already exists.
        openDeepLink(getIntent());
    }

    /**
     * setIntent replaces the stored intent, so later getIntent calls see this link and not the one
     * the screen was started with.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openDeepLink(intent);
    }

    /**
     * super.onResume runs first so the ARCore session and surface view resume before the managers.
     * If the session cannot be created yet, the base returns early, but the managers below are
     * still resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        arObjectManager.onResume();
        worldOSHostedObjectManager.onResume();
        deepLinkObjectManager.onResume();
        globalUserObjectsManager.onResume();
    }

    /**
     * The managers pause before super.onPause stops the surface view and the session, the reverse
     * of the order in onResume.
     */
    @Override
    protected void onPause() {
        arObjectManager.onPause();
        worldOSHostedObjectManager.onPause();
        deepLinkObjectManager.onPause();
        globalUserObjectsManager.onPause();
        super.onPause();
    }

    /**
     * This screen is removed as an observer from each manager before the four singletons are
     * deleted, so no observer list keeps a reference to the finished activity. super.onDestroy
     * then deletes the ARCore session.
     */
    @Override
    protected void onDestroy() {
        for (BaseARObjectManager manager : new BaseARObjectManager[]{arObjectManager,
                worldOSHostedObjectManager, deepLinkObjectManager, globalUserObjectsManager}) {
            manager.deleteObserver(this);
        }
        ThyngARObjectManager.deleteInstance();
        WorldOSHostedObjectManager.deleteInstance();
        DeepLinkObjectManager.deleteInstance();
        GlobalUserObjectsManager.deleteInstance();
        super.onDestroy();
    }

    /**
     * Only an intent with the deep-link user id extra starts a load, and the link extra may be
     * null. Results and errors come back through deepLinkCallBack.
     */
    private void openDeepLink(Intent intent) {
        String userId = intent.getStringExtra(DeepLinkObjectManager.DEEP_LINK_INTENT_KEY_FOR_USERID);
        if (userId != null) {
            String link = intent.getStringExtra(DeepLinkObjectManager.DEEP_LINK_INTENT_KEY_FOR_LINK);
            deepLinkObjectManager.retrieveDeepLinkUserSharedObjects(userId, link, deepLinkCallBack);
        }
    }

    // GL thread

    @Override
    protected void onSurfaceCreatedForScene(boolean reInitialize) {
        // Runs on the GL thread each time the surface is created; only the hosted and global
        // managers set up renderers here.
        worldOSHostedObjectManager.initRenderers(this);
        globalUserObjectsManager.initRenderers(this);
        // reInitialize is true after a lost GL context. Each manager restores its objects' GL data
        // inside its own try, so one failure still lets the others restore theirs.
        if (reInitialize) {
            for (BaseARObjectManager manager : new BaseARObjectManager[]{arObjectManager,
                    worldOSHostedObjectManager, deepLinkObjectManager, globalUserObjectsManager}) {
                try {
                    manager.reInitializeARObjectReferences();
                } catch (Exception e) {
                    Timber.e(e, "Error restoring AR objects after losing the GL context");
                }
            }
        }
    }

    /**
     * Steps run in a fixed order. The queued tap is served and the marker is placed against this
     * frame first. The three remote-object managers then get the frame and the display-oriented
     * pose before any of them draws, and the local objects are drawn before the remote ones.
     */
    @Override
    protected void onDrawSceneFrame(Frame frame, Camera camera, float[] viewMatrix, float[] projectionMatrix, float lightIntensity) {
        handleTap(frame);
        placeFocusPlane(frame);

        worldOSHostedObjectManager.setCurrentFrame(frame);
        deepLinkObjectManager.setCurrentFrame(frame);
        globalUserObjectsManager.setCurrentFrame(frame);
        worldOSHostedObjectManager.setDevicePose(camera.getDisplayOrientedPose());
        deepLinkObjectManager.setDevicePose(camera.getDisplayOrientedPose());
        globalUserObjectsManager.setDevicePose(camera.getDisplayOrientedPose());

        // Local objects are drawn first, then the hosted, deep-link and global ones; the hosted
        // and global managers draw their labels after their objects.
        drawPlacedObjects(camera, viewMatrix, projectionMatrix, lightIntensity);
        worldOSHostedObjectManager.drawObjects(camera, viewMatrix, projectionMatrix, lightIntensity);
        worldOSHostedObjectManager.drawObjectLabels(camera, viewMatrix, projectionMatrix);
        deepLinkObjectManager.drawObjects(camera, viewMatrix, projectionMatrix, lightIntensity);
        globalUserObjectsManager.drawObjects(camera, viewMatrix, projectionMatrix, lightIntensity);
        globalUserObjectsManager.drawObjectLabels(camera, viewMatrix, projectionMatrix);

        // Served after every manager has drawn and before the base class draws the focus marker.
        // The flag is cleared before the capture, so a request made while the photo is saving
        // waits for the next frame.
        if (capturePhotoRequested) {
            capturePhotoRequested = false;
            savePhoto(ScreenCaptureUtil.createBitmapFromGLSurface(0, 0, getWidth(), getHeight()));
        }
    }

    // Draws the objects placed on this screen, each at its anchor, lit from above the camera.
    private void drawPlacedObjects(Camera camera, float[] viewMatrix, float[] projectionMatrix, float lightIntensity) {
        // The light matrix is the camera's display-oriented pose moved one unit along its own Y
        // axis, so objects are lit from a point above the camera as the screen is held. One matrix
        // is shared by every object this frame.
        float[] lightDirectionMatrix = new float[16];
        camera.getDisplayOrientedPose().toMatrix(lightDirectionMatrix, 0);
        // The clone serves as the source, so the result is computed from the unchanged pose while
        // it is written back into lightDirectionMatrix.
        android.opengl.Matrix.translateM(lightDirectionMatrix, 0, lightDirectionMatrix.clone(), 0, 0, 1, 0);

        // An object is skipped for this frame, not removed, when it is not prepared, has no
        // anchor, or its anchor is paused or stopped. It is drawn again once its anchor is
        // tracking.
        for (ThyngARObject arObject : arObjectManager.getDepthSortedARObjectReferences()) {
            Anchor anchor = arObject.getSceneAnchor();
            if (!arObject.isPrepared() || anchor == null || anchor.getTrackingState() != TrackingState.TRACKING) {
                continue;
            }
            // A fresh array per object gives each one its own anchor matrix.
            float[] anchorMatrix = new float[16];
            anchor.getPose().toMatrix(anchorMatrix, 0);
            arObject.setLigthDirectionMatrix(lightDirectionMatrix);
            arObject.setMeshParentMatrix(anchorMatrix);
            arObject.draw(viewMatrix, projectionMatrix, lightIntensity);
        }
    }

    // A tap selects the object under it, otherwise places the current object on the plane hit.
    private void handleTap(Frame frame) {
        // poll takes one tap without waiting; any further queued taps are served on the following
        // frames.
        MotionEvent tap = queuedTaps.poll();
        if (tap == null) {
            return;
        }
        // Selecting wins over placing: a tap on an object that is already placed only selects it
        // and creates no anchor.
        ThyngARObject touched = ThyngSurfaceTouchController.getARObjectTouched(this, arObjectManager.getARObjectReferences(), tap);
        if (touched != null) {
            arObjectManager.setSelectedARObject(touched, true);
            return;
        }
        // Example: a tap that lands on a feature point, or outside every plane's polygon, gives no
        // hit, so nothing happens and the tap is spent.
        HitResult hit = planeHit(frame.hitTest(tap));
        if (hit == null) {
            return;
        }
        // The anchor is created before the branch, so every path below either hands it to the
        // manager or detaches it. The last path detaches it so ARCore stops tracking it.
        Anchor anchor = hit.createAnchor();
        if (!arObjectManager.isAbleToLoadObjects()) {
            // placed once the object is prepared
            arObjectManager.queueAnchor(anchor);
        } else if (arObjectManager.getCurrentARObject() != null) {
            // places the prepared object, or a copy of it once it is placed
            arObjectManager.addAnchor(anchor);
        } else {
            anchor.detach();
            showToast("Choose an object to place first");
        }
    }

    // The focus marker lies where the centre of the view meets a tracked plane, hidden elsewhere.
    private void placeFocusPlane(Frame frame) {
        // Hit-tests the centre pixel of the surface on each tracked frame, using the size the base
        // class stored in onSurfaceChanged.
        HitResult hit = planeHit(frame.hitTest(getWidth() / 2f, getHeight() / 2f));
        if (hit != null) {
            float[] hitMatrix = new float[16];
            hit.getHitPose().toMatrix(hitMatrix, 0);
            // setActive only runs on a hit. With no hit, the last pose is kept and the marker is
            // only hidden, so it shows at the new hit the next time one is found.
            focusPlane.setMeshParentMatrix(hitMatrix);
            focusPlane.setActive(true);
        }
        focusPlane.setHidden(hit == null);
    }

    // The nearest hit inside a tracked plane's polygon, or null.
    private static HitResult planeHit(List<HitResult> hits) {
        // ARCore returns hits sorted by distance from the camera, so the first hit inside a
        // plane's polygon is the nearest one. Hits on points, or outside the polygon, are passed
        // over, and an empty list gives null.
        for (HitResult hit : hits) {
            Trackable trackable = hit.getTrackable();
            if (trackable instanceof Plane && ((Plane) trackable).isPoseInPolygon(hit.getHitPose())) {
                return hit;
            }
        }
        return null;
    }

    /**
     * Runs on the GL thread from onDrawSceneFrame; a null bitmap saves nothing and leaves the
     * counter unchanged.
     */
    private void savePhoto(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // The file goes in the shared Pictures directory under the name the capture helper gives.
        // If the directory cannot be made, opening the stream throws a FileNotFoundException,
        // which the IOException catch below handles.
        File photoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                screenCaptureUtil.getFileName());
        photoFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photoFile)) {
            // Saved as JPEG at quality 90. The path is stored and the photo counter raised only
            // after compress returns. The shutter sound is posted to the UI thread, and showToast
            // posts itself.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            PermissionsAndContentDataPersistence.getInstance().setLastSavedImagePath(photoFile.getAbsolutePath());
            screenCaptureUtil.setImagesTaken(screenCaptureUtil.getImagesTaken() + 1);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    screenCaptureUtil.playCameraShutterSound();
                }
            });
            showToast("Photo saved to " + photoFile.getName());
        } catch (IOException e) {
            Timber.e(e, "Error saving captured photo");
            showToast("The photo could not be saved");
        }
        // Recycled on both paths, after try-with-resources has closed the stream, so the pixels
        // are freed whether or not the file was written.
        bitmap.recycle();
    }

    // Buttons

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Read once per click and may be null. The share and cloud dialogs receive it as it
            // is, and only the link button checks it here.
            ThyngARObject selected = arObjectManager.getSelectedARObject();
            switch (view.getId()) {
                case R.id.surfaces_channels_button:
                    ThyngAnalyticsManager.trackSurfaceAddObjectButtonTap();
                    ThyngSurfaceChannelListDialog.showDialog(getSupportFragmentManager(), ThyngSurfacesActivity.this, selectLocalImageCallBack);
                    break;
                case R.id.surfaces_photo_button:
                    ThyngAnalyticsManager.trackSurfaceAddPhotoButtonTap();
                    selectLocalContent(ThyngLoadLocalContentDialog.ImportType.IMAGE);
                    break;
                case R.id.surfaces_video_button:
                    ThyngAnalyticsManager.trackSurfaceAddVideoButtonTap();
                    selectLocalContent(ThyngLoadLocalContentDialog.ImportType.VIDEO);
                    break;
                // Deletes the most recently added object, whatever is selected.
                case R.id.surfaces_delete_button:
                    ThyngAnalyticsManager.trackSurfaceDeleteButtonTap();
                    arObjectManager.deleteLastObjectAdded();
                    break;
                case R.id.surfaces_share_button:
                    ThyngHostARObjectDialog.showDialog(getSupportFragmentManager(), selected, hostARObjectDialogCallback);
                    break;
                case R.id.surfaces_cloud_button:
                    ThyngSurfaceCloudOptionDialog.showDialog(getSupportFragmentManager(), selected, cloudOptionDialogCallback);
                    break;
                case R.id.surfaces_hosted_button:
                    ThyngDeleteHostedObjectsDialog.showDialog(ThyngSurfacesActivity.this,
                            worldOSHostedObjectManager.getHostedObjectDataList(), deleteRequestedHostedObjectsCallback);
                    break;
                // Opens the web dialog only when the selected object has data with a non-empty
                // link; otherwise a toast tells why nothing opened.
                case R.id.surfaces_link_button:
                    if (selected != null && selected.getObjectData() != null
                            && !TextUtils.isEmpty(selected.getObjectData().getObjectLink())) {
                        ThyngSurfaceWebViewDialog.showDialog(getSupportFragmentManager(), selected.getObjectData(), ThyngSurfacesActivity.this);
                    } else {
                        showToast("The selected object has no web link");
                    }
                    break;
                case R.id.surfaces_follow_button:
                    ThyngFollowDialog.showDialog(ThyngSurfacesActivity.this);
                    break;
                case R.id.surfaces_info_button:
                    ThyngAnalyticsManager.trackSurfaceInfoButtonTap();
                    ThyngInfoDialog.showDialog(ThyngSurfacesActivity.this);
                    break;
                case R.id.surfaces_store_button:
                    ThyngAnalyticsManager.trackSurfaceStoreButtonTap();
                    // the channel dialog opens straight on its product store
                    AnalyticsApplication.getInAppPurchaseManager().setDisplayProductStoreFromDialog(true);
                    ThyngSurfaceChannelListDialog.showDialog(getSupportFragmentManager(), ThyngSurfacesActivity.this, selectLocalImageCallBack);
                    break;
                // With storage permission, the photo is taken on the next tracked frame. Without
                // it, the request goes out and onRequestPermissionsResult sets the flag once it is
                // granted.
                case R.id.surfaces_capture_button:
                    ThyngAnalyticsManager.trackSurfaceCameraButtonTap();
                    if (screenCaptureUtil.hasUserApprovedExternalStoragePermission()) {
                        capturePhotoRequested = true;
                    } else {
                        screenCaptureUtil.checkForExternalStoragePermissions();
                    }
                    break;
                case R.id.surfaces_record_button:
                    startOrStopRecording();
                    break;
            }
        }
    };

    /**
     * The type is stored before the permission check because the content dialog reads
     * pendingImportType when it is finally opened.
     */
    private void selectLocalContent(ThyngLoadLocalContentDialog.ImportType importType) {
        pendingImportType = importType;
        loadImageUtil.checkForExternalStoragePermissions();
    }

    private void startOrStopRecording() {
        // the recorder is released after each recording, so each one gets a new recorder
        if (!PermissionsAndContentDataPersistence.getInstance().getIsVideoCapturing()) {
            screenCaptureUtil.setMediaRecorder(new MediaRecorder());
        }
        // The same call is made whether or not a recording is running; only the recorder
        // replacement above depends on the capturing state.
        screenCaptureUtil.checkForExternalStorageAndAudioPermissions();
    }

    /**
     * Shows the sharing login message itself, so callers just return when this gives false. A
     * missing account manager counts as logged out.
     */
    private boolean isUserLoggedIn() {
        ThyngAccountManager accountManager = AnalyticsApplication.getAccountManager();
        if (accountManager == null || !accountManager.isLoggedIn()) {
            showMessage("Sharing", "Please log in to share objects.");
            return false;
        }
        return true;
    }

    /**
     * An object must be placed, with a scene anchor, before it can be hosted; a null object gets
     * the same message.
     */
    private void hostObject(ThyngARObject arObject) {
        if (arObject == null || arObject.getSceneAnchor() == null) {
            showMessage("Sharing", "Place an object before sharing it.");
        } else if (isUserLoggedIn()) {
            worldOSHostedObjectManager.hostARObject(arObject, messageDialogCallback);
        }
    }

    // Shares every placed object and shows one message once each has been shared or has failed.
    private void hostAllObjects() {
        if (!isUserLoggedIn()) {
            return;
        }
        // Only objects with a scene anchor are collected. The list is fixed before hosting starts,
        // so the count the callback waits for cannot change.
        final List<ThyngARObject> placed = new ArrayList<>();
        for (ThyngARObject arObject : arObjectManager.getARObjectReferences()) {
            if (arObject.getSceneAnchor() != null) {
                placed.add(arObject);
            }
        }
        // Counts replies under the callback's lock because replies may come from several threads,
        // and the last failure message wins. Example: with three placed objects, two successes and
        // one failure, the message shows after the third reply, using the failure text and the
        // third reply's title.
        ThyngMessageDialog.MessageDialogCallback allSharedCallback = new ThyngMessageDialog.MessageDialogCallback() {
            private int reported;
            private String failure;

            @Override
            public synchronized void onShowSuccessDialog(String title, String msg) {
                report(title);
            }

            @Override
            public synchronized void onShowFailureDialog(String title, String msg) {
                failure = msg;
                report(title);
            }

            private void report(String title) {
                // With no placed objects, nothing is hosted and no reply arrives, so no message is
                // shown.
                if (++reported == placed.size()) {
                    showMessage(title, failure != null ? failure : WorldOSHostedObjectManager.SHARED_ALL_OBJECTS_SUCCESS_DIALOG);
                }
            }
        };
        for (ThyngARObject arObject : placed) {
            worldOSHostedObjectManager.hostARObject(arObject, allSharedCallback);
        }
    }

    /**
     * Posts to the UI thread, so manager and worker-thread callbacks can call it directly.
     */
    private void showMessage(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ThyngMessageDialog.showDialog(getSupportFragmentManager(), title, message);
            }
        });
    }

    private void createShareLink() {
        if (!isUserLoggedIn()) {
            return;
        }
        // The user id is read on the UI thread before the worker starts; the worker only calls the
        // link service.
        final String userId = AnalyticsApplication.getAccountManager().getCurrentUserGuid();
        // the link service is asked off the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String link = deepLinkObjectManager.createUsersDeepLink(userId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty link means creation failed. Otherwise the link is copied
                        // to the clipboard and then saved to the user's record, and the outcome of
                        // that save is shown by toast.
                        if (TextUtils.isEmpty(link)) {
                            showMessage("Share Link", "The link could not be created.");
                            return;
                        }
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("Session link", link));
                        deepLinkObjectManager.saveDeepLinkToUsersTable(userId, link, displayToastCallback);
                    }
                });
            }
        }).start();
    }

    // Callbacks of the dialogs and managers

    private final DisplayToastCallback displayToastCallback = new DisplayToastCallback() {
        // Any thread can call this, since showToast posts to the UI thread.
        @Override
        public void onShowToast(String message) {
            showToast(message);
        }
    };

    /**
     * Both outcomes show the same dialog with the title and text the manager gives.
     */
    private final ThyngMessageDialog.MessageDialogCallback messageDialogCallback = new ThyngMessageDialog.MessageDialogCallback() {
        @Override
        public void onShowSuccessDialog(String title, String msg) {
            showMessage(title, msg);
        }

        @Override
        public void onShowFailureDialog(String title, String msg) {
            showMessage(title, msg);
        }
    };

    /**
     * MESH means catalog content: the local content dialog is closed and the channel list opens
     * with this same callback. Photo and video types restart selectLocalContent with the new type.
     */
    private final LoadImageUtil.SelectLocalImageCallBack selectLocalImageCallBack = new LoadImageUtil.SelectLocalImageCallBack() {
        @Override
        public void onSelectLocalImage(ThyngLoadLocalContentDialog.ImportType importType) {
            if (ThyngLoadLocalContentDialog.ImportType.MESH.equals(importType)) {
                ThyngLoadLocalContentDialog.dismissDialog();
                ThyngSurfaceChannelListDialog.showDialog(getSupportFragmentManager(), ThyngSurfacesActivity.this, this);
            } else {
                selectLocalContent(importType);
            }
        }
    };

    private final ThyngHostARObjectDialog.HostARObjectDialogCallback hostARObjectDialogCallback = new ThyngHostARObjectDialog.HostARObjectDialogCallback() {
        @Override
        public void onShareObject(ThyngARObject selectedARObject) {
            hostObject(selectedARObject);
        }

        @Override
        public void onShareAllObjects() {
            hostAllObjects();
        }

        // A null object unshares nothing, while onDeleteObject below falls back to deleting the
        // last added object.
        @Override
        public void onUnShareObject(ThyngARObject selectedARObject) {
            if (selectedARObject != null) {
                worldOSHostedObjectManager.deleteHostedARObject(displayToastCallback, selectedARObject);
            }
        }

        @Override
        public void onUnShareAllObjects() {
            worldOSHostedObjectManager.deleteHostedAndDeleteObjectFromObjectManager(ThyngSurfacesActivity.this, displayToastCallback);
        }

        // With no selection, the most recently added object is deleted instead.
        @Override
        public void onDeleteObject(ThyngARObject selectedARObject) {
            if (selectedARObject != null) {
                arObjectManager.deleteARObject(selectedARObject);
            } else {
                arObjectManager.deleteLastObjectAdded();
            }
        }

        @Override
        public void onDeleteAllObjects() {
            arObjectManager.deleteARObjectReferences(ThyngSurfacesActivity.this);
        }

        @Override
        public void onCancel() {
            Timber.d("Host dialog cancelled");
        }
    };

    private final ThyngSurfaceCloudOptionDialog.CloudOptionDialogCallback cloudOptionDialogCallback = new ThyngSurfaceCloudOptionDialog.CloudOptionDialogCallback() {
        @Override
        public void onCancel() {
            Timber.d("Cloud options cancelled");
        }

        @Override
        public void onCreateLink() {
            createShareLink();
        }

        // Removing the link needs a login, just as creating it does; the current user's id picks
        // the record.
        @Override
        public void onDeleteLink() {
            if (isUserLoggedIn()) {
                deepLinkObjectManager.deleteDeepLinkFromUsersTable(AnalyticsApplication.getAccountManager().getCurrentUserGuid(), displayToastCallback);
            }
        }

        @Override
        public void onHostSelectedObject(ThyngARObject selectedObject) {
            hostObject(selectedObject);
        }

        @Override
        public void onRemoveSelectedObject(ThyngARObject selectedObject) {
            if (selectedObject != null) {
                worldOSHostedObjectManager.deleteHostedARObject(displayToastCallback, selectedObject);
            }
        }

        @Override
        public void onHostAllObjects() {
            hostAllObjects();
        }

        @Override
        public void onRemoveAllObjects() {
            worldOSHostedObjectManager.deleteHostedAndDeleteObjectFromObjectManager(ThyngSurfacesActivity.this, displayToastCallback);
        }
    };

    /**
     * Each successful deletion refreshes the open dialog's list from the manager on the UI thread;
     * failures show as a toast.
     */
    private final DeleteRequestedHostedObjectsCallback deleteRequestedHostedObjectsCallback = new DeleteRequestedHostedObjectsCallback() {
        @Override
        public void onDeleteObject(Set<ThyngSurfaceObjectData> surfaceObjectDataSet) {
            worldOSHostedObjectManager.deleteSelectedHostedARObject(surfaceObjectDataSet, new HostARObjectCompleteListener() {
                @Override
                public void onSuccess(ThyngSurfaceObjectData objectData) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ThyngDeleteHostedObjectsDialog.updateHostedObjectData(worldOSHostedObjectManager.getHostedObjectDataList());
                        }
                    });
                }

                @Override
                public void onFailure(String errorMsg) {
                    showToast(errorMsg);
                }
            });
        }
    };

    /**
     * Info goes to a toast and errors to a dialog; the three status callbacks are only logged on
     * this screen.
     */
    private final DeepLinkObjectManager.DeepLinkCallBack deepLinkCallBack = new DeepLinkObjectManager.DeepLinkCallBack() {
        @Override
        public void onDisplayMsg(String infoMsg) {
            showToast(infoMsg);
        }

        @Override
        public void onDisplayErrorMsg(String infoMsg) {
            showMessage("Shared Link", infoMsg);
        }

        @Override
        public void onUserHasWorldObjects(boolean hasWorldObjects) {
            Timber.d("Deep link user has world objects: " + hasWorldObjects);
        }

        @Override
        public void onUserHasSessionLinkCreated(boolean sessionLinkCreated) {
            Timber.d("Session link created: " + sessionLinkCreated);
        }

        @Override
        public void onVideoReplay(SessionReplays videoReplay) {
            Timber.d("Video replay link opened on the AR screen");
        }
    };

    /**
     * Marks the record button selected while a recording runs; the stop listener clears it.
     */
    private final ScreenCaptureUtil.StartVideoRecordingListener startVideoRecordingListener = new ScreenCaptureUtil.StartVideoRecordingListener() {
        @Override
        public void onStartVideoRecordingUIUpdate() {
            findViewById(R.id.surfaces_record_button).setSelected(true);
            showToast("Recording...");
        }
    };

    private final ScreenCaptureUtil.StopVideoRecordingListener stopVideoRecordingListener = new ScreenCaptureUtil.StopVideoRecordingListener() {
        // After the button is cleared, the replay offer shows only when the last saved video path
        // exists on disk.
        @Override
        public void onStopVideoRecordingUIUpdate() {
            findViewById(R.id.surfaces_record_button).setSelected(false);
            final String videoPath = PermissionsAndContentDataPersistence.getInstance().getLastSavedVideoPath();
            if (videoPath == null || !new File(videoPath).exists()) {
                return;
            }
            ThyngMessageChoiceDialog.showDialog(getSupportFragmentManager(), "Session Replay",
                    "Post this video as a Session Replay?", new ThyngMessageChoiceDialog.MessageChoiceDialogCallback() {
                        @Override
                        public void onContinue() {
                            // the dialog leaves closing to its caller, as the other choices do
                            ThyngMessageChoiceDialog.dismissDialog();
                            postSessionReplay(videoPath);
                        }

                        @Override
                        public void onCancel() {
                            Timber.d("Session replay not posted");
                        }
                    });
        }
    };

    /**
     * Uploads under the video's file name. Success and failure are reported to the user, and
     * progress only to the log.
     */
    private void postSessionReplay(String videoPath) {
        if (!isUserLoggedIn()) {
            return;
        }
        ThyngFileSharingManager.getInstance().uploadSharedVideoPost(new File(videoPath).getName(), videoPath,
                new ThyngFileSharingManager.UploadedFileCallback() {
                    @Override
                    public void onSuccess(String fileName, String fileUrl) {
                        showToast("Your video was posted as a Session Replay");
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        Timber.d("Session replay upload " + bytesCurrent + "/" + bytesTotal);
                    }

                    @Override
                    public void onFailure(String errMsg) {
                        showMessage("Session Replay", "The video could not be posted: " + errMsg);
                    }
                });
    }

    // Touch

    private final ThyngSurfaceTouchController.ThyngSimpleGestureListener gestureListener = new ThyngSurfaceTouchController.ThyngSimpleGestureListener() {
        // MotionEvent.obtain copies the event because the framework reuses the original after
        // dispatch; the copy waits in queuedTaps.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // handled on the GL thread, where the frame for the hit test is
            queuedTaps.offer(MotionEvent.obtain(e));
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    };

    private final ThyngSurfaceTouchController.OnSurfaceTouchListener surfaceTouchListener = new ThyngSurfaceTouchController.OnSurfaceTouchListener() {
        // Example: a drag with a delta of (200, -50) pixels moves the selected object by (0.2, 0,
        // -0.05), which is 20 cm toward +x and 5 cm toward -z. The object's height never changes.
        @Override
        public void onTranslate(Vector3 currentPos, Vector3 deltaPos, float rate, ThyngSurfaceTouchController.Direction dir) {
            ThyngARObject selected = arObjectManager.getSelectedARObject();
            if (selected == null || selected.getMeshPosition() == null) {
                return;
            }
            // dragging moves the object across the surface: right is +x, down the screen is +z
            Vector3 move = new Vector3(deltaPos.getX() * TRANSLATE_PER_PIXEL, 0f, deltaPos.getY() * TRANSLATE_PER_PIXEL);
            selected.setMeshPosition(Vector3.add(selected.getMeshPosition(), move));
        }

        @Override
        public void onRotation(float totalRot, float deltaRot) {
            ThyngARObject selected = arObjectManager.getSelectedARObject();
            if (selected == null || selected.getMeshRotation() == null) {
                return;
            }
            // Only Y changes: X and Z are passed back unchanged, and deltaRot is added in whatever
            // unit the controller reports.
            Vector3 rotation = selected.getMeshRotation();
            // turn about the vertical axis of the anchor (Y: the model matrix is T * Rz * Ry * Rx * S)
            selected.setMeshRotation(rotation.getX(), rotation.getY() + deltaRot, rotation.getZ());
        }

        @Override
        public void onScale(int scaleFactor) {
            ThyngARObject selected = arObjectManager.getSelectedARObject();
            if (selected == null || selected.getMeshScale() == null) {
                return;
            }
            // Only the sign of scaleFactor counts: any positive value is one step up, and zero or
            // a negative value is one step down.
            float factor = scaleFactor > 0 ? SCALE_STEP : 1f / SCALE_STEP;
            selected.setMeshScale(Vector3.multiply(selected.getMeshScale(), factor));
        }
    };

    // Observer of the managers' loading status

    @Override
    public void update(Observable observable, final Object status) {
        // Only LoadingStatus values are handled; any other notification argument is ignored.
        if (!(status instanceof BaseARObjectManager.LoadingStatus)) {
            return;
        }
        // Read on the notifying thread before posting, so the spinner follows the manager's state
        // at the time of the notification.
        final boolean loading = !((BaseARObjectManager) observable).isAbleToLoadObjects();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseARObjectManager.LoadingStatus loadingStatus = (BaseARObjectManager.LoadingStatus) status;
                switch (loadingStatus) {
                    case PREPARED_NO_ANCHOR:
                        loadingSpinner.setVisibility(View.GONE);
                        showToast("Tap a surface to place the object");
                        break;
                    case ERROR_READING:
                    case ERROR_LOADING:
                    case ERROR_ADDING:
                        loadingSpinner.setVisibility(View.GONE);
                        showToast("The object could not be loaded");
                        break;
                    case ERROR_UPLOAD_FILE_SIZE:
                    case ERROR_HOSTING:
                        loadingSpinner.setVisibility(View.GONE);
                        showToast("The object could not be shared");
                        break;
                    case UPLOADED:
                        loadingSpinner.setVisibility(View.GONE);
                        break;
                    // Example: a status outside the cases above shows the spinner while
                    // isAbleToLoadObjects is false, and hides it once that is true.
                    default:
                        // shown while the manager is loading, preparing or uploading an object
                        loadingSpinner.setVisibility(loading ? View.VISIBLE : View.GONE);
                        break;
                }
            }
        });
    }

    // Results of permission and screen capture requests

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // super handles the camera permission code. Here, granted needs a non-empty result array
        // with every entry granted: [GRANTED, DENIED] counts as refused and does nothing, and so
        // does the empty array of a cancelled request.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            return;
        }
        // Each granted request resumes the action that asked for it: the content dialog flow, the
        // pending photo, or the recording permission check.
        switch (requestCode) {
            case LoadImageUtil.READ_EXTERNAL_STORAGE_REQUEST_CODE:
                PermissionsAndContentDataPersistence.getInstance().setReadExternalDataPermissionAccepted(true);
                loadImageUtil.checkForExternalStoragePermissions();
                break;
            case ScreenCaptureUtil.EXTERNAL_STORAGE_PERM_CODE:
                capturePhotoRequested = true;
                break;
            case ScreenCaptureUtil.EXTERNAL_STORAGE_AND_AUDIO_PERM_CODE:
                screenCaptureUtil.checkForExternalStorageAndAudioPermissions();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The user's answer to the screen capture prompt is stored in full, accepted or not,
        // before videoCapture is called to act on it.
        if (requestCode == ScreenCaptureUtil.VIDEO_CAPTURE_REQUEST_CODE) {
            PermissionsAndContentDataPersistence persistence = PermissionsAndContentDataPersistence.getInstance();
            persistence.setScreenCapturePermissionHasBeenDecided(true);
            persistence.setScreenCapturePermissionAcceptance(resultCode == Activity.RESULT_OK);
            persistence.setScreenCapturePermissionResultCode(resultCode);
            persistence.setScreenCapturePermissionResultData(data);
            screenCaptureUtil.videoCapture();
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // a dialog of this screen was closed: the AR view takes the touches again
        surfaceView.requestFocus();
    }
}
