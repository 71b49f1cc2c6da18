/*
 * Renders each tracked plane as a translucent, textured triangle fan. createOnGlThread must run
 * first on the GL thread: it links the shader, uploads the grid texture and looks up the attribute
 * and uniform locations that drawPlanes later reads. drawPlanes derives the view matrix from the
 * camera pose once per call and sets the texture, grid scale and colour once. Then, for each
 * plane, it rebuilds the shared vertex buffer from the plane's polygon and sets only the model and
 * model-view-projection matrices before drawing. Blending and depth writes are changed for the
 * call and reset afterwards.
 */
package com.dradetra.magictags.surfaces.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.dradetra.magictags.R;
import com.dradetra.magictags.utils.ShaderUtils;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collection;

/**
 * Draws the planes ARCore has detected as a translucent grid over their polygons.
 */
public class PlaneRenderer {
    private static final String TAG = PlaneRenderer.class.getSimpleName();

    /**
     * Four bytes, since Float.SIZE is 32 bits.
     */
    private static final int BYTES_PER_FLOAT = Float.SIZE / 8;
    /**
     * Plane polygons come as two floats per vertex, x and z in the plane's local frame, which is
     * the layout a_XZPosition reads.
     */
    private static final int COORDS_PER_VERTEX = 2; // x, z
    private static final int DEFAULT_GRID_SIZE = 64;
    // metres covered by one repeat of the grid texture
    private static final float GRID_SCALE = 0.2f;
    /**
     * RGBA with alpha 0.8, sent as u_Color for every plane.
     */
    private static final float[] GRID_COLOR = new float[]{1.0f, 1.0f, 1.0f, 0.8f};

    private int planeProgram;
    /**
     * Holds the single grid texture name, filled by glGenTextures in createOnGlThread and bound
     * again by each drawPlanes call.
     */
    private final int[] textures = new int[1];

    private int planeXZPositionAttribute;
    private int planeModelUniform;
    private int planeModelViewProjectionUniform;
    private int textureUniform;
    private int gridScaleUniform;
    private int colorUniform;

    /**
     * Scratch buffer reused for the fan vertices of every plane; 64 floats hold 32 vertices, and a
     * larger buffer replaces it when a polygon does not fit.
     */
    private FloatBuffer vertexBuffer = allocate(64);

    private final float[] modelMatrix = new float[16];
    /**
     * Computed once per drawPlanes call and reused for every plane.
     */
    private final float[] viewMatrix = new float[16];
    private final float[] modelViewMatrix = new float[16];
    private final float[] modelViewProjectionMatrix = new float[16];

    /**
     * Builds the shader program and loads the grid texture from the given file, or draws a plain
     * grid when the path is null. Must run on the GL thread.
     */
    public void createOnGlThread(Context context, String textureFilePath) throws IOException {
        int vertexShader = ShaderUtils.loadGLShader(TAG, context, GLES20.GL_VERTEX_SHADER, R.raw.plane_vertex);
        int fragmentShader = ShaderUtils.loadGLShader(TAG, context, GLES20.GL_FRAGMENT_SHADER, R.raw.plane_fragment);

        planeProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(planeProgram, vertexShader);
        GLES20.glAttachShader(planeProgram, fragmentShader);
        GLES20.glLinkProgram(planeProgram);
        GLES20.glUseProgram(planeProgram);

        ShaderUtils.checkGLError(TAG, "Program creation");

        Bitmap textureBitmap;
        if (textureFilePath != null) {
            // decodeFile returns null when the file is missing or not a decodable image; that
            // becomes an IOException here, before any texture is created.
            textureBitmap = BitmapFactory.decodeFile(textureFilePath);
            if (textureBitmap == null) {
                throw new IOException("Cannot read plane texture " + textureFilePath);
            }
        } else {
            textureBitmap = createDefaultGrid();
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glGenTextures(textures.length, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // The trilinear minifying filter needs mipmap levels, which glGenerateMipmap builds right
        // after the upload; without them the texture would be incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textureBitmap, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        // Unbinds so later texture calls elsewhere cannot change this texture; GL keeps its own
        // copy of the pixels, so the bitmap can be recycled.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        textureBitmap.recycle();

        ShaderUtils.checkGLError(TAG, "Texture loading");

        planeXZPositionAttribute = GLES20.glGetAttribLocation(planeProgram, "a_XZPosition");
        planeModelUniform = GLES20.glGetUniformLocation(planeProgram, "u_Model");
        planeModelViewProjectionUniform = GLES20.glGetUniformLocation(planeProgram, "u_ModelViewProjection");
        textureUniform = GLES20.glGetUniformLocation(planeProgram, "u_Texture");
        gridScaleUniform = GLES20.glGetUniformLocation(planeProgram, "u_GridScale");
        colorUniform = GLES20.glGetUniformLocation(planeProgram, "u_Color");

        ShaderUtils.checkGLError(TAG, "Program parameters");
    }

    /**
     * Draws every tracked plane that has not been merged into another one.
     *
     * @param allPlanes         the planes of the session
     * @param cameraPose        pose of the camera, whose inverse is the view matrix
     * @param cameraPerspective projection matrix of the camera
     */
    public void drawPlanes(Collection<Plane> allPlanes, Pose cameraPose, float[] cameraPerspective) {
        float[] cameraMatrix = new float[16];
        cameraPose.toMatrix(cameraMatrix, 0);
        Matrix.invertM(viewMatrix, 0, cameraMatrix, 0);

        // Depth writes are off while the translucent planes draw, so they do not hide content
        // drawn after them; both this and blending are reset after the loop.
        GLES20.glDepthMask(false);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Texture, grid scale and colour are the same for all planes, so they are set once here
        // rather than per plane.
        GLES20.glUseProgram(planeProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glUniform1i(textureUniform, 0);
        GLES20.glUniform1f(gridScaleUniform, GRID_SCALE);
        GLES20.glUniform4fv(colorUniform, 1, GRID_COLOR, 0);
        GLES20.glEnableVertexAttribArray(planeXZPositionAttribute);

        for (Plane plane : allPlanes) {
            // Skips planes that are not currently tracking, and planes merged into another plane,
            // which is drawn in their place.
            if (plane.getTrackingState() != TrackingState.TRACKING || plane.getSubsumedBy() != null) {
                continue;
            }
            FloatBuffer polygon = plane.getPolygon();
            // Fewer than three vertices (six floats) cannot form a triangle, so such polygons are
            // skipped.
            if (polygon == null || polygon.limit() < 3 * COORDS_PER_VERTEX) {
                continue;
            }

            // triangle fan around the plane centre (the local origin)
            int polygonFloats = polygon.limit();
            // The fan needs the polygon plus two extra vertices, the centre and the closing point,
            // hence four more floats.
            if (vertexBuffer.capacity() < polygonFloats + 2 * COORDS_PER_VERTEX) {
                vertexBuffer = allocate(polygonFloats + 2 * COORDS_PER_VERTEX);
            }
            vertexBuffer.clear();
            // The first fan vertex is the local origin, which is the plane's centre pose.
            vertexBuffer.put(0f).put(0f);
            // put(FloatBuffer) copies from the source's position to its limit and advances that
            // position, so the polygon is rewound before the copy and again after it.
            polygon.rewind();
            vertexBuffer.put(polygon);
            polygon.rewind();
            // close the fan with the first polygon point
            vertexBuffer.put(polygon.get(0)).put(polygon.get(1));
            // flip sets the limit to the floats written and the position to zero, so the pointer
            // below starts at the centre vertex.
            vertexBuffer.flip();
            // A square polygon of 4 points gives 8 floats; the buffer then holds 2 + 8 + 2 = 12
            // floats, so 6 vertices and 4 fan triangles.
            int vertexCount = vertexBuffer.limit() / COORDS_PER_VERTEX;

            // The centre pose maps the polygon's local x, z into world space; multiplied by the
            // view and then the projection, it gives the MVP.
            plane.getCenterPose().toMatrix(modelMatrix, 0);
            Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
            Matrix.multiplyMM(modelViewProjectionMatrix, 0, cameraPerspective, 0, modelViewMatrix, 0);

            GLES20.glUniformMatrix4fv(planeModelUniform, 1, false, modelMatrix, 0);
            GLES20.glUniformMatrix4fv(planeModelViewProjectionUniform, 1, false, modelViewProjectionMatrix, 0);
            // A client-side pointer into the direct buffer, read during glDrawArrays, so the
            // buffer must not be changed before that call.
            GLES20.glVertexAttribPointer(planeXZPositionAttribute, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
                    BYTES_PER_FLOAT * COORDS_PER_VERTEX, vertexBuffer);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexCount);
        }

        // Restores the state changed above, so later renderers start with blending off and depth
        // writes on.
        GLES20.glDisableVertexAttribArray(planeXZPositionAttribute);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthMask(true);

        ShaderUtils.checkGLError(TAG, "Cleaning up after drawing planes");
    }

    // Transparent square with a white border: repeated, it draws grid lines.
    private static Bitmap createDefaultGrid() {
        // ARGB_8888 keeps the alpha channel that the transparent pixels need.
        Bitmap grid = Bitmap.createBitmap(DEFAULT_GRID_SIZE, DEFAULT_GRID_SIZE, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < DEFAULT_GRID_SIZE; y++) {
            for (int x = 0; x < DEFAULT_GRID_SIZE; x++) {
                // The two leftmost columns and two top rows are white; when tiled, the tiles'
                // edges join into 2-pixel lines, one every 64 texture pixels.
                boolean line = x < 2 || y < 2;
                grid.setPixel(x, y, line ? Color.WHITE : Color.TRANSPARENT);
            }
        }
        return grid;
    }

    private static FloatBuffer allocate(int floats) {
        // Direct buffer in native byte order, because GL reads client-side arrays straight from
        // native memory.
        return ByteBuffer.allocateDirect(floats * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
