// Stand-in for ARCore's Pose (com.google.ar.core): an immutable rigid transform (translation plus unit
// rotation quaternion x, y, z, w) with real quaternion and translation math.
package com.google.ar.core;

import java.util.Locale;

/**
 * Stores a translation and a quaternion, normalized in the constructor, and does the
 * rigid-transform math in plain Java: compose, inverse, transformPoint, rotateVector and getYAxis
 * all rotate through the private rotate helper, and toMatrix writes the matching column-major
 * matrix.
 */
public class Pose {

    public static final Pose IDENTITY = new Pose(0, 0, 0, 0, 0, 0, 1);

    private final float tx, ty, tz;
    private final float qx, qy, qz, qw;

    /**
     * @param translation x, y, z (extra elements are ignored)
     * @param rotation    quaternion x, y, z, w; normalized here (a zero quaternion becomes identity)
     */
    public Pose(float[] translation, float[] rotation) {
        this(translation[0], translation[1], translation[2], rotation[0], rotation[1], rotation[2], rotation[3]);
    }

    private Pose(float tx, float ty, float tz, float qx, float qy, float qz, float qw) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
        double len = Math.sqrt((double) qx * qx + (double) qy * qy + (double) qz * qz + (double) qw * qw);
        if (len == 0 || Double.isNaN(len)) {
            this.qx = 0;
            this.qy = 0;
            this.qz = 0;
            this.qw = 1;
        } else {
            this.qx = (float) (qx / len);
            this.qy = (float) (qy / len);
            this.qz = (float) (qz / len);
            this.qw = (float) (qw / len);
        }
    }

    public static Pose makeTranslation(float tx, float ty, float tz) {
        return new Pose(tx, ty, tz, 0, 0, 0, 1);
    }

    public static Pose makeTranslation(float[] translation) {
        return makeTranslation(translation[0], translation[1], translation[2]);
    }

    public static Pose makeRotation(float qx, float qy, float qz, float qw) {
        return new Pose(0, 0, 0, qx, qy, qz, qw);
    }

    /** Returns this * rhs: rhs applied first, then this. */
    public Pose compose(Pose rhs) {
        float[] t = new float[3];
        rotate(rhs.tx, rhs.ty, rhs.tz, t, 0);
        float x = qw * rhs.qx + qx * rhs.qw + qy * rhs.qz - qz * rhs.qy;
        float y = qw * rhs.qy - qx * rhs.qz + qy * rhs.qw + qz * rhs.qx;
        float z = qw * rhs.qz + qx * rhs.qy - qy * rhs.qx + qz * rhs.qw;
        float w = qw * rhs.qw - qx * rhs.qx - qy * rhs.qy - qz * rhs.qz;
        return new Pose(t[0] + tx, t[1] + ty, t[2] + tz, x, y, z, w);
    }

    public Pose inverse() {
        Pose rotationInverse = new Pose(0, 0, 0, -qx, -qy, -qz, qw);
        float[] t = new float[3];
        rotationInverse.rotate(-tx, -ty, -tz, t, 0);
        return new Pose(t[0], t[1], t[2], -qx, -qy, -qz, qw);
    }

    public float[] transformPoint(float[] point) {
        float[] out = new float[3];
        transformPoint(point, 0, out, 0);
        return out;
    }

    public void transformPoint(float[] in, int inOffset, float[] out, int outOffset) {
        rotate(in[inOffset], in[inOffset + 1], in[inOffset + 2], out, outOffset);
        out[outOffset] += tx;
        out[outOffset + 1] += ty;
        out[outOffset + 2] += tz;
    }

    public float[] rotateVector(float[] vector) {
        float[] out = new float[3];
        rotateVector(vector, 0, out, 0);
        return out;
    }

    public void rotateVector(float[] in, int inOffset, float[] out, int outOffset) {
        rotate(in[inOffset], in[inOffset + 1], in[inOffset + 2], out, outOffset);
    }

    /** v' = v + w * t + u x t, with u = (qx, qy, qz) and t = 2 (u x v). */
    private void rotate(float vx, float vy, float vz, float[] out, int offset) {
        float cx = 2 * (qy * vz - qz * vy);
        float cy = 2 * (qz * vx - qx * vz);
        float cz = 2 * (qx * vy - qy * vx);
        out[offset] = vx + qw * cx + (qy * cz - qz * cy);
        out[offset + 1] = vy + qw * cy + (qz * cx - qx * cz);
        out[offset + 2] = vz + qw * cz + (qx * cy - qy * cx);
    }

    /** Writes the 4x4 column-major matrix of this pose into dest[offset..offset+15]. */
    public void toMatrix(float[] dest, int offset) {
        float xx = qx * qx, yy = qy * qy, zz = qz * qz;
        float xy = qx * qy, xz = qx * qz, yz = qy * qz;
        float wx = qw * qx, wy = qw * qy, wz = qw * qz;
        dest[offset] = 1 - 2 * (yy + zz);
        dest[offset + 1] = 2 * (xy + wz);
        dest[offset + 2] = 2 * (xz - wy);
        dest[offset + 3] = 0;
        dest[offset + 4] = 2 * (xy - wz);
        dest[offset + 5] = 1 - 2 * (xx + zz);
        dest[offset + 6] = 2 * (yz + wx);
        dest[offset + 7] = 0;
        dest[offset + 8] = 2 * (xz + wy);
        dest[offset + 9] = 2 * (yz - wx);
        dest[offset + 10] = 1 - 2 * (xx + yy);
        dest[offset + 11] = 0;
        dest[offset + 12] = tx;
        dest[offset + 13] = ty;
        dest[offset + 14] = tz;
        dest[offset + 15] = 1;
    }

    public float tx() {
        return tx;
    }

    public float ty() {
        return ty;
    }

    public float tz() {
        return tz;
    }

    public float[] getTranslation() {
        return new float[]{tx, ty, tz};
    }

    public void getTranslation(float[] dest, int offset) {
        dest[offset] = tx;
        dest[offset + 1] = ty;
        dest[offset + 2] = tz;
    }

    public float[] getRotationQuaternion() {
        return new float[]{qx, qy, qz, qw};
    }

    public void getRotationQuaternion(float[] dest, int offset) {
        dest[offset] = qx;
        dest[offset + 1] = qy;
        dest[offset + 2] = qz;
        dest[offset + 3] = qw;
    }

    public float[] getYAxis() {
        return rotateVector(new float[]{0, 1, 0});
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "t:[x:%.3f, y:%.3f, z:%.3f], q:[x:%.2f, y:%.2f, z:%.2f, w:%.2f]",
                tx, ty, tz, qx, qy, qz, qw);
    }
}
