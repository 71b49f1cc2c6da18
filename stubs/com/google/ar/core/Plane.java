// Stand-in for ARCore's Plane (com.google.ar.core): the stand-in world's one detected surface, a
// rectangular horizontal floor (upward facing) below the camera, with real hit-test math.
package com.google.ar.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Plane implements Trackable {

    public enum Type {
        HORIZONTAL_UPWARD_FACING,
        HORIZONTAL_DOWNWARD_FACING,
        VERTICAL
    }

    private final Session session;
    private final Type type;
    private final Pose centerPose;
    private final float extentX;
    private final float extentZ;

    Plane(Session session, Type type, Pose centerPose, float extentX, float extentZ) {
        this.session = session;
        this.type = type;
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    public Type getType() {
        return type;
    }

    /** Centre of the plane; its local +Y is the plane's normal. */
    public Pose getCenterPose() {
        return centerPose;
    }

    /**
     * The boundary as (x, z) pairs in the plane's local frame, counter-clockwise seen from above
     * (the floor is a rectangle, so these are its four corners).
     */
    public FloatBuffer getPolygon() {
        float hx = extentX / 2f;
        float hz = extentZ / 2f;
        float[] corners = {hx, hz, hx, -hz, -hx, -hz, -hx, hz};
        FloatBuffer polygon = ByteBuffer.allocateDirect(corners.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        polygon.put(corners);
        polygon.rewind();
        return polygon;
    }

    /** The stand-in's floor is never merged into another plane. */
    public Plane getSubsumedBy() {
        return null;
    }

    @Override
    public TrackingState getTrackingState() {
        if (session.isClosed()) {
            return TrackingState.STOPPED;
        }
        return session.isResumed() ? TrackingState.TRACKING : TrackingState.PAUSED;
    }

    @Override
    public Anchor createAnchor(Pose pose) {
        return session.createAnchor(pose, this);
    }

    /** Whether the pose's position, projected onto the plane, lies inside the plane's polygon. */
    public boolean isPoseInPolygon(Pose pose) {
        float[] local = centerPose.inverse().transformPoint(pose.getTranslation());
        return Math.abs(local[0]) <= extentX / 2f && Math.abs(local[2]) <= extentZ / 2f;
    }

    /**
     * Intersects the ray origin + t * direction (t > 0) with the plane's upper face and returns
     * the hit pose (at the hit point, with the plane's orientation), or null when the ray misses
     * the plane, comes from below or hits outside the polygon.
     */
    Pose intersect(float[] origin, float[] direction) {
        float[] normal = centerPose.getYAxis();
        float[] center = centerPose.getTranslation();
        float denominator = dot(direction, normal);
        if (type == Type.HORIZONTAL_DOWNWARD_FACING ? denominator <= 0 : denominator >= 0) {
            return null;
        }
        float t = (dot(center, normal) - dot(origin, normal)) / denominator;
        if (t <= 0) {
            return null;
        }
        float[] hit = {origin[0] + t * direction[0], origin[1] + t * direction[1], origin[2] + t * direction[2]};
        Pose hitPose = new Pose(hit, centerPose.getRotationQuaternion());
        return isPoseInPolygon(hitPose) ? hitPose : null;
    }

    private static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
