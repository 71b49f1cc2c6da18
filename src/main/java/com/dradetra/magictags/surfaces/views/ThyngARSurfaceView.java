package com.dradetra.magictags.surfaces.views;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;

/**
 * GL surface of the AR screens. It asks for an ES 3.0 context (the Collada meshes draw with int
 * indices) with depth, keeps it across pauses, and offers the view frustum tests the managers use.
 */
public class ThyngARSurfaceView extends GLSurfaceView {

    public ThyngARSurfaceView(Context context) {
        super(context);
        init();
    }

    public ThyngARSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // This asks to keep the context across pauses so the renderers' textures and buffers stay
        // valid after resume.
        setPreserveEGLContextOnPause(true);
        setEGLContextClientVersion(3);
        // The config has 8-bit RGBA, a 16-bit depth buffer for depth testing, and no stencil.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
    }

    /**
     * Returns the six planes (left, right, bottom, top, near, far) of the view frustum as
     * normalised {a, b, c, d}, with a*x + b*y + c*z + d >= 0 inside.
     */
    public float[][] extractFrustum(float[] projectionMatrix, float[] modelViewMatrix) {
        float[] clip = new float[16];
        Matrix.multiplyMM(clip, 0, projectionMatrix, 0, modelViewMatrix, 0);

        float[][] frustum = new float[6][4];
        // clip is column-major: row r of the matrix is clip[r], clip[4 + r], clip[8 + r], clip[12 + r]
        for (int i = 0; i < 3; i++) {
            for (int sign = 0; sign < 2; sign++) {
                float[] plane = frustum[i * 2 + sign];
                float s = sign == 0 ? 1f : -1f;
                for (int col = 0; col < 4; col++) {
                    plane[col] = clip[col * 4 + 3] + s * clip[col * 4 + i];
                }
                normalizePlane(plane);
            }
        }
        return frustum;
    }

    /**
     * True when the point lies inside all planes of the frustum.
     */
    public boolean pointInViewFrame(float[][] frustum, float x, float y, float z) {
        for (float[] plane : frustum) {
            // A point lying exactly on a plane counts as outside.
            if (plane[0] * x + plane[1] * y + plane[2] * z + plane[3] <= 0) {
                return false;
            }
        }
        return true;
    }

    private static void normalizePlane(float[] plane) {
        float length = (float) Math.sqrt(plane[0] * plane[0] + plane[1] * plane[1] + plane[2] * plane[2]);
        // A zero-length normal is left unscaled rather than divided by zero.
        if (length > 0) {
            for (int i = 0; i < 4; i++) {
                plane[i] /= length;
            }
        }
    }
}
