// Stand-in for ARCore's HitResult (com.google.ar.core): where a hit-test ray met a trackable.
package com.google.ar.core;

public class HitResult {

    private final Session session;
    private final Trackable trackable;
    private final Pose hitPose;
    private final float distance;

    HitResult(Session session, Trackable trackable, Pose hitPose, float distance) {
        this.session = session;
        this.trackable = trackable;
        this.hitPose = hitPose;
        this.distance = distance;
    }

    /** The hit point, oriented like the trackable's surface (for a plane, +Y is its normal). */
    public Pose getHitPose() {
        return hitPose;
    }

    public Trackable getTrackable() {
        return trackable;
    }

    /** Distance in metres from the camera to the hit point. */
    public float getDistance() {
        return distance;
    }

    public Anchor createAnchor() {
        return session.createAnchor(hitPose, trackable);
    }
}
