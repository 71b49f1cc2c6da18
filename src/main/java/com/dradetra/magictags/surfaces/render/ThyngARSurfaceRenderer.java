/*
 * Extends the GLSurfaceView renderer callbacks with getters for the model-view matrix, the
 * projection matrix and the surface size.
 */
package com.dradetra.magictags.surfaces.render;

import android.opengl.GLSurfaceView;

public interface ThyngARSurfaceRenderer extends GLSurfaceView.Renderer {
    float[] getModelViewMatrix();

    float[] getModelProjectionMatrix();

    int getWidth();

    int getHeight();
}
