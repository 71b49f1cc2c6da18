/*
 * Robolectric tests of the AR mesh geometry. They load the asset square, place it on a hand-built
 * anchor matrix and draw it once with identity view and projection, then check the world-space
 * bounding box this produces. The tap test projects chosen world points through a fixed test
 * camera into pixel taps. It checks that `getARObjectTouched` picks the nearer box on the ray,
 * whatever the order of the list, and returns null on empty space. Two further tests check that a
 * small mesh clones as a one-part group and that the box outline has twelve distinct axis-aligned
 * edges.
 */
package com.dradetra.magictags.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dradetra.magictags.AppHost;
import com.dradetra.magictags.application.data.BaseARObjectManager;
import com.dradetra.magictags.surfaces.mesh.ThyngARGroupedObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARObject;
import com.dradetra.magictags.surfaces.mesh.ThyngMeshObject;
import com.dradetra.magictags.surfaces.mesh.ThyngObjectType;
import com.dradetra.magictags.surfaces.render.ThyngARSurfaceRenderer;
import com.dradetra.magictags.surfaces.utils.ThyngSurfaceTouchController;
import com.dradetra.magictags.utils.BoundingBox;
import com.dradetra.magictags.utils.BoundingBoxRenderer;
import com.dradetra.magictags.utils.FileHelper;
import com.dradetra.magictags.utils.mesh.Vector3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Mesh math as the AR objects use it: world-space bounding boxes of placed objects and the tap
 * hit test.
 */
@RunWith(RobolectricTestRunner.class)
public class MeshGeometryTest {

    @Test
    public void placedImageHasAWorldSpaceBoundingBoxAndLabelHeight() throws Exception {
        // a device image on the asset square: 2:1 picture, so twice as wide as high
        ThyngMeshObject square = FileHelper.fetchOBJFileFromAssets(AppHost.app(), BaseARObjectManager.OBJ_FILE_FOR_LOCAL_IMPORTS);
        // The object type is set before `prepareMesh`, which also receives the texture file path.
        square.setObjectType(ThyngObjectType.LOCAL_IMAGE);
        ThyngARObject image = new ThyngARObject();
        // The texture is read from the test resources by file path.
        image.prepareMesh(square, new File(getClass().getResource("/mesh/texture_2x1.png").toURI()).getPath());
        image.setMeshScale(BaseARObjectManager.DEFAULT_OBJECT_SCALE_FACTOR);
        image.setMeshRotation(BaseARObjectManager.DEFAULT_LOCAL_IMAGE_ROTATION);
        image.setMeshPosition(new Vector3(0f, 0f, 0f));

        // anchored 1 m right, on the floor 2 m ahead, turned 90 degrees about the vertical
        float[] anchor = new float[16];
        // `translateM` then `rotateM` each post-multiply, so points are first turned 90 degrees
        // about Y and then moved by (1, -1.5, -2).
        Matrix.setIdentityM(anchor, 0);
        Matrix.translateM(anchor, 0, 1f, -1.5f, -2f);
        Matrix.rotateM(anchor, 0, 90f, 0f, 1f, 0f);
        image.setMeshParentMatrix(anchor);
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        // The bounding box and label offset are read after this draw, which combines the parent
        // matrix with the mesh's scale, rotation and position.
        image.draw(identity, identity, 1f);

        BoundingBox box = image.getBoundingBox();
        // Worked numbers: the turn lays the image's width along z. So x stays at 1, z spans -2.4
        // to -1.6 (0.8 wide, centred on -2), and y rises 0.4 from the floor at -1.5. That gives
        // the 2:1 ratio, and the label offset equals the 0.4 height.
        assertEquals(1f, box.getxMin(), 1e-4f);
        assertEquals(1f, box.getxMax(), 1e-4f);
        assertEquals(-1.5f, box.getyMin(), 1e-4f);
        assertEquals(-1.1f, box.getyMax(), 1e-4f);
        assertEquals(-2.4f, box.getzMin(), 1e-4f);
        assertEquals(-1.6f, box.getzMax(), 1e-4f);
        assertEquals(0.4f, image.getMeshLabelOffset(), 1e-4f);
    }

    @Test
    public void groupOfPlainMeshDataClonesAsOneGroup() throws Exception {
        ThyngMeshObject square = FileHelper.fetchOBJFileFromAssets(AppHost.app(), BaseARObjectManager.OBJ_FILE_FOR_LOCAL_IMPORTS);
        square.setObjectType(ThyngObjectType.MESH);
        ThyngARGroupedObject group = new ThyngARGroupedObject();
        group.prepareMesh(square, null);
        // A group built from a mesh small enough for one part must clone into a group with the
        // same single part and face count.
        ThyngARGroupedObject clone = group.cloneInstance();
        assertNotNull(clone);
        assertEquals(1, clone.getArObjectGroups().size());
        assertEquals(group.getNumFaces(), clone.getNumFaces());
    }

    @Test
    public void tapSelectsTheNearerObjectUnderTheFingerAndNoneOnEmptySpace() throws Exception {
        TestCamera camera = new TestCamera();
        ThyngARObject near = placedSquare(0f, -2f);
        ThyngARObject far = placedSquare(0.25f, -4f);
        // The far object comes first so a correct answer cannot come from list order. The near box
        // spans x -0.2 to 0.2 and the far one 0.05 to 0.45, both 0.4 high. The ray through (0.1,
        // 0.1, -2) reaches z = -4 at (0.2, 0.2), inside both. The ray through (0.44, 0.2, -4)
        // crosses z = -2 at x 0.22, outside the near box. The point (0, 1, -3) is above both.
        java.util.List<ThyngARObject> scene = Arrays.asList(far, near);

        // both boxes lie on this ray; the nearer one is chosen whatever the list order
        assertSame(near, ThyngSurfaceTouchController.getARObjectTouched(camera, scene, camera.tapOn(0.1f, 0.1f, -2f)));
        // only the far one lies on this one
        assertSame(far, ThyngSurfaceTouchController.getARObjectTouched(camera, scene, camera.tapOn(0.44f, 0.2f, -4f)));
        // empty space above them
        assertNull(ThyngSurfaceTouchController.getARObjectTouched(camera, scene, camera.tapOn(0f, 1f, -3f)));
    }

    @Test
    public void boundingBoxOutlineDrawsEachOfTheTwelveEdgesOnce() {
        // A box with corners at the origin and at (1, 2, 3), so each edge has a distinct length
        // along its axis.
        BoundingBoxRenderer outline = new BoundingBoxRenderer(AppHost.app(), new BoundingBox("box", 0f, 0f, 0f, 1f, 2f, 3f));
        FloatBuffer ends = outline.getVertexArray();
        // Rewinds so the reads start at the first vertex, whatever the renderer left as the
        // position.
        ends.rewind();
        Set<String> edges = new HashSet<>();
        for (int line = 0; line < 12; line++) {
            float[] a = new float[3], b = new float[3];
            // Each line is two consecutive xyz points.
            ends.get(a).get(b);
            // An edge changes exactly one coordinate; a diagonal would change two or three.
            int axes = (a[0] != b[0] ? 1 : 0) + (a[1] != b[1] ? 1 : 0) + (a[2] != b[2] ? 1 : 0);
            assertEquals("line " + line + " runs along one side", 1, axes);
            String from = Arrays.toString(a), to = Arrays.toString(b);
            // The pair is put in sorted order so an edge drawn in either direction gives the same
            // key; twelve distinct keys over twelve lines means none is repeated.
            edges.add(from.compareTo(to) < 0 ? from + to : to + from);
        }
        assertEquals(12, edges.size());
    }

    /** The asset square (0.4 m wide, 0.4 m high, facing the camera) drawn on an anchor at (x, 0, z). */
    private static ThyngARObject placedSquare(float x, float z) throws Exception {
        ThyngMeshObject square = FileHelper.fetchOBJFileFromAssets(AppHost.app(), BaseARObjectManager.OBJ_FILE_FOR_LOCAL_IMPORTS);
        square.setObjectType(ThyngObjectType.MESH);
        ThyngARObject object = new ThyngARObject();
        object.prepareMesh(square, null);
        object.setMeshScale(BaseARObjectManager.DEFAULT_OBJECT_SCALE_FACTOR);
        object.setMeshRotation(BaseARObjectManager.DEFAULT_OBJECT_ROTATION);
        object.setMeshPosition(new Vector3(0f, 0f, 0f));
        float[] anchor = new float[16];
        Matrix.setIdentityM(anchor, 0);
        Matrix.translateM(anchor, 0, x, 0f, z);
        object.setMeshParentMatrix(anchor);
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        object.draw(identity, identity, 1f);
        return object;
    }

    /** A 1000 x 1000 pixel view from the origin along -Z with a 60 degree field of view. */
    private static class TestCamera implements ThyngARSurfaceRenderer {
        final float[] view = new float[16];
        final float[] projection = new float[16];

        TestCamera() {
            // Eye at the origin looking at (0, 0, -1) with +Y up.
            Matrix.setLookAtM(view, 0, 0f, 0f, 0f, 0f, 0f, -1f, 0f, 1f, 0f);
            // A 60 degree vertical field of view, aspect 1 to match the 1000 x 1000 size, with
            // near and far planes at 0.1 and 100.
            Matrix.perspectiveM(projection, 0, 60f, 1f, 0.1f, 100f);
        }

        /** A tap on the pixel showing the world point. */
        MotionEvent tapOn(float x, float y, float z) {
            float[] viewProjection = new float[16];
            Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0);
            float[] clip = new float[4];
            // World point to clip space; dividing x and y by w below gives normalised coordinates
            // from -1 to 1.
            Matrix.multiplyMV(clip, 0, viewProjection, 0, new float[]{x, y, z, 1f}, 0);
            long now = SystemClock.uptimeMillis();
            // Normalised coordinates map to pixels, with y flipped because screen y grows
            // downward; for example (0, 0, -3) lands on pixel (500, 500).
            return MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                    (clip[0] / clip[3] + 1f) / 2f * getWidth(), (1f - clip[1] / clip[3]) / 2f * getHeight(), 0);
        }

        @Override public float[] getModelViewMatrix() { return view; }
        @Override public float[] getModelProjectionMatrix() { return projection; }
        /**
         * The size used by `tapOn` and reported to the touch controller must agree.
         */
        @Override public int getWidth() { return 1000; }
        @Override public int getHeight() { return 1000; }
        /**
         * The GL callbacks do nothing; the hit test reads only the matrices and the size.
         */
        @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) { }
        @Override public void onSurfaceChanged(GL10 gl, int width, int height) { }
        @Override public void onDrawFrame(GL10 gl) { }
    }
}
