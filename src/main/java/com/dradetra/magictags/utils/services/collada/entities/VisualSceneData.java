/*
 * Holds a parsed visual scene as a node count plus three maps, and answers lookups against them;
 * each lookup returns null or false when its map is null or empty. Mesh and skeleton lookups are
 * direct keyed gets, while node lookups scan the node map's values by nameId.
 */
package com.dradetra.magictags.utils.services.collada.entities;

import java.util.Map;

public class VisualSceneData {
    public final int nodeCount;
    public Map<String, NodeData> sceneNodes;
    public Map<String, NodeData> sceneMeshes;
    public Map<String, SkeletonData> sceneSkeletons;


    public VisualSceneData(int nodeCount, Map<String, NodeData> sceneNodes, Map<String, NodeData> sceneMeshes, Map<String, SkeletonData> sceneSkeletons) {
        this.nodeCount = nodeCount;
        this.sceneNodes = sceneNodes;
        this.sceneMeshes = sceneMeshes;
        this.sceneSkeletons = sceneSkeletons;
    }

    public SkeletonData getSkeletonDataByGeometryId(String geometryId) {
        return (sceneSkeletons == null || sceneSkeletons.isEmpty()) ?
                null : sceneSkeletons.get(geometryId);
    }

    public NodeData getSceneGeometryByMeshId(String geometryId) {
        return (sceneMeshes == null || sceneMeshes.isEmpty()) ?
                null : sceneMeshes.get(geometryId);
    }

    /**
     * Checks top-level nodes only, so an id that exists only as a child returns false here but is
     * found by findSceneNode.
     */
    public boolean containsSceneNode(String nodeId) {
        if (sceneNodes == null || sceneNodes.isEmpty())
            return false;

        for (NodeData sceneNode : sceneNodes.values()) {
            // Nodes with a null nameId are skipped; a null nodeId never matches.
            if (sceneNode.nameId != null &&
                    sceneNode.nameId.equals(nodeId)) {
                return true;
            }
        }

        return false;
    }

    public NodeData findSceneNode(String nodeId) {
        if (sceneNodes == null || sceneNodes.isEmpty())
            return null;

        // Each top-level node is tested before its children are searched, and the first hit in map
        // iteration order wins.
        for (NodeData sceneNode : sceneNodes.values()) {
            if (sceneNode.nameId != null &&
                    sceneNode.nameId.equals(nodeId)) {
                return sceneNode;
            }

            NodeData nodeFound = sceneNode.findChildByName(nodeId);
            if (nodeFound != null) {
                return nodeFound;
            }
        }

        return null;
    }
}
