package com.dradetra.magictags.utils.services.collada.entities;

import android.opengl.Matrix;

/**
 * Runtime node of the Collada scene graph: its local transform and the animated transform the
 * animator writes each frame (initially a copy of the local one).
 */
public class SceneNode {
    public final String nameId;
    private final float[] localTransform;
    private final float[] animatedTransform = new float[16];

    public SceneNode(String nameId, float[] localTransform) {
        this.nameId = nameId;
        this.localTransform = localTransform;
        // Without a local transform the animated one starts as identity, while getLocalTransform
        // still returns null.
        if (localTransform != null) {
            System.arraycopy(localTransform, 0, animatedTransform, 0, 16);
        } else {
            Matrix.setIdentityM(animatedTransform, 0);
        }
    }

    public float[] getLocalTransform() {
        return localTransform;
    }

    public float[] getAnimatedTransform() {
        return animatedTransform;
    }

    public void setAnimatedTransform(float[] transform) {
        // Copies 16 floats, so the caller may reuse its array.
        System.arraycopy(transform, 0, animatedTransform, 0, 16);
    }
}
