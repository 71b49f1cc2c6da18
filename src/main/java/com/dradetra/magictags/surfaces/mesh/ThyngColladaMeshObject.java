/*
 * Groups already-built animated meshes into one object whose vertex and face totals are the sums
 * of its members. Copying reuses the parent's group-copy path, and reset resets each member before
 * running the inherited reset.
 */
package com.dradetra.magictags.surfaces.mesh;

import java.io.IOException;
import java.util.List;

/**
 * Similar to ThyngComplexMeshObject but meant for Collada (dae) files, whose mesh groups are
 * animated meshes that are added without splitting.
 */
public class ThyngColladaMeshObject extends ThyngComplexMeshObject {
    private static final String TAG =  ThyngColladaMeshObject.class.getSimpleName();

    public ThyngColladaMeshObject() throws IOException {
        // NOOP
    }

    /**
     * Runs ThyngComplexMeshObject's copy constructor, which wraps each animated member in a new
     * ThyngMeshAnimatedObject rather than sharing it.
     */
    public ThyngColladaMeshObject(ThyngColladaMeshObject complexMeshObject) throws IOException {
        super(complexMeshObject);
    }

    @Override
    public void reset() {
        if (meshObjectGroups != null && !meshObjectGroups.isEmpty()) {
            for (ThyngMeshObject meshObject : meshObjectGroups) {
                meshObject.reset();
            }
        }

        super.reset();
    }

    private void createMeshGroups(ThyngColladaMeshObject meshObjects) throws IOException {
        if (meshObjects != null && meshObjects.getMeshObjectGroups() != null) {
            for (ThyngMeshObject meshObject : meshObjects.getMeshObjectGroups()) {
                addMeshObjectToGroup((ThyngMeshAnimatedObject) meshObject);
            }
        }
    }

    @Override
    public List<ThyngMeshObject> getMeshObjectGroups() {
        return this.meshObjectGroups;
    }

    @Override
    public void addNumVertex(int numVertex) {
        numVertices += numVertex;
    }

    @Override
    public void addNumFaces(int numFaces) {
        this.numFaces += numFaces;
    }

}
