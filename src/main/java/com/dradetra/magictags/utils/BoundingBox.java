package com.dradetra.magictags.utils;

import android.opengl.Matrix;

import java.nio.FloatBuffer;

/**
 * Axis aligned box around a mesh in world space: every vertex is taken through the model matrix
 * and the box holds the smallest and largest x, y and z reached.
 */
public class BoundingBox {
    private final String id;
    private float xMin;
    private float yMin;
    private float zMin;
    private float xMax;
    private float yMax;
    private float zMax;

    public BoundingBox(String id, float xMin, float yMin, float zMin, float xMax, float yMax, float zMax) {
        this.id = id;
        this.xMin = xMin;
        this.yMin = yMin;
        this.zMin = zMin;
        this.xMax = xMax;
        this.yMax = yMax;
        this.zMax = zMax;
    }

    /**
     * @param vertices    x, y, z triples read from position 0 up to the limit
     * @param modelMatrix column-major matrix that takes the vertices to world space
     */
    public static BoundingBox create(String id, FloatBuffer vertices, float[] modelMatrix) {
        // Starts inverted so the first vertex sets both ends; with fewer than three floats the box
        // stays inverted (min MAX_VALUE, max -MAX_VALUE).
        float xMin = Float.MAX_VALUE, yMin = Float.MAX_VALUE, zMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE, yMax = -Float.MAX_VALUE, zMax = -Float.MAX_VALUE;
        float[] vertex = new float[4];
        float[] world = new float[4];
        // w = 1 so the model matrix's translation applies to each point.
        vertex[3] = 1f;
        int limit = vertices.limit();
        // Reads by absolute index, so the buffer's position is neither used nor moved; trailing
        // floats short of a full triple are skipped. E.g. limit 10 gives i = 0, 3, 6.
        for (int i = 0; i + 2 < limit; i += 3) {
            vertex[0] = vertices.get(i);
            vertex[1] = vertices.get(i + 1);
            vertex[2] = vertices.get(i + 2);
            Matrix.multiplyMV(world, 0, modelMatrix, 0, vertex, 0);
            xMin = Math.min(xMin, world[0]);
            yMin = Math.min(yMin, world[1]);
            zMin = Math.min(zMin, world[2]);
            xMax = Math.max(xMax, world[0]);
            yMax = Math.max(yMax, world[1]);
            zMax = Math.max(zMax, world[2]);
        }
        return new BoundingBox(id, xMin, yMin, zMin, xMax, yMax, zMax);
    }

    /**
     * Grows this box to hold the other one too; a null box changes nothing.
     */
    public BoundingBox combine(BoundingBox other) {
        // Changes this box in place and returns it, so calls can chain.
        if (other != null) {
            xMin = Math.min(xMin, other.xMin);
            yMin = Math.min(yMin, other.yMin);
            zMin = Math.min(zMin, other.zMin);
            xMax = Math.max(xMax, other.xMax);
            yMax = Math.max(yMax, other.yMax);
            zMax = Math.max(zMax, other.zMax);
        }
        return this;
    }

    /**
     * Distance along the ray from origin in direction dir to where it enters this box (0 when the
     * origin is inside), or -1 when the ray misses it (slab test).
     */
    public float intersectRay(float[] origin, float[] dir) {
        float[] min = {xMin, yMin, zMin};
        float[] max = {xMax, yMax, zMax};
        float tNear = -Float.MAX_VALUE;
        float tFar = Float.MAX_VALUE;
        for (int axis = 0; axis < 3; axis++) {
            // A ray parallel to this slab hits only if the origin lies between its planes;
            // dividing by zero would give infinities.
            if (Math.abs(dir[axis]) < 1e-12f) {
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) {
                    return -1f;
                }
            } else {
                float t1 = (min[axis] - origin[axis]) / dir[axis];
                float t2 = (max[axis] - origin[axis]) / dir[axis];
                // tNear is the latest entry and tFar the earliest exit over all axes. E.g. origin
                // (0,0,-5), dir (0,0,1), box from -1 to 1 gives t 4 to 6, so 4 is returned.
                tNear = Math.max(tNear, Math.min(t1, t2));
                tFar = Math.min(tFar, Math.max(t1, t2));
                if (tNear > tFar) {
                    return -1f;
                }
            }
        }
        // The box lies wholly behind the origin.
        if (tFar < 0f) {
            return -1f;
        }
        // dir need not be unit length; the result is in multiples of dir.
        return Math.max(tNear, 0f);
    }

    public String getId() {
        return id;
    }

    public float getxMin() {
        return xMin;
    }

    public float getyMin() {
        return yMin;
    }

    public float getzMin() {
        return zMin;
    }

    public float getxMax() {
        return xMax;
    }

    public float getyMax() {
        return yMax;
    }

    public float getzMax() {
        return zMax;
    }

    public float getYWidth() {
        return yMax - yMin;
    }

    public float[] getCenter() {
        return new float[]{(xMin + xMax) / 2f, (yMin + yMax) / 2f, (zMin + zMax) / 2f};
    }
}
