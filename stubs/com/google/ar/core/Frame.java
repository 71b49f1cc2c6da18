// Stand-in for ARCore's Frame (com.google.ar.core): what one Session.update() saw - the camera, the
// trackables that changed, the light, the feature points, and hit tests against the floor plane.
package com.google.ar.core;

import android.view.MotionEvent;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Returns the values Session.update() passed in unchanged. hitTest is the only method with its own
 * math: it builds the inverse of projection times view, unprojects the touch point at the near and
 * far clip depths into a world-space ray, and intersects that ray with each plane that is tracking
 * and not subsumed, then sorts the hits by distance from the camera.
 */
public class Frame {

    private static final float HIT_TEST_NEAR = 0.1f;
    private static final float HIT_TEST_FAR = 100f;

    private final Session session;
    private final Camera camera;
    private final int viewportWidth;
    private final int viewportHeight;
    private final boolean displayGeometryChanged;
    private final List<Trackable> updatedTrackables;
    private final List<Plane> planes;
    private final LightEstimate lightEstimate;
    private final float[] visiblePoints;

    Frame(Session session, Camera camera, int viewportWidth, int viewportHeight,
          boolean displayGeometryChanged, List<Trackable> updatedTrackables, List<Plane> planes,
          LightEstimate lightEstimate, float[] visiblePoints) {
        this.session = session;
        this.camera = camera;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        this.displayGeometryChanged = displayGeometryChanged;
        this.updatedTrackables = updatedTrackables;
        this.planes = planes;
        this.lightEstimate = lightEstimate;
        this.visiblePoints = visiblePoints;
    }

    public Camera getCamera() {
        return camera;
    }

    /** True on the first frame after the session's display geometry was set or changed. */
    public boolean hasDisplayGeometryChanged() {
        return displayGeometryChanged;
    }

    /**
     * Maps display UV coordinates (u, v pairs) to camera-texture UVs. The stand-in camera image
     * covers the display exactly and is lined up with it, so each coordinate maps to itself.
     */
    public void transformDisplayUvCoords(FloatBuffer uvCoords, FloatBuffer outUvCoords) {
        int count = uvCoords.limit();
        for (int i = 0; i < count; i++) {
            outUvCoords.put(i, uvCoords.get(i));
        }
    }

    public LightEstimate getLightEstimate() {
        return lightEstimate;
    }

    public PointCloud acquirePointCloud() {
        return new PointCloud(visiblePoints);
    }

    @SuppressWarnings("unchecked")
    public <T extends Trackable> Collection<T> getUpdatedTrackables(Class<T> filterType) {
        List<T> result = new ArrayList<>();
        for (Trackable trackable : updatedTrackables) {
            if (filterType.isInstance(trackable)) {
                result.add((T) trackable);
            }
        }
        return result;
    }

    public List<HitResult> hitTest(MotionEvent motionEvent) {
        return hitTest(motionEvent.getX(), motionEvent.getY());
    }

    /**
     * Casts a ray from the camera through the display pixel (x, y) (display geometry pixels, origin
     * top left) and returns its hits on the tracked planes, inside their polygons, nearest first.
     */
    public List<HitResult> hitTest(float x, float y) {
        List<HitResult> hits = new ArrayList<>();
        float[] projection = new float[16];
        float[] view = new float[16];
        camera.getProjectionMatrix(projection, 0, HIT_TEST_NEAR, HIT_TEST_FAR);
        camera.getViewMatrix(view, 0);
        float[] inverseViewProjection = invert(multiply(projection, view));
        if (inverseViewProjection == null) {
            return hits;
        }
        float ndcX = 2f * x / viewportWidth - 1f;
        float ndcY = 1f - 2f * y / viewportHeight;
        float[] near = unproject(inverseViewProjection, ndcX, ndcY, -1f);
        float[] far = unproject(inverseViewProjection, ndcX, ndcY, 1f);
        float[] direction = {far[0] - near[0], far[1] - near[1], far[2] - near[2]};
        float length = (float) Math.sqrt(direction[0] * direction[0] + direction[1] * direction[1] + direction[2] * direction[2]);
        direction[0] /= length;
        direction[1] /= length;
        direction[2] /= length;

        float[] cameraPosition = camera.getPose().getTranslation();
        // Only planes are tested, so feature points never appear as hits here, whereas ARCore's
        // hitTest can also return hits on them.
        for (Plane plane : planes) {
            if (plane.getTrackingState() != TrackingState.TRACKING || plane.getSubsumedBy() != null) {
                continue;
            }
            Pose hitPose = plane.intersect(near, direction);
            if (hitPose != null) {
                float dx = hitPose.tx() - cameraPosition[0];
                float dy = hitPose.ty() - cameraPosition[1];
                float dz = hitPose.tz() - cameraPosition[2];
                hits.add(new HitResult(session, plane, hitPose, (float) Math.sqrt(dx * dx + dy * dy + dz * dz)));
            }
        }
        Collections.sort(hits, new Comparator<HitResult>() {
            @Override
            public int compare(HitResult a, HitResult b) {
                return Float.compare(a.getDistance(), b.getDistance());
            }
        });
        return hits;
    }

    private static float[] unproject(float[] inverseViewProjection, float ndcX, float ndcY, float ndcZ) {
        float[] clip = {ndcX, ndcY, ndcZ, 1f};
        float[] world = multiplyVector(inverseViewProjection, clip);
        return new float[]{world[0] / world[3], world[1] / world[3], world[2] / world[3]};
    }

    /** a * b for column-major 4x4 matrices. */
    static float[] multiply(float[] a, float[] b) {
        float[] result = new float[16];
        for (int column = 0; column < 4; column++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += a[k * 4 + row] * b[column * 4 + k];
                }
                result[column * 4 + row] = sum;
            }
        }
        return result;
    }

    /** m * v for a column-major 4x4 matrix and a 4-vector. */
    static float[] multiplyVector(float[] m, float[] v) {
        float[] result = new float[4];
        for (int row = 0; row < 4; row++) {
            result[row] = m[row] * v[0] + m[4 + row] * v[1] + m[8 + row] * v[2] + m[12 + row] * v[3];
        }
        return result;
    }

    /** Inverse of a 4x4 matrix by Gauss-Jordan elimination with partial pivoting; null if singular. */
    static float[] invert(float[] m) {
        double[][] a = new double[4][8];
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                a[row][column] = m[column * 4 + row];
            }
            a[row][4 + row] = 1;
        }
        for (int column = 0; column < 4; column++) {
            int pivot = column;
            for (int row = column + 1; row < 4; row++) {
                if (Math.abs(a[row][column]) > Math.abs(a[pivot][column])) {
                    pivot = row;
                }
            }
            if (Math.abs(a[pivot][column]) < 1e-12) {
                return null;
            }
            double[] swap = a[column];
            a[column] = a[pivot];
            a[pivot] = swap;
            double scale = a[column][column];
            for (int k = 0; k < 8; k++) {
                a[column][k] /= scale;
            }
            for (int row = 0; row < 4; row++) {
                if (row != column && a[row][column] != 0) {
                    double factor = a[row][column];
                    for (int k = 0; k < 8; k++) {
                        a[row][k] -= factor * a[column][k];
                    }
                }
            }
        }
        float[] inverse = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                inverse[column * 4 + row] = (float) a[row][4 + column];
            }
        }
        return inverse;
    }
}
