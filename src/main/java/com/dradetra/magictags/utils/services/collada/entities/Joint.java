package com.dradetra.magictags.utils.services.collada.entities;

import android.opengl.Matrix;

import java.util.ArrayList;
import java.util.List;

/**
 * A bone of a skeleton. index is its slot in the shader's jointTransforms array. The local bind
 * transform places it relative to its parent in the bind pose; the animated transform is what the
 * animator writes each frame (current pose times inverse bind), and starts as identity.
 */
public class Joint {
    public final int index;
    public final String nameId;
    public final List<Joint> children = new ArrayList<>();

    /**
     * Held by reference, not copied; the loader writes a folded parent transform into this array
     * in place.
     */
    private final float[] localBindTransform;
    private final float[] inverseBindTransform = new float[16];
    private final float[] animatedTransform = new float[16];

    public Joint(int index, String nameId, float[] localBindTransform) {
        this.index = index;
        this.nameId = nameId;
        this.localBindTransform = localBindTransform;
        Matrix.setIdentityM(inverseBindTransform, 0);
        Matrix.setIdentityM(animatedTransform, 0);
    }

    public void addChild(Joint child) {
        children.add(child);
    }

    public float[] getAnimatedTransform() {
        return animatedTransform;
    }

    public void setAnimationTransform(float[] transform) {
        // Copies 16 floats, so the caller may reuse its array; it must hold at least 16 elements.
        System.arraycopy(transform, 0, animatedTransform, 0, 16);
    }

    public float[] getLocalBindTransform() {
        return localBindTransform;
    }

    public float[] getInverseBindTransform() {
        return inverseBindTransform;
    }

    /**
     * bind = parentBind * localBind; the inverse bind is its inverse. Recurses into the children
     * with this joint's bind transform as their parent's.
     */
    public void calcInverseBindTransform(float[] parentBindTransform) {
        // A fresh array per call, because the children receive it as their parent bind during the
        // recursion.
        float[] bindTransform = new float[16];
        Matrix.multiplyMM(bindTransform, 0, parentBindTransform, 0, localBindTransform, 0);
        // A singular bind transform falls back to an identity inverse, so skinning still gets a
        // usable matrix.
        if (!Matrix.invertM(inverseBindTransform, 0, bindTransform, 0)) {
            Matrix.setIdentityM(inverseBindTransform, 0);
        }
        for (Joint child : children) {
            // The top-level call passes the parent bind for the head joint, e.g. identity for a
            // skeleton at the root.
            child.calcInverseBindTransform(bindTransform);
        }
    }
}
