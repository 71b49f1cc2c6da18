/*
 * Builds a composite mesh from a javagl Obj, another composite or an animated mesh, keeping the
 * pieces in meshObjectGroups. An Obj with more than 65,000 vertices is split with ObjSplitting
 * into parts of at most that size, and each part becomes its own ThyngMeshObject. Every
 * addMeshObjectToGroup call adds its member's vertex and face counts to this object's running
 * totals. Copying another composite duplicates each member and keeps animated members animated.
 */
package com.dradetra.magictags.surfaces.mesh;

import android.content.Context;

import de.javagl.obj.Obj;
import de.javagl.obj.ObjData;
import de.javagl.obj.ObjSplitting;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A mesh made of several sub-meshes. Objects with more than 65,000 vertices are split into
 * smaller meshes that together form the whole object and are passed to the GPU one by one.
 */
public class ThyngComplexMeshObject extends ThyngMeshObject {
    public static final String TAG = ThyngComplexMeshObject.class.getSimpleName();

    /**
     * The vertex and face totals match this list only when members are added through
     * addMeshObjectToGroup, since each of those also raises the counters.
     */
    protected final List<ThyngMeshObject> meshObjectGroups = new ArrayList<>();

    public ThyngComplexMeshObject() {
        // NOOP
    }

    public ThyngComplexMeshObject(Context context, Obj renderableObj) throws IOException {
        createMeshGroups(context, renderableObj);
    }

    public ThyngComplexMeshObject(Context context, ThyngMeshAnimatedObject animatedObject) throws IOException {
        createMeshGroups(animatedObject);
    }

    /**
     * Copies the single mesh through the parent constructor and starts with an empty group list.
     */
    public ThyngComplexMeshObject(ThyngMeshObject meshObject) {
        super(meshObject);
    }

    public ThyngComplexMeshObject(ThyngComplexMeshObject complexMeshObject) throws IOException {
        createMeshGroups(complexMeshObject);
    }

    public ThyngComplexMeshObject(FloatBuffer vertices, FloatBuffer vertexNormals, FloatBuffer texCoords) {
        super(vertices, vertexNormals, texCoords);
    }

    public ThyngComplexMeshObject(FloatBuffer vertices, FloatBuffer vertexNormals, FloatBuffer texCoords, IntBuffer drawOrder) {
        super(vertices, vertexNormals, texCoords, drawOrder);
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

    protected void createMeshGroups(Context context, Obj obj) throws IOException {
        List<Obj> objParts;

        // Parts of at most 65,000 vertices keep each index within the 16-bit range used when
        // drawing; for example, 150,000 vertices give at least three parts.
        if (obj.getNumVertices() <= 65000) {
            addMeshObjectToGroup(context, obj);
        } else {
            objParts = ObjSplitting.splitByMaxNumVertices(obj, 65000);

            // treat as a collection of sub-objects
            for (int j = 0; j < objParts.size(); j++) {
                Obj objPart = objParts.get(j);
                addMeshObjectToGroup(context, objPart);
            }
        }
    }

    protected void createMeshGroups(ThyngComplexMeshObject complexMeshObject) throws IOException {
        if (complexMeshObject != null && complexMeshObject.getMeshObjectGroups() != null) {
            for (ThyngMeshObject meshObject : complexMeshObject.getMeshObjectGroups()) {
                addMeshObjectToGroup(meshObject);
            }
        }
    }

    protected void createMeshGroups(ThyngMeshAnimatedObject animatedMeshObject) throws IOException {
        addMeshObjectToGroup(animatedMeshObject);
    }

    public void addMeshObjectToGroup(Context context, Obj obj) {
        // Texture coordinates are read as 2 values per vertex and faces as triangles of 3 indices.
        // Unlike the other add methods, this one does not change the object type.
        ThyngMeshObject thyngMeshObject = new ThyngMeshObject(ObjData.getVertices(obj), ObjData.getNormals(obj), ObjData.getTexCoords(obj, 2), ObjData.getFaceVertexIndices(obj, 3));
        thyngMeshObject.setNumVertex(obj.getNumVertices());
        thyngMeshObject.setNumFaces(obj.getNumFaces());

        meshObjectGroups.add(thyngMeshObject);
        addNumVertex(obj.getNumVertices());
        addNumFaces(obj.getNumFaces());
    }

    /**
     * Copies the source before adding it, keeping an animated source animated; the composite takes
     * the object type of the last member added.
     */
    public void addMeshObjectToGroup(ThyngMeshObject source) {
        ThyngMeshObject thyngMeshObject;

        if (source instanceof ThyngMeshAnimatedObject) {
            thyngMeshObject = new ThyngMeshAnimatedObject(source);
        } else { // default to ThyngMeshObject
            thyngMeshObject = new ThyngMeshObject(source);
        }

        meshObjectGroups.add(thyngMeshObject);
        addNumVertex(thyngMeshObject.getNumVertex());
        addNumFaces(thyngMeshObject.getNumFaces());
        setObjectType(thyngMeshObject.getObjectType());
    }

    /**
     * Adds the animated mesh itself without copying, so later changes to the source also show in
     * this group.
     */
    public void addMeshObjectToGroup(ThyngMeshAnimatedObject source) {
        meshObjectGroups.add(source);
        addNumVertex(source.getNumVertex());
        addNumFaces(source.getNumFaces());
        setObjectType(source.getObjectType());
    }

    public boolean hasMeshObjectGroups() {
        return this.meshObjectGroups != null && !this.meshObjectGroups.isEmpty();
    }

    public List<ThyngMeshObject> getMeshObjectGroups() {
        return meshObjectGroups;
    }

    /**
     * The counts only grow; nothing in this class subtracts from them.
     */
    public void addNumVertex(int numVertex) {
        numVertices += numVertex;
    }

    public void addNumFaces(int numFaces) {
        this.numFaces += numFaces;
    }
}
