/*
 * Sets up and draws detected AR planes through the parent plane renderer. Both init overloads
 * delegate to createOnGlThread, one with a null texture path, and drawPlanes forwards its
 * arguments unchanged.
 */
package com.dradetra.magictags.surfaces.mesh;

import android.content.Context;

import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.dradetra.magictags.surfaces.render.PlaneRenderer;

import java.io.IOException;
import java.util.Collection;

/**
 * Renderer for detected AR planes, optionally using a custom texture.
 */
public class ThyngARDetectedPlane extends PlaneRenderer {

  /**
   * Same as the two-argument form with a null texture path.
   */
  public void init(Context context) throws IOException {
    super.createOnGlThread(context, null);
  }

  public void init(Context context, String textureFilePath) throws IOException {
    super.createOnGlThread(context, textureFilePath);
  }

  /**
   * Adds no behaviour; all plane drawing happens in the parent renderer.
   */
  @Override
  public void drawPlanes(Collection<Plane> allPlanes, Pose cameraPose, float[] cameraPerspective) {
    super.drawPlanes(allPlanes, cameraPose, cameraPerspective);
  }
}
