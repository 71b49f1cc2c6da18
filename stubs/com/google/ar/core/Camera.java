// Stand-in for ARCore's Camera (com.google.ar.core): the stand-in device's fixed camera for one frame.
// It stands at the session's camera pose (1.5 m above the floor, looking ahead along -Z and down),
// its image sensor lined up with the display; the projection has a 60-degree vertical field of view
// and the aspect of the display geometry the session was given.
package com.google.ar.core;

public class Camera {

    static final float FIELD_OF_VIEW_Y_DEGREES = 60f;

    private final Pose pose;
    private final float aspect;
    private final TrackingState trackingState;

    Camera(Pose pose, float aspect, TrackingState trackingState) {
        this.pose = pose;
        this.aspect = aspect;
        this.trackingState = trackingState;
    }

    /** Pose of the camera sensor in world space; the stand-in's sensor is lined up with the display. */
    public Pose getPose() {
        return pose;
    }

    /** Pose of the camera in world space with +X right, +Y up and -Z forward on the display. */
    public Pose getDisplayOrientedPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    /** The view matrix (world to camera, column-major): the inverse of the display-oriented pose. */
    public void getViewMatrix(float[] viewMatrix, int offset) {
        pose.inverse().toMatrix(viewMatrix, offset);
    }

    /** A perspective projection (column-major, OpenGL clip space) for the given clip planes. */
    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        // The field of view is fixed here; ARCore derives the projection from the device camera's
        // intrinsics.
        float f = (float) (1.0 / Math.tan(Math.toRadians(FIELD_OF_VIEW_Y_DEGREES) / 2.0));
        float rangeInv = 1.0f / (near - far);
        for (int i = 0; i < 16; i++) {
            dest[offset + i] = 0;
        }
        dest[offset] = f / aspect;
        dest[offset + 5] = f;
        dest[offset + 10] = (far + near) * rangeInv;
        dest[offset + 11] = -1;
        dest[offset + 14] = 2 * far * near * rangeInv;
    }

    float getAspect() {
        return aspect;
    }
}
