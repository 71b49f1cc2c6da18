// Stand-in for ARCore's Trackable (com.google.ar.core): something in the world the session tracks
// (the stand-in's floor Plane and its AugmentedImages).
package com.google.ar.core;

public interface Trackable {

    TrackingState getTrackingState();

    /** Creates an anchor at the given world pose, attached to this trackable. */
    Anchor createAnchor(Pose pose);
}
