/*
 * Shows the AR camera view for image targets and reports target loading on screen. Once the base
 * activity reports the session loaded, this activity asks the session manager to set up its
 * augmented image manager, gives that manager the surface view and subscribes to its status
 * updates. The lifecycle callbacks forward resume and pause to the manager and unsubscribe on
 * destroy. Each drawn frame goes to the manager for tracking, then the focus marker is placed over
 * a tracked target whose object has not loaded, then the target objects are pruned and drawn.
 * Status updates arrive through Observer and set the spinner's visibility and the status text on
 * the UI thread.
 */
package com.dradetra.magictags.targets.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradetra.magictags.R;
import com.dradetra.magictags.application.data.BaseARObjectManager;
import com.dradetra.magictags.surfaces.ThyngARSessionManager;
import com.dradetra.magictags.surfaces.activities.ThyngARBaseActivity;
import com.dradetra.magictags.surfaces.targets.AugmentedImageManager;
import com.dradetra.magictags.surfaces.views.ThyngARSurfaceView;
import com.google.ar.core.AugmentedImage;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.TrackingState;

import java.util.Observable;
import java.util.Observer;

/**
 * The targets screen: runs the AR session with the image database built from the service's
 * targets, and shows each recognised target's object on it, with the focus marker over the target
 * until its object shows.
 */
public class VideoPlaybackActivity extends ThyngARBaseActivity implements Observer {

    public static final String TAG = VideoPlaybackActivity.class.getSimpleName();

    /**
     * Null until onSessionLoaded obtains it, and stays null if the session manager returns none,
     * so every use below checks for null first.
     */
    private AugmentedImageManager imageTargetManager;
    private ProgressBar loadingSpinner;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_playback);
        loadingSpinner = findViewById(R.id.targets_loading_spinner);
        statusText = findViewById(R.id.targets_status_text);
        initSurfaceView((ThyngARSurfaceView) findViewById(R.id.targets_ar_view));
        // read by setActive, so it is set first
        focusPlane.setOverImageTarget(true);
    }

    @Override
    public void onSessionLoaded(ThyngARSessionManager manager) {
        super.onSessionLoaded(manager);
        // builds the image database from the service's targets in the background
        manager.initAugmentedImageManager(this);
        // Fetched after the init call; when it is null, no surface is set and no status updates
        // are heard, so this activity never changes the spinner or the status text.
        imageTargetManager = manager.getAugmentedImageManager();
        if (imageTargetManager != null) {
            imageTargetManager.setCurrentARSurface(surfaceView);
            imageTargetManager.addObserver(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (imageTargetManager != null) {
            imageTargetManager.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (imageTargetManager != null) {
            imageTargetManager.onPause();
        }
        // The manager is paused before the base activity's own pause, the reverse of the order in
        // onResume.
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (imageTargetManager != null) {
            // Unsubscribing stops the manager from calling update on this finishing activity's
            // views.
            imageTargetManager.deleteObserver(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onSurfaceCreatedForScene(boolean reInitialize) {
        // Only a recreated surface needs the existing target objects bound again; a failure shows
        // a toast instead of being thrown out of the surface callback.
        if (reInitialize && imageTargetManager != null) {
            try {
                imageTargetManager.reInitializeARObjectReferences();
            } catch (Exception e) {
                showToast("The target objects could not be restored");
            }
        }
    }

    @Override
    protected void onDrawSceneFrame(Frame frame, Camera camera, float[] viewMatrix, float[] projectionMatrix, float lightIntensity) {
        // The field is read once, so the null check and every call below use the same manager.
        AugmentedImageManager manager = imageTargetManager;
        if (manager == null) {
            return;
        }
        manager.trackImageTargets(frame, camera.getDisplayOrientedPose(), projectionMatrix, viewMatrix);
        boolean overTarget = false;
        for (AugmentedImage image : frame.getUpdatedTrackables(AugmentedImage.class)) {
            // Only targets updated and tracking in this frame whose object has not loaded get the
            // marker; when several qualify, the last one in the loop decides where it sits. For
            // example, with two tracked targets where only the first has its object loaded, the
            // marker goes over the second.
            if (image.getTrackingState() == TrackingState.TRACKING && !manager.hasLoadedObjectForImageIndex(image.getIndex())) {
                focusPlane.setActive(true);
                focusPlane.changeFocusForImageTarget(image.getCenterPose(), image.getExtentX(), image.getExtentZ());
                overTarget = true;
            }
        }
        // Hidden when no updated target qualified, for example once every tracked target's object
        // has loaded.
        focusPlane.setHidden(!overTarget);
        manager.pruneUntrackedTargetObjects(projectionMatrix, viewMatrix);
        manager.drawObjects(camera, viewMatrix, projectionMatrix, lightIntensity);
    }

    // Reports the image database and the target objects' loading on screen.
    @Override
    public void update(Observable observable, final Object status) {
        // The views are changed only inside runOnUiThread, so update may be called from any
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Database statuses are matched by identity with their enum constants; a
                // LoadingStatus goes to the switch, and a status of any other type changes
                // nothing.
                if (status == AugmentedImageManager.TargetDBStatus.DB_LOADED) {
                    loadingSpinner.setVisibility(View.GONE);
                    statusText.setText("Point the camera at a target");
                } else if (status == AugmentedImageManager.TargetDBStatus.DB_NOT_LOADED) {
                    loadingSpinner.setVisibility(View.VISIBLE);
                    statusText.setText("Loading targets");
                } else if (status instanceof BaseARObjectManager.LoadingStatus) {
                    switch ((BaseARObjectManager.LoadingStatus) status) {
                        case PENDING:
                        case LOADING:
                        case PREPARING:
                            loadingSpinner.setVisibility(View.VISIBLE);
                            statusText.setText("Loading the target's object");
                            break;
                        case ERROR_READING:
                        case ERROR_LOADING:
                        case ERROR_ADDING:
                            loadingSpinner.setVisibility(View.GONE);
                            statusText.setText("The target's object could not be loaded");
                            break;
                        // Any other loading status hides the spinner and clears the text.
                        default:
                            loadingSpinner.setVisibility(View.GONE);
                            statusText.setText("");
                            break;
                    }
                }
            }
        });
    }
}
