package com.dradetra.magictags.utils.mesh;

/**
 * Material of a mesh: a name plus its ambient, diffuse and specular terms.
 */
public class MeshMaterial {
    private String name;
    private float ambient;
    private float diffuse;
    private float specular;
    private float specularPower;

    public MeshMaterial() {
    }

    public MeshMaterial(String name, float ambient, float diffuse, float specular, float specularPower) {
        this.name = name;
        this.ambient = ambient;
        this.diffuse = diffuse;
        this.specular = specular;
        this.specularPower = specularPower;
    }

    public String getName() {
        return name;
    }

    public float getAmbient() {
        return ambient;
    }

    public float getDiffuse() {
        return diffuse;
    }

    public float getSpecular() {
        return specular;
    }

    public float getSpecularPower() {
        return specularPower;
    }
}
