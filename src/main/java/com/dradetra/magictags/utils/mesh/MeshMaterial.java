package com.dradetra.magictags.utils.mesh;

/**
 * Material of a mesh.
 */
public class MeshMaterial {
}
