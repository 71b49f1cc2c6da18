// Stand-in for ARCore's TrackingState (com.google.ar.core): whether a camera, trackable or anchor is
// currently tracked, paused (may resume) or stopped for good.
package com.google.ar.core;

public enum TrackingState {
    TRACKING,
    PAUSED,
    STOPPED
}
