/*
 * Wraps the point cloud renderer, passing setup, point cloud updates and drawing straight to the
 * parent's createOnGlThread, update and draw methods without changing any argument.
 */
package com.dradetra.magictags.surfaces.mesh;

import android.content.Context;

import com.google.ar.core.PointCloud;
import com.dradetra.magictags.surfaces.render.PointCloudRenderer;

/**
 * Renders a point cloud.
 */
public class ThyngARPointCloud extends PointCloudRenderer {

    public void init(Context context) {
        super.createOnGlThread(context);
    }

    public void updatePointCloud(PointCloud pointCloud) {
        super.update(pointCloud);
    }

    /**
     * Camera view and perspective matrices go to the parent draw as given.
     */
    public void drawFrame(float[] cameraView, float[] cameraPerspective) {
        super.draw(cameraView, cameraPerspective);
    }

}
