package com.dradetra.magictags.utils.services.collada.entities;

import java.util.List;

/**
 * One &lt;controller&gt;&lt;skin&gt;: the skinned geometry, the joint names in the order the
 * weights refer to them, the bind shape matrix and, per position of the geometry, the three
 * strongest joints with their weights (normalised to sum 1).
 */
public class SkinningData {
    public final String skinControllerId;
    public final String meshId;
    /**
     * Joint ids in jointIds index this list.
     */
    public final List<String> jointOrder;
    /** column-major */
    public final float[] bindShapeMatrix;
    /** 3 joint indices (into jointOrder) per position */
    public final float[] jointIds;
    /** 3 weights per position */
    public final float[] weights;
    /**
     * Both set after construction and null until then.
     */
    public String skeletonId;
    public float[] localTransform;

    public SkinningData(String skinControllerId, String meshId, List<String> jointOrder,
                        float[] bindShapeMatrix, float[] jointIds, float[] weights) {
        this.skinControllerId = skinControllerId;
        this.meshId = meshId;
        this.jointOrder = jointOrder;
        this.bindShapeMatrix = bindShapeMatrix;
        this.jointIds = jointIds;
        this.weights = weights;
    }

    public void setSkeletonId(String skeletonId) {
        this.skeletonId = skeletonId;
    }

    public void setLocalTransform(float[] localTransform) {
        this.localTransform = localTransform;
    }
}
