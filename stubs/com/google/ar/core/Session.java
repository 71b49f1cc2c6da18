// Stand-in for ARCore's Session (com.google.ar.core): a fixed stand-in device in a fixed room. The
// camera stands at the world origin, 1.5 m above a horizontal floor, looking ahead along -Z and tilted
// down 20 degrees, as a phone held towards the floor is, so the centre of the view meets it; the floor
// (an 8 m x 8 m plane reaching from just behind the camera to 7 m ahead) is detected on the first
// update and carries a grid of feature points. The camera sees what a run hands it through
// showCameraImage: a picture equal to one in the configured AugmentedImageDatabase is tracked as an
// AugmentedImage 0.5 m in front of the camera until it is taken away.
package com.google.ar.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Session {

    /** The camera's height above the floor, in metres. */
    static final float CAMERA_HEIGHT = 1.5f;
    /** How far the camera looks down from the horizontal, in degrees. */
    static final double CAMERA_TILT_DEGREES = 20;
    /** The camera's pose: the world origin, looking along -Z turned down about +X. */
    static final Pose CAMERA_POSE = Pose.makeRotation((float) -Math.sin(Math.toRadians(CAMERA_TILT_DEGREES) / 2), 0, 0,
            (float) Math.cos(Math.toRadians(CAMERA_TILT_DEGREES) / 2));
    static final float FLOOR_EXTENT_X = 8f;
    static final float FLOOR_EXTENT_Z = 8f;
    /** How far ahead of the camera (along -Z) the floor's centre lies. */
    static final float FLOOR_CENTER_AHEAD = 3f;
    /** Spacing of the floor's feature-point grid, in metres. */
    static final float FEATURE_SPACING = 1f;
    /** Distance in front of the camera at which a shown picture is seen. */
    static final float IMAGE_DISTANCE = 0.5f;
    /** Average brightness of the room when the camera is shown no picture. */
    static final float ROOM_PIXEL_INTENSITY = 0.75f;
    /** Rotation that turns a picture's +Y (out of the picture) towards the camera (+90 degrees about X). */
    private static final Pose FACING_CAMERA = Pose.makeRotation((float) Math.sin(Math.PI / 4), 0, 0, (float) Math.cos(Math.PI / 4));

    /** The picture held in front of the camera, shared by all sessions (there is one camera). */
    private static volatile CameraImage cameraImage;

    /**
     * Shows the stand-in camera a picture, or nothing when null. The pixels are copied now, so the
     * bitmap may change or be recycled afterwards.
     */
    public static void showCameraImage(Bitmap picture) {
        cameraImage = picture != null ? new CameraImage(picture) : null;
    }

    private Config config;
    private boolean resumed;
    private boolean closed;
    private int displayRotation;
    private int viewportWidth;
    private int viewportHeight;
    private boolean displayGeometryChanged = true;
    private int cameraTextureName;

    private final Plane floor;
    private boolean floorDetected;
    private final float[] floorFeatures;

    private final Map<Integer, AugmentedImage> augmentedImages = new LinkedHashMap<>();
    private final List<Trackable> pendingUpdates = new ArrayList<>();
    private CameraImage matchedPicture;
    private AugmentedImageDatabase matchedDatabase;
    private int matchedDatabaseSize;
    private int matchedIndex = -1;

    public Session(Context context) throws UnavailableArcoreNotInstalledException, UnavailableApkTooOldException,
            UnavailableSdkTooOldException, UnavailableDeviceNotCompatibleException {
        // Only the API level is checked; ARCore also throws when it is not installed, too old or
        // the device is unsupported.
        if (Build.VERSION.SDK_INT < ArCoreApk.MIN_SDK_VERSION) {
            throw new UnavailableDeviceNotCompatibleException("ARCore needs API " + ArCoreApk.MIN_SDK_VERSION + " or newer");
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        viewportWidth = metrics.widthPixels;
        viewportHeight = metrics.heightPixels;
        config = new Config(this);

        floor = new Plane(this, Plane.Type.HORIZONTAL_UPWARD_FACING,
                Pose.makeTranslation(0, -CAMERA_HEIGHT, -FLOOR_CENTER_AHEAD), FLOOR_EXTENT_X, FLOOR_EXTENT_Z);
        floorFeatures = makeFloorFeatures();
    }

    /** World positions (x, y, z) of the floor's features: a grid inside the floor, off its edges. */
    private static float[] makeFloorFeatures() {
        List<Float> points = new ArrayList<>();
        float halfX = FLOOR_EXTENT_X / 2f - FEATURE_SPACING;
        float halfZ = FLOOR_EXTENT_Z / 2f - FEATURE_SPACING;
        for (float x = -halfX; x <= halfX + 1e-3f; x += FEATURE_SPACING) {
            for (float z = -halfZ; z <= halfZ + 1e-3f; z += FEATURE_SPACING) {
                points.add(x);
                points.add(-CAMERA_HEIGHT);
                points.add(z - FLOOR_CENTER_AHEAD);
            }
        }
        float[] result = new float[points.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = points.get(i);
        }
        return result;
    }

    public synchronized void resume() throws CameraNotAvailableException {
        if (closed) {
            throw new IllegalStateException("Session is closed");
        }
        resumed = true;
    }

    public synchronized void pause() {
        resumed = false;
    }

    public synchronized void close() {
        resumed = false;
        closed = true;
    }

    /** The stand-in device supports every mode Config offers. */
    public boolean isSupported(Config config) {
        return true;
    }

    /** Takes a copy of the config. A different image database stops the images of the old one. */
    public synchronized void configure(Config newConfig) {
        // Every config is taken; ARCore throws UnsupportedConfigurationException for one the
        // device cannot run.
        if (newConfig.getAugmentedImageDatabase() != config.getAugmentedImageDatabase()) {
            for (AugmentedImage image : augmentedImages.values()) {
                image.setTrackingState(TrackingState.STOPPED);
                pendingUpdates.add(image);
            }
            augmentedImages.clear();
            matchedDatabase = null;
        }
        config = new Config(newConfig);
    }

    /** Size (pixels) and rotation of the view the camera image is shown in; sets the projection aspect. */
    public synchronized void setDisplayGeometry(int displayRotation, int widthPx, int heightPx) {
        if (displayRotation != this.displayRotation || widthPx != viewportWidth || heightPx != viewportHeight) {
            this.displayRotation = displayRotation;
            this.viewportWidth = widthPx;
            this.viewportHeight = heightPx;
            displayGeometryChanged = true;
        }
    }

    /** The GL texture the camera image goes to (the stand-in has no camera image stream to upload). */
    public synchronized void setCameraTextureName(int textureId) {
        this.cameraTextureName = textureId;
    }

    public Anchor createAnchor(Pose pose) {
        return new Anchor(this, pose, null);
    }

    Anchor createAnchor(Pose pose, Trackable trackable) {
        return new Anchor(this, pose, trackable);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Trackable> Collection<T> getAllTrackables(Class<T> filterType) {
        List<T> result = new ArrayList<>();
        if (floorDetected && filterType.isInstance(floor)) {
            result.add((T) floor);
        }
        for (AugmentedImage image : augmentedImages.values()) {
            if (filterType.isInstance(image)) {
                result.add((T) image);
            }
        }
        return result;
    }

    /**
     * Takes the next camera frame: detects the floor on the first one, tracks the picture the camera
     * is shown, measures the light and collects the feature points in view.
     */
    public synchronized Frame update() throws CameraNotAvailableException {
        // ARCore throws SessionPausedException here when paused; this stub throws
        // IllegalStateException. It also returns at once, where ARCore's default update waits for
        // the next camera frame.
        if (closed || !resumed) {
            throw new IllegalStateException("Session is not resumed");
        }
        List<Trackable> updated = new ArrayList<>(pendingUpdates);
        pendingUpdates.clear();

        float aspect = viewportHeight > 0 ? viewportWidth / (float) viewportHeight : 1f;
        Camera camera = new Camera(CAMERA_POSE, aspect, TrackingState.TRACKING);

        if (!floorDetected) {
            floorDetected = true;
            updated.add(floor);
        }
        List<Plane> planes = new ArrayList<>();
        if (floorDetected) {
            planes.add(floor);
        }

        CameraImage picture = cameraImage;
        trackAugmentedImages(picture, camera, updated);

        Frame frame = new Frame(this, camera, viewportWidth, viewportHeight, displayGeometryChanged,
                updated, planes, estimateLight(picture), visibleFeatures(camera));
        displayGeometryChanged = false;
        return frame;
    }

    private void trackAugmentedImages(CameraImage picture, Camera camera, List<Trackable> updated) {
        AugmentedImageDatabase database = config.getAugmentedImageDatabase();
        int index = -1;
        if (picture != null && database != null) {
            if (picture != matchedPicture || database != matchedDatabase || database.getNumImages() != matchedDatabaseSize) {
                matchedPicture = picture;
                matchedDatabase = database;
                matchedDatabaseSize = database.getNumImages();
                matchedIndex = database.findImage(picture.width, picture.height, picture.pixels);
            }
            index = matchedIndex;
        }

        for (Map.Entry<Integer, AugmentedImage> entry : augmentedImages.entrySet()) {
            AugmentedImage image = entry.getValue();
            if (entry.getKey() != index && image.getTrackingState() == TrackingState.TRACKING) {
                image.setTrackingState(TrackingState.PAUSED);
                updated.add(image);
            }
        }

        if (index >= 0) {
            AugmentedImageDatabase.Entry entry = database.getEntry(index);
            AugmentedImage image = augmentedImages.get(index);
            if (image == null) {
                image = new AugmentedImage(this, index, entry.name);
                augmentedImages.put(index, image);
            }
            float extentX;
            if (entry.hasPhysicalWidth()) {
                extentX = entry.widthInMeters;
            } else {
                // No physical size given: the picture is taken to fill the view at its distance.
                float visibleHeight = 2f * IMAGE_DISTANCE * (float) Math.tan(Math.toRadians(Camera.FIELD_OF_VIEW_Y_DEGREES) / 2.0);
                float visibleWidth = visibleHeight * camera.getAspect();
                extentX = Math.min(visibleWidth, visibleHeight * entry.width / (float) entry.height);
            }
            float extentZ = extentX * entry.height / entry.width;
            Pose centerPose = camera.getDisplayOrientedPose()
                    .compose(Pose.makeTranslation(0, 0, -IMAGE_DISTANCE))
                    .compose(FACING_CAMERA);
            image.track(centerPose, extentX, extentZ);
            updated.add(image);
        }
    }

    private LightEstimate estimateLight(CameraImage picture) {
        return new LightEstimate(picture == null ? ROOM_PIXEL_INTENSITY : picture.intensity);
    }

    /** The floor features inside the camera's view, as x, y, z, confidence (nearer is surer). */
    private float[] visibleFeatures(Camera camera) {
        float[] projection = new float[16];
        float[] view = new float[16];
        camera.getProjectionMatrix(projection, 0, 0.1f, 100f);
        camera.getViewMatrix(view, 0);
        float[] viewProjection = Frame.multiply(projection, view);
        float[] cameraPosition = camera.getPose().getTranslation();
        List<float[]> visible = new ArrayList<>();
        for (int i = 0; i < floorFeatures.length; i += 3) {
            float[] clip = Frame.multiplyVector(viewProjection,
                    new float[]{floorFeatures[i], floorFeatures[i + 1], floorFeatures[i + 2], 1f});
            if (clip[3] <= 0 || Math.abs(clip[0]) > clip[3] || Math.abs(clip[1]) > clip[3] || Math.abs(clip[2]) > clip[3]) {
                continue;
            }
            float dx = floorFeatures[i] - cameraPosition[0];
            float dy = floorFeatures[i + 1] - cameraPosition[1];
            float dz = floorFeatures[i + 2] - cameraPosition[2];
            float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            visible.add(new float[]{floorFeatures[i], floorFeatures[i + 1], floorFeatures[i + 2], 1f / (1f + 0.2f * distance)});
        }
        float[] points = new float[visible.size() * 4];
        for (int i = 0; i < visible.size(); i++) {
            System.arraycopy(visible.get(i), 0, points, i * 4, 4);
        }
        return points;
    }

    synchronized boolean isResumed() {
        return resumed && !closed;
    }

    synchronized boolean isClosed() {
        return closed;
    }

    /** A copy of the picture shown to the camera, with its average brightness measured once. */
    static final class CameraImage {
        final int width;
        final int height;
        final int[] pixels;
        final float intensity;

        CameraImage(Bitmap picture) {
            width = picture.getWidth();
            height = picture.getHeight();
            pixels = new int[width * height];
            picture.getPixels(pixels, 0, width, 0, 0, width, height);
            double red = 0, green = 0, blue = 0;
            for (int pixel : pixels) {
                red += (pixel >> 16) & 0xff;
                green += (pixel >> 8) & 0xff;
                blue += pixel & 0xff;
            }
            int count = Math.max(1, pixels.length);
            red /= count * 255.0;
            green /= count * 255.0;
            blue /= count * 255.0;
            intensity = (float) (0.299 * red + 0.587 * green + 0.114 * blue);
        }
    }
}
