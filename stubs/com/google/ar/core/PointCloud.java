// Stand-in for ARCore's PointCloud (com.google.ar.core): the feature points of the stand-in world
// that the camera sees in one frame, as (x, y, z, confidence) in world space.
package com.google.ar.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class PointCloud implements AutoCloseable {

    private final float[] points;
    private boolean released;

    PointCloud(float[] points) {
        this.points = points;
    }

    /** A direct buffer of x, y, z, confidence (0..1) per point. */
    public FloatBuffer getPoints() {
        if (released) {
            throw new IllegalStateException("PointCloud was released");
        }
        FloatBuffer buffer = ByteBuffer.allocateDirect(points.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(points);
        buffer.rewind();
        return buffer;
    }

    public void release() {
        released = true;
    }

    @Override
    public void close() {
        release();
    }
}
