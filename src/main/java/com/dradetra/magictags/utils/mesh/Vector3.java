package com.dradetra.magictags.utils.mesh;

/**
 * Three component vector used for mesh position, rotation (in degrees) and scale. The static
 * operations return new vectors and leave their arguments unchanged.
 */
public class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3() {
        this(0f, 0f, 0f);
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public static Vector3 add(Vector3 a, Vector3 b) {
        return new Vector3(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    public static Vector3 subtract(Vector3 a, Vector3 b) {
        return new Vector3(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public static Vector3 multiply(Vector3 v, float scalar) {
        return new Vector3(v.x * scalar, v.y * scalar, v.z * scalar);
    }

    /**
     * Dividing by zero gives infinite or NaN components rather than an exception, as with any
     * float division.
     */
    public static Vector3 divide(Vector3 v, float scalar) {
        return new Vector3(v.x / scalar, v.y / scalar, v.z / scalar);
    }

    /**
     * Translation part of a column-major 4x4 matrix.
     */
    public static Vector3 positionFromMatrix(float[] matrix) {
        // Needs at least 15 elements; elements 12, 13 and 14 hold the translation column of a
        // column-major matrix.
        return new Vector3(matrix[12], matrix[13], matrix[14]);
    }
}
