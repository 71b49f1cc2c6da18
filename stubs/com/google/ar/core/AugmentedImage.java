// Stand-in for ARCore's AugmentedImage (com.google.ar.core): a picture from the configured
// AugmentedImageDatabase that the stand-in camera has been shown (Session.showCameraImage). It
// tracks while the picture is in view, about 0.5 m in front of the camera and facing it, and pauses
// when the picture is taken away.
package com.google.ar.core;

public class AugmentedImage implements Trackable {

    private final Session session;
    private final int index;
    private final String name;
    private volatile Pose centerPose;
    private volatile float extentX;
    private volatile float extentZ;
    private volatile TrackingState trackingState = TrackingState.PAUSED;

    AugmentedImage(Session session, int index, String name) {
        this.session = session;
        this.index = index;
        this.name = name;
    }

    /** Index of the picture in the database it was added to (the value addImage returned). */
    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /** Centre of the picture; local +Y points out of the picture, +X along its width, +Z down it. */
    public Pose getCenterPose() {
        return centerPose;
    }

    /** Physical width of the picture in metres. */
    public float getExtentX() {
        return extentX;
    }

    /** Physical height of the picture in metres. */
    public float getExtentZ() {
        return extentZ;
    }

    @Override
    public TrackingState getTrackingState() {
        if (trackingState == TrackingState.TRACKING && !session.isResumed()) {
            return TrackingState.PAUSED;
        }
        return trackingState;
    }

    @Override
    public Anchor createAnchor(Pose pose) {
        return session.createAnchor(pose, this);
    }

    void track(Pose centerPose, float extentX, float extentZ) {
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
        this.trackingState = TrackingState.TRACKING;
    }

    void setTrackingState(TrackingState trackingState) {
        this.trackingState = trackingState;
    }
}
