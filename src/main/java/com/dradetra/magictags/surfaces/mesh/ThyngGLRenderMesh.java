/*
 * Declares the GL steps a mesh renderer implements: loading a mesh and texture through
 * prepareMeshAssets, creating a shader program and returning its handle from createProgramShader,
 * linking attributes, materials and lighting to that program handle, applying transformations and
 * attributes, and releasing resources in glCleanUp.
 */
package com.dradetra.magictags.surfaces.mesh;

public interface ThyngGLRenderMesh {

    void applyTextureConfiguration();
    void applyMeshTransformations();
    void applyVertexAttributes();
    void applyTextureCoordAttributes();
    void applyVertexNormalAttributes();
    void applyDrawOrderAttributes();

    void prepareMeshAssets(ThyngMeshObject thyngMesh, String textureFilePath);
    void setTextureConfiguration();
    void linkVertexAttributes(final int programHandle);
    void linkVertexNormalAttributes(final int programHandle);
    void linkTextureCoordAttributes(final int programHandle);
    void linkDrawOrderAttributes(final int programHandle);

    void setMaterialAttributes(final int programHandle);
    void setLightingAttributes(final int programHandle);
    int createProgramShader();
    void glCleanUp();
}
