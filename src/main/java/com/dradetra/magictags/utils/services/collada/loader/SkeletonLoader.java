package com.dradetra.magictags.utils.services.collada.loader;

import com.dradetra.magictags.utils.services.collada.entities.Joint;
import com.dradetra.magictags.utils.services.collada.entities.SkeletonData;
import com.dradetra.magictags.utils.xml.XmlNode;

import java.util.List;

/**
 * Builds the Joint tree of a skeleton from the JOINT &lt;node&gt;s of the visual scene. A joint's
 * index is its position in the skin's joint order (looked up by sid, then id, then name); joints
 * the skin does not name get the slots after those, so every index stays below jointCount.
 */
public class SkeletonLoader extends BaseContentLoader {

    private final List<String> jointOrder;
    private int extraJointCount = 0;

    /**
     * @param parentNode the node the skeleton hangs from
     * @param jointOrder the skin's joint names, or null when no skin is known
     */
    public SkeletonLoader(XmlNode parentNode, List<String> jointOrder) {
        this.jointOrder = jointOrder;
    }

    /**
     * @param jointNode the head JOINT node
     * @return the skeleton, or null when the node is not a joint
     */
    public SkeletonData extractBoneData(XmlNode jointNode) {
        if (jointNode == null || !isJoint(jointNode)) {
            return null;
        }
        // Reset on every extraction, so a second call numbers its unnamed joints from the skin's
        // count again instead of carrying on from the last call.
        extraJointCount = 0;
        Joint headJoint = loadJoint(jointNode);
        // Each unnamed joint took one slot after the skin's joints. For example, a skin naming 3
        // joints plus 2 unnamed ones gives indices 3 and 4 and a count of 5.
        int jointCount = ((jointOrder != null) ? jointOrder.size() : 0) + extraJointCount;
        return new SkeletonData(headJoint, jointCount, jointNode.getAttribute("id"));
    }

    private Joint loadJoint(XmlNode jointNode) {
        String nameId = jointNode.getAttribute("id");
        Joint joint = new Joint(findJointIndex(jointNode), nameId, extractNodeTransformationAsArray(jointNode));
        for (XmlNode childNode : jointNode.getChildren("node")) {
            if (isJoint(childNode)) {
                joint.addChild(loadJoint(childNode));
            }
        }
        return joint;
    }

    private int findJointIndex(XmlNode jointNode) {
        if (jointOrder != null) {
            // The keys are tried in this order and the first one the skin lists wins. A missing
            // attribute is skipped rather than looked up.
            for (String key : new String[]{jointNode.getAttribute("sid"), jointNode.getAttribute("id"), jointNode.getAttribute("name")}) {
                int index = (key != null) ? jointOrder.indexOf(key) : -1;
                if (index >= 0) {
                    return index;
                }
            }
        }
        int baseCount = (jointOrder != null) ? jointOrder.size() : 0;
        // Post-increment: the first unnamed joint gets baseCount, the next baseCount + 1, and so
        // on.
        return baseCount + (extraJointCount++);
    }

    private static boolean isJoint(XmlNode node) {
        return "joint".equalsIgnoreCase(node.getAttribute("type"));
    }
}
