package com.dradetra.magictags.utils.animation;

import java.util.Map;

/**
 * An animation clip: for each animated node or joint id, its keyframes (times in seconds and the
 * node's local transform, column-major, at each time).
 */
public class Animation {

    public static class KeyFrames {
        public final float[] times;
        public final float[][] transforms;

        public KeyFrames(float[] times, float[][] transforms) {
            this.times = times;
            this.transforms = transforms;
        }
    }

    private final Map<String, KeyFrames> tracks;
    private final float length;
    private final int numKeyframes;

    /**
     * @param tracks keyframes by target node id
     */
    public Animation(Map<String, KeyFrames> tracks) {
        this.tracks = tracks;
        // Length is the largest last time over all tracks, so each track's times must be
        // ascending; empty tracks add nothing, and no tracks give length 0.
        float maxTime = 0f;
        int maxKeys = 0;
        for (KeyFrames keyFrames : tracks.values()) {
            if (keyFrames.times.length > 0) {
                maxTime = Math.max(maxTime, keyFrames.times[keyFrames.times.length - 1]);
            }
            maxKeys = Math.max(maxKeys, keyFrames.times.length);
        }
        this.length = maxTime;
        this.numKeyframes = maxKeys;
    }

    /**
     * @return length in seconds (the last keyframe time)
     */
    public float getLength() {
        return length;
    }

    /**
     * @return the keyframe count of the longest track
     */
    public int getNumKeyframes() {
        return numKeyframes;
    }

    /**
     * @return the keyframes animating the node or joint with this id, or null
     */
    public KeyFrames getKeyFrames(String targetId) {
        // A null id gives null without looking it up in the map.
        return (targetId != null) ? tracks.get(targetId) : null;
    }
}
