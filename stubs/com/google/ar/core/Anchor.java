// Stand-in for ARCore's Anchor (com.google.ar.core): a fixed world pose kept by the session. The
// stand-in world never drifts, so the pose stays as created; it tracks while the session runs, is
// paused while the session is paused and stops for good once detached.
package com.google.ar.core;

public class Anchor {

    private final Session session;
    private final Pose pose;
    private final Trackable trackable;
    private volatile boolean detached;

    Anchor(Session session, Pose pose, Trackable trackable) {
        this.session = session;
        this.pose = pose;
        this.trackable = trackable;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        if (detached || session.isClosed()) {
            return TrackingState.STOPPED;
        }
        if (!session.isResumed()) {
            return TrackingState.PAUSED;
        }
        if (trackable != null && trackable.getTrackingState() == TrackingState.STOPPED) {
            return TrackingState.STOPPED;
        }
        return TrackingState.TRACKING;
    }

    public void detach() {
        detached = true;
    }
}
