package com.dradetra.magictags.utils.math;

import com.dradetra.magictags.utils.mesh.Vector3;

/**
 * Unit quaternion (x, y, z, w) for rotations: built from ARCore's (x, y, z, w) arrays or from a
 * rotation matrix; turned into a column-major 4x4 matrix or Euler angles
 * in degrees, and interpolated with slerp.
 */
public class Quaternion {
    private float x;
    private float y;
    private float z;
    private float w;

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        // Every constructor normalises, so each instance is a unit quaternion unless all four
        // parts are zero, which stay zero.
        normalize();
    }

    /**
     * @param xyzw components in ARCore's order (x, y, z, w), as Pose.getRotationQuaternion gives
     */
    public Quaternion(float[] xyzw) {
        this(xyzw[0], xyzw[1], xyzw[2], xyzw[3]);
    }

    private void normalize() {
        float mag = (float) Math.sqrt(w * w + x * x + y * y + z * z);
        if (mag > 0f) {
            w /= mag;
            x /= mag;
            y /= mag;
            z /= mag;
        }
    }

    /**
     * Rotation part of a column-major 4x4 matrix (element [col * 4 + row]).
     */
    public static Quaternion fromMatrix(float[] m) {
        float m00 = m[0], m01 = m[4], m02 = m[8];
        float m10 = m[1], m11 = m[5], m12 = m[9];
        float m20 = m[2], m21 = m[6], m22 = m[10];
        float w, x, y, z;
        float trace = m00 + m11 + m22;
        // Branches on the largest of the trace and the diagonal so s stays well away from zero.
        // E.g. identity gives trace 3, s 4, w 1 and x, y, z 0.
        if (trace > 0) {
            float s = (float) Math.sqrt(trace + 1.0) * 2f;
            w = 0.25f * s;
            x = (m21 - m12) / s;
            y = (m02 - m20) / s;
            z = (m10 - m01) / s;
        } else if ((m00 > m11) && (m00 > m22)) {
            float s = (float) Math.sqrt(1.0 + m00 - m11 - m22) * 2f;
            w = (m21 - m12) / s;
            x = 0.25f * s;
            y = (m01 + m10) / s;
            z = (m02 + m20) / s;
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1.0 + m11 - m00 - m22) * 2f;
            w = (m02 - m20) / s;
            x = (m01 + m10) / s;
            y = 0.25f * s;
            z = (m12 + m21) / s;
        } else {
            float s = (float) Math.sqrt(1.0 + m22 - m00 - m11) * 2f;
            w = (m10 - m01) / s;
            x = (m02 + m20) / s;
            y = (m12 + m21) / s;
            z = 0.25f * s;
        }
        return new Quaternion(x, y, z, w);
    }

    /**
     * Column-major 4x4 rotation matrix.
     */
    public float[] toRotationMatrix() {
        float[] matrix = new float[16];
        final float xy = x * y;
        final float xz = x * z;
        final float xw = x * w;
        final float yz = y * z;
        final float yw = y * w;
        final float zw = z * w;
        final float xSquared = x * x;
        final float ySquared = y * y;
        final float zSquared = z * z;
        // The formula holds for unit quaternions only, which the constructors ensure.
        matrix[0] = 1 - 2 * (ySquared + zSquared);
        matrix[1] = 2 * (xy + zw);
        matrix[2] = 2 * (xz - yw);
        matrix[4] = 2 * (xy - zw);
        matrix[5] = 1 - 2 * (xSquared + zSquared);
        matrix[6] = 2 * (yz + xw);
        matrix[8] = 2 * (xz + yw);
        matrix[9] = 2 * (yz - xw);
        matrix[10] = 1 - 2 * (xSquared + ySquared);
        matrix[15] = 1;
        return matrix;
    }

    /**
     * Euler angles in degrees for R = Rz(z) * Ry(y) * Rx(x), the order in which the mesh rotation
     * is applied (x first).
     */
    public Vector3 toEulerAngles() {
        double sinrCosp = 2.0 * (w * x + y * z);
        double cosrCosp = 1.0 - 2.0 * (x * x + y * y);
        double roll = Math.atan2(sinrCosp, cosrCosp);

        double sinp = 2.0 * (w * y - z * x);
        // Clamped because rounding can push sinp slightly past ±1, where asin would give NaN.
        double pitch = Math.asin(Math.max(-1.0, Math.min(1.0, sinp)));

        double sinyCosp = 2.0 * (w * z + x * y);
        double cosyCosp = 1.0 - 2.0 * (y * y + z * z);
        double yaw = Math.atan2(sinyCosp, cosyCosp);

        return new Vector3((float) Math.toDegrees(roll), (float) Math.toDegrees(pitch), (float) Math.toDegrees(yaw));
    }

    /**
     * Spherical interpolation along the shorter arc; blend 0 gives a, 1 gives b.
     */
    public static Quaternion slerp(Quaternion a, Quaternion b, float blend) {
        // q and -q are the same rotation, so b is flipped when the dot is negative to take the
        // shorter arc.
        float dot = a.w * b.w + a.x * b.x + a.y * b.y + a.z * b.z;
        float bx = b.x, by = b.y, bz = b.z, bw = b.w;
        if (dot < 0f) {
            dot = -dot;
            bx = -bx;
            by = -by;
            bz = -bz;
            bw = -bw;
        }
        float ka, kb;
        if (dot > 0.9995f) {
            // nearly the same rotation: a linear blend is accurate and avoids dividing by ~0
            ka = 1f - blend;
            kb = blend;
        } else {
            double theta = Math.acos(dot);
            double sinTheta = Math.sin(theta);
            // E.g. two rotations 90 degrees apart about one axis give theta 45 degrees; blend 0.5
            // weights each by sin 22.5 / sin 45, about 0.54.
            ka = (float) (Math.sin((1f - blend) * theta) / sinTheta);
            kb = (float) (Math.sin(blend * theta) / sinTheta);
        }
        // The constructor renormalises, which turns the linear branch into a unit result.
        return new Quaternion(ka * a.x + kb * bx, ka * a.y + kb * by, ka * a.z + kb * bz, ka * a.w + kb * bw);
    }
}
