/*
 * Holds GLSL ES source strings for drawing a textured mesh: the vertex shader moves each vertex by
 * one combined model-view-projection matrix and passes the normal and texture coordinate on, and
 * the fragment shader colours each pixel from the bound texture alone.
 */
package com.dradetra.magictags.targets.render;

public class Shaders {

    /**
     * Each fragment ends in a space so the concatenated source keeps its tokens apart; the normal
     * is passed through even though the fragment shader never reads it.
     */
    public static final String cubeMeshVertexShader =
            "attribute vec4 vertexPosition; " +
                    "attribute vec4 vertexNormal; " +
                    "attribute vec2 vertexTexCoord; " +
                    " " +
                    "varying vec2 texCoord; " +
                    "varying vec4 normal; " +
                    " " +
                    "uniform mat4 modelViewProjectionMatrix; " +
                    " " +
                    "void main() " +
                    "{ " +
                    "   gl_Position = modelViewProjectionMatrix * vertexPosition; " +
                    "   normal = vertexNormal; " +
                    "   texCoord = vertexTexCoord; " +
                    "} ";

    /**
     * The result depends only on texSampler2D at the interpolated texCoord, so there is no
     * lighting.
     */
    public static final String cubeFragmentShader =
            "precision mediump float; " +
                    " " +
                    "varying vec2 texCoord; " +
                    "varying vec4 normal; " +
                    " " +
                    "uniform sampler2D texSampler2D; " +
                    " " +
                    "void main() " +
                    "{ " +
                    "   gl_FragColor = texture2D(texSampler2D, texCoord); " +
                    "} ";
}
