package com.dradetra.magictags.utils.services.collada.entities;

/**
 * A skeleton from the visual scene: its head joint (with the joint tree below it), the number of
 * joint slots, the head joint's node id and the scene node the skeleton hangs from.
 */
public class SkeletonData {
    public final Joint headJoint;
    public final int jointCount;
    public final String jointId;
    /**
     * Set after construction; null means no parent node transform is folded into the head joint.
     */
    public NodeData headJointParent;

    public SkeletonData(Joint headJoint, int jointCount, String jointId) {
        this.headJoint = headJoint;
        this.jointCount = jointCount;
        this.jointId = jointId;
    }

    public void setHeadJointParent(NodeData headJointParent) {
        this.headJointParent = headJointParent;
    }
}
