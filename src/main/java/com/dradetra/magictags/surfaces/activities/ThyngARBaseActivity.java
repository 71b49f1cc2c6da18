package com.dradetra.magictags.surfaces.activities;

import android.content.pm.PackageManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.dradetra.magictags.surfaces.ThyngARSessionManager;
import com.dradetra.magictags.surfaces.mesh.ThyngARDetectedPlane;
import com.dradetra.magictags.surfaces.mesh.ThyngARPointCloud;
import com.dradetra.magictags.surfaces.mesh.ThyngFocusPlane;
import com.dradetra.magictags.surfaces.render.ObjectRenderer;
import com.dradetra.magictags.surfaces.render.ThyngARCameraSurface;
import com.dradetra.magictags.surfaces.render.ThyngARSurfaceRenderer;
import com.dradetra.magictags.surfaces.targets.AugmentedImageManager;
import com.dradetra.magictags.surfaces.views.ThyngARSurfaceView;
import com.dradetra.magictags.utils.CameraPermissionHelper;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.Plane;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import timber.log.Timber;

/**
 * Shared part of the AR screens: starts the ARCore session through ThyngARSessionManager, renders
 * the camera image, detected planes and feature points on its ThyngARSurfaceView, hands each
 * tracked frame with its camera matrices to the screen and then draws the focus marker where the
 * screen put it.
 */
public abstract class ThyngARBaseActivity extends AppCompatActivity
        implements ThyngARSurfaceRenderer, ThyngARSessionManager.ARSessionConfigCallback {

    /**
     * Near and far clip distances of the projection matrix; geometry nearer than 0.1 or farther
     * than 100 is not drawn.
     */
    private static final float Z_NEAR = 0.1f;
    private static final float Z_FAR = 100f;
    private static final String FOCUS_PLANE_ASSET = "thyng_focus_plane.obj";

    protected ThyngARSurfaceView surfaceView;

    protected final ThyngARCameraSurface cameraSurface = new ThyngARCameraSurface();
    protected final ThyngARDetectedPlane detectedPlane = new ThyngARDetectedPlane();
    protected final ThyngARPointCloud pointCloud = new ThyngARPointCloud();
    // placed, shown and hidden by the screen each frame
    protected final ThyngFocusPlane focusPlane = new ThyngFocusPlane();

    /**
     * Filled on the GL thread each tracked frame and handed out by getModelViewMatrix and
     * getModelProjectionMatrix as the same arrays. When tracking is lost they keep the last
     * tracked frame's values.
     */
    private final float[] viewMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Set by a new surface size, a loaded session or a new session, and cleared once the next
     * frame passes the geometry to the session.
     */
    private boolean displayGeometryChanged;
    /**
     * False only for the first onSurfaceCreated; any later call means a new GL context.
     */
    private boolean surfaceCreatedBefore;
    // session that last received the camera texture name
    private Session texturedSession;

    /**
     * Called on the GL thread after the shared renderers are set up; reInitialize is true when the
     * GL context was lost and the objects must upload their GL data again.
     */
    protected abstract void onSurfaceCreatedForScene(boolean reInitialize);

    /**
     * Called on the GL thread for each frame whose camera is tracking, after the background,
     * points and planes are drawn; it also places, shows or hides the focus marker.
     */
    protected abstract void onDrawSceneFrame(Frame frame, Camera camera, float[] viewMatrix,
                                             float[] projectionMatrix, float lightIntensity);

    /**
     * Call from onCreate, before onResume, which uses surfaceView.
     */
    protected void initSurfaceView(ThyngARSurfaceView view) {
        surfaceView = view;
        surfaceView.setRenderer(this);
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        // hidden until the screen finds where it goes in a frame
        focusPlane.setHidden(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs the install check, the camera permission and the session creation again until a
        // session exists; onSessionLoaded reports it.
        if (ThyngARSessionManager.getSession() == null) {
            // Without a session neither the session nor the view is resumed, so no frames are
            // drawn.
            if (ThyngARSessionManager.createSession(this, this) == null) {
                return;
            }
        }

        // The session resumes before the view, so the first frame finds it running.
        ThyngARSessionManager.resumeSession();
        surfaceView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (ThyngARSessionManager.getSession() != null) {
            // The view is paused first so no frame asks the paused session for an update.
            surfaceView.onPause();
            ThyngARSessionManager.pauseSession();
        }
    }

    @Override
    protected void onDestroy() {
        ThyngARSessionManager.deleteSession();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        if (requestCode == CameraPermissionHelper.CAMERA_PERMISSION_CODE
                && (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(this, "Camera permission is needed to run this application", Toast.LENGTH_LONG).show();
            if (!CameraPermissionHelper.shouldShowRequestPermissionRationale(this)) {
                // "Don't ask again" was ticked: only the app settings can grant it now.
                CameraPermissionHelper.launchPermissionSettings(this);
            }
            finish();
        }
        // When granted, onResume creates the session.
    }

    // ARSessionConfigCallback

    @Override
    public void onSessionLoaded(ThyngARSessionManager manager) {
        // The session may arrive after onSurfaceChanged, so its display geometry is sent on the
        // next frame.
        displayGeometryChanged = true;
    }

    @Override
    public void onImageTargetManagerLoaded(AugmentedImageManager imageTargetManager) {
        if (imageTargetManager != null) {
            imageTargetManager.setCurrentARSurface(surfaceView);
        }
    }

    @Override
    public void onShowError(String message, Exception e) {
        Timber.e(e, message);
        showToast(message);
    }

    @Override
    public void onInstallRequired(boolean installState) {
        // After the install ARCore returns here and onResume creates the session again.
        Timber.d("ARCore install requested: " + installState);
    }

    @Override
    public void onShowMessage(String message, boolean result) {
        showToast(message);
    }

    protected void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ThyngARBaseActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ThyngARSurfaceRenderer

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);

        cameraSurface.init(this);
        // A new GL context brings a new camera texture, so the next frame passes it to the session
        // again.
        texturedSession = null;
        try {
            detectedPlane.init(this);
        } catch (IOException e) {
            Timber.e(e, "Failed to read plane texture");
        }
        pointCloud.init(this);
        try {
            focusPlane.createOnGlThread(this, FOCUS_PLANE_ASSET, null);
            // with a blend mode set, the marker restores the blend and depth-mask state it changes
            focusPlane.setBlendMode(ObjectRenderer.BlendMode.Grid);
        } catch (IOException e) {
            Timber.e(e, "Failed to read the focus marker");
        }

        // false on the first creation, true for each later one.
        onSurfaceCreatedForScene(surfaceCreatedBefore);
        surfaceCreatedBefore = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        surfaceWidth = width;
        surfaceHeight = height;
        // Applied on the next frame, since the session may not exist yet.
        displayGeometryChanged = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Cleared even without a session, so the view is blank instead of showing stale content.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        Session session = ThyngARSessionManager.getSession();
        if (session == null) {
            return;
        }

        try {
            // ARCore needs the camera texture name before update; a new session also needs its
            // display geometry, so both are sent.
            if (texturedSession != session) {
                session.setCameraTextureName(cameraSurface.getTextureId());
                texturedSession = session;
                displayGeometryChanged = true;
            }
            if (displayGeometryChanged) {
                session.setDisplayGeometry(getWindowManager().getDefaultDisplay().getRotation(), surfaceWidth, surfaceHeight);
                displayGeometryChanged = false;
            }

            Frame frame = session.update();
            Camera camera = frame.getCamera();

            // The camera image is drawn even while not tracking, so the user still sees the
            // camera.
            cameraSurface.drawFrame(frame);

            // Without tracking, no points, planes, scene or focus marker are drawn, and
            // onDrawSceneFrame is not called.
            if (camera.getTrackingState() != TrackingState.TRACKING) {
                return;
            }

            camera.getProjectionMatrix(projectionMatrix, 0, Z_NEAR, Z_FAR);
            camera.getViewMatrix(viewMatrix, 0);
            final float lightIntensity = frame.getLightEstimate().getPixelIntensity();

            PointCloud cloud = frame.acquirePointCloud();
            pointCloud.updatePointCloud(cloud);
            pointCloud.drawFrame(viewMatrix, projectionMatrix);
            // Each acquired point cloud is released after it is drawn, because ARCore holds its
            // resources until then.
            cloud.release();

            detectedPlane.drawPlanes(session.getAllTrackables(Plane.class), camera.getDisplayOrientedPose(), projectionMatrix);

            onDrawSceneFrame(frame, camera, viewMatrix, projectionMatrix, lightIntensity);
            // Drawn last, after the screen has placed it; isPrepared stays false if the marker
            // asset failed to load.
            if (focusPlane.isPrepared()) {
                focusPlane.draw(viewMatrix, projectionMatrix, lightIntensity);
            }
        } catch (Throwable t) {
            // Avoid crashing the application due to unhandled exceptions.
            Timber.e(t, "Exception on the OpenGL thread");
        }
    }

    @Override
    public float[] getModelViewMatrix() {
        return viewMatrix;
    }

    @Override
    public float[] getModelProjectionMatrix() {
        return projectionMatrix;
    }

    @Override
    public int getWidth() {
        return surfaceWidth;
    }

    @Override
    public int getHeight() {
        return surfaceHeight;
    }
}
