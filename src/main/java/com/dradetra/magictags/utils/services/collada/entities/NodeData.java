package com.dradetra.magictags.utils.services.collada.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A &lt;node&gt; of the Collada visual scene as parsed: its id, the mesh it places (if any), its
 * local transform (column-major) and its child nodes.
 */
public class NodeData {

    public enum Type {
        NODE, JOINT
    }

    public final int index;
    public final String nameId;
    public final String meshId;
    public final float[] localTransform;
    public final Type type;
    public final List<NodeData> children = new ArrayList<>();
    public NodeData parent;

    public NodeData(int index, String nameId, String meshId, float[] localTransform, Type type) {
        this.index = index;
        this.nameId = nameId;
        this.meshId = meshId;
        this.localTransform = localTransform;
        this.type = type;
    }

    public void addChild(NodeData child) {
        // Sets the back-link as well, so the parent chain stays consistent with children; the
        // loader walks it to build world transforms.
        child.parent = this;
        children.add(child);
    }

    /**
     * Depth-first search of the descendants (not this node) by nameId.
     */
    public NodeData findChildByName(String name) {
        // A null name finds nothing, even where a node's nameId is null.
        if (name == null) {
            return null;
        }
        for (NodeData child : children) {
            // The first match in depth-first order wins, so with duplicate names the earlier
            // subtree's node is returned.
            if (name.equals(child.nameId)) {
                return child;
            }
            NodeData found = child.findChildByName(name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
