package com.dradetra.magictags.utils.mesh.helper;

import android.opengl.Matrix;

import com.dradetra.magictags.surfaces.mesh.ThyngARObject;
import com.dradetra.magictags.surfaces.render.ThyngARSurfaceRenderer;
import com.dradetra.magictags.utils.BoundingBox;

import java.util.List;

/**
 * Touch hit test: casts a ray from a screen point through the scene and finds the object whose
 * world-space bounding box it meets first.
 */
public class MeshCollisionHelper {

    /**
     * @param objects  objects on screen, each with a world-space bounding box
     * @param renderer gives the camera view and projection matrices and the surface size
     * @param screenX  touch x in pixels
     * @param screenY  touch y in pixels
     * @return the object hit nearest to the camera, or null when the ray meets none
     */
    public static ThyngARObject getBoxIntersection(List<ThyngARObject> objects, ThyngARSurfaceRenderer renderer,
                                                   float screenX, float screenY) {
        float[] origin = new float[3];
        float[] direction = new float[3];
        if (!screenPointToRay(renderer, screenX, screenY, origin, direction)) {
            return null;
        }

        ThyngARObject nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        for (ThyngARObject object : objects) {
            // Null objects and objects without a bounding box are skipped, never hit.
            if (object == null) {
                continue;
            }
            BoundingBox box = object.getBoundingBox();
            if (box == null) {
                continue;
            }
            float distance = box.intersectRay(origin, direction);
            // Only non-negative distances count as hits. With the strict less-than, an equally
            // near later object never replaces an earlier one.
            if (distance >= 0f && distance < nearestDistance) {
                nearestDistance = distance;
                nearest = object;
            }
        }
        return nearest;
    }

    /**
     * Unprojects the screen point at the near (NDC z = -1) and far (z = 1) planes through the
     * inverse of projection * view, giving a world-space ray with a unit direction.
     *
     * @return false when the view-projection matrix cannot be inverted
     */
    static boolean screenPointToRay(ThyngARSurfaceRenderer renderer, float screenX, float screenY,
                                    float[] origin, float[] direction) {
        // Maps pixels to normalised device coordinates from -1 to 1, e.g. x 540 on a 1080 wide
        // surface gives 0.
        float ndcX = 2f * screenX / renderer.getWidth() - 1f;
        // Flipped because screen y grows downward while NDC y grows upward, e.g. y 0 gives 1.
        float ndcY = 1f - 2f * screenY / renderer.getHeight();

        float[] viewProjection = new float[16];
        float[] inverse = new float[16];
        // Order matters: projection * view, so the inverse takes clip space back to world space.
        Matrix.multiplyMM(viewProjection, 0, renderer.getModelProjectionMatrix(), 0, renderer.getModelViewMatrix(), 0);
        if (!Matrix.invertM(inverse, 0, viewProjection, 0)) {
            return false;
        }

        float[] near = new float[4];
        float[] far = new float[4];
        Matrix.multiplyMV(near, 0, inverse, 0, new float[]{ndcX, ndcY, -1f, 1f}, 0);
        Matrix.multiplyMV(far, 0, inverse, 0, new float[]{ndcX, ndcY, 1f, 1f}, 0);

        float length = 0f;
        for (int i = 0; i < 3; i++) {
            // Perspective divide by w turns the homogeneous unprojected points into world
            // positions.
            origin[i] = near[i] / near[3];
            direction[i] = far[i] / far[3] - origin[i];
            length += direction[i] * direction[i];
        }
        length = (float) Math.sqrt(length);
        // Near and far coinciding leave no direction to normalise, so no ray is reported.
        if (length == 0f) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            direction[i] /= length;
        }
        return true;
    }
}
