/*
 * Draws the twelve edges of an axis-aligned box as translucent GL_LINES through OpenGL ES 2.0. The
 * constructor builds eight corner vertices and a fixed 24-entry index list of edge pairs.
 * prepareRenderer compiles the colour shader and looks up its locations. It also rewinds both
 * buffers, so it must run on the GL thread before draw. draw then uploads the view and projection
 * matrices and issues one indexed line draw. The remaining getters expose the same data in other
 * layouts, such as unindexed vertices, per-draw ranges and constant normals.
 */
package com.dradetra.magictags.utils;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dradetra.magictags.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public class BoundingBoxRenderer {
    public static final String TAG = BoundingBoxRenderer.class.getSimpleName();
    private static final int COORDS_PER_COLOR = 4;
    /**
     * RGBA, so with alpha 0.5 and the blending set in draw the lines show through at half
     * strength.
     */
    private static final float[] DEFAULT_LINE_COLOR = {0.8f, 0.1f, 0.8f, 0.5f};
    private static final int COORDS_PER_VERTEX = 3;      // Vertex is composed of 3 floats: X,Y, and Z

    private Context context;
    private int program;
    private int positionAttribute;
    private int modelViewUniform;
    private int modelViewProjectionUniform;
    private int indexCount;

    private float[] meshParentMatrix = new float[16];
    private final float[] modelViewMatrix = new float[16]; // view x model

    private final float[] modelViewProjectionMatrix = new float[16]; // projection x view x model

    public FloatBuffer vertices;
    public IntBuffer drawOrder;
    public float[] colors;
    private int colorUniformHandle;
    private float lineWidth = 5.0f;

    /**
     * Uses the default colour.
     */
    public BoundingBoxRenderer(Context context, BoundingBox boundingBox) {
        this(context, boundingBox, null);
    }

    /**
     * A color of exactly four floats is kept by reference, so later changes to that array show up
     * in the next draw; a null or any other length falls back to the default.
     */
    public BoundingBoxRenderer(Context context, BoundingBox boundingBox, float[] color) {
        this.context = context;

        // Vertices for an cube, or BoundingBox, with each vertex specified once

        ByteBuffer bbVertices = ByteBuffer.allocateDirect(8 * COORDS_PER_VERTEX * 4);
        bbVertices.order(ByteOrder.nativeOrder());
        vertices = bbVertices.asFloatBuffer();

        // 24 indices, drawn as pairs forming line segments
        ByteBuffer bbDrawOrder = ByteBuffer.allocateDirect(12 * 8);
        bbDrawOrder.order(ByteOrder.nativeOrder());
        drawOrder = bbDrawOrder.asIntBuffer();
        drawOrder.put(0);
        drawOrder.put(1);

        drawOrder.put(2);
        drawOrder.put(3);

        drawOrder.put(4);
        drawOrder.put(5);

        drawOrder.put(6);
        drawOrder.put(7);

        drawOrder.put(4);
        drawOrder.put(0);

        drawOrder.put(1);
        drawOrder.put(5);

        drawOrder.put(3);
        drawOrder.put(7);

        drawOrder.put(6);
        drawOrder.put(2);

        drawOrder.put(1);
        drawOrder.put(2);

        drawOrder.put(6);
        drawOrder.put(5);

        // Corners 0–3 lie at zMin and 4–7 at zMax, so the pairs cover the four zMin edges (0-1,
        // 1-2, 2-3, 0-3), the four zMax edges (4-5, 5-6, 6-7, 7-4) and the four joining edges
        // (4-0, 1-5, 6-2, 3-7).
        drawOrder.put(0);
        drawOrder.put(3);

        drawOrder.put(7);
        drawOrder.put(4);

        calculateVertex(boundingBox);
        // The buffer is never flipped, so its limit is still its capacity, 24, even though the
        // position now sits at the end after the puts.
        this.indexCount = drawOrder.limit();

        if (color != null && color.length == COORDS_PER_COLOR) {
            colors = color;
        } else {
            this.colors = DEFAULT_LINE_COLOR;
        }
    }

    public IntBuffer getDrawOrder() {
        return drawOrder;
    }

    public float[] getColorArray() {
        return colors;
    }

    public int getDrawMode() {
        return GLES20.GL_LINES;
    }

    public int getDrawSize() {
        return COORDS_PER_COLOR;
    }

    /**
     * Splits the index list into chunks of getDrawSize() indices, each entry being {mode, start,
     * count}; with 24 indices and a size of 4 this gives six entries starting at 0, 4, 8, 12, 16
     * and 20.
     */
    public List<int[]> getDrawModeList() {
        List<int[]> ret = new ArrayList<int[]>();

        int drawOrderPos = 0;
        for (int i = 0; i < drawOrder.capacity(); i += getDrawSize()) {
            ret.add(new int[]{getDrawMode(), drawOrderPos, getDrawSize()});
            drawOrderPos += getDrawSize();
        }
        return ret;
    }

    /**
     * Writes the corners counter-clockwise in x/y, first around the zMin face and then the zMax
     * face, so corner k+4 sits directly behind corner k; the relative puts leave the buffer's
     * position at 24.
     */
    private void calculateVertex(BoundingBox boundingBox) {

        vertices.put(boundingBox.getxMin()).put(boundingBox.getyMin()).put(boundingBox.getzMin());
        vertices.put(boundingBox.getxMin()).put(boundingBox.getyMax()).put(boundingBox.getzMin());
        vertices.put(boundingBox.getxMax()).put(boundingBox.getyMax()).put(boundingBox.getzMin());
        vertices.put(boundingBox.getxMax()).put(boundingBox.getyMin()).put(boundingBox.getzMin());

        vertices.put(boundingBox.getxMin()).put(boundingBox.getyMin()).put(boundingBox.getzMax());
        vertices.put(boundingBox.getxMin()).put(boundingBox.getyMax()).put(boundingBox.getzMax());
        vertices.put(boundingBox.getxMax()).put(boundingBox.getyMax()).put(boundingBox.getzMax());
        vertices.put(boundingBox.getxMax()).put(boundingBox.getyMin()).put(boundingBox.getzMax());

    }

    public FloatBuffer getVertices(){
        return vertices;
    }

    /**
     * Expands the indexed box into one xyz triple per index, which gives 24 * 3 = 72 floats; for
     * example, index 4 copies floats 12 to 14, which are (xMin, yMin, zMax). The absolute gets do
     * not depend on where the vertices buffer is positioned.
     */
    public FloatBuffer getVertexArray() {
        ByteBuffer bb = ByteBuffer.allocateDirect(drawOrder.capacity() * COORDS_PER_VERTEX * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer ret = bb.asFloatBuffer();
        ret.position(0);
        for (int i = 0; i < drawOrder.capacity(); i++) {
            ret.put(vertices.get(drawOrder.get(i) * COORDS_PER_VERTEX));
            ret.put(vertices.get(drawOrder.get(i) * COORDS_PER_VERTEX + 1));
            ret.put(vertices.get(drawOrder.get(i) * COORDS_PER_VERTEX + 2));
        }

        return ret;
    }

    public FloatBuffer getNormals() {
        return createEmptyNormalsFloatBuffer(getVertices().capacity());
    }

    /**
     * Each vertex gets the up vector (0, 1, 0); Float.SIZE / Byte.SIZE is 32 / 8 = 4 bytes per
     * float.
     */
    private static FloatBuffer createEmptyNormalsFloatBuffer(int verticesCount) {
        FloatBuffer buffer = createNativeByteBuffer(verticesCount * COORDS_PER_VERTEX *
                Float.SIZE / Byte.SIZE).asFloatBuffer();
        buffer.position(0);
        for (int i = 0; i < verticesCount; i++)
            buffer.put(0.0f).put(1.0f).put(0.0f);
        return buffer;
    }

    private static ByteBuffer createNativeByteBuffer(int length) {
        ByteBuffer bb = ByteBuffer.allocateDirect(length);
        bb.order(ByteOrder.nativeOrder());
        return bb;
    }

    /**
     * The attribute and uniform names looked up below must match the names used in the
     * simple_color raw shader sources.
     */
    public void prepareRenderer() {
        int vertexShader = ShaderUtils.loadGLShader(TAG, this.context,
                GLES20.GL_VERTEX_SHADER, R.raw.simple_color_vertex);
        int passthroughShader = ShaderUtils.loadGLShader(TAG, this.context,
                GLES20.GL_FRAGMENT_SHADER, R.raw.simple_color_fragment);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, passthroughShader);
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);
        ShaderUtils.checkGLError(TAG, "Program creation");

        positionAttribute = GLES20.glGetAttribLocation(program, "a_Position");
        modelViewProjectionUniform = GLES20.glGetUniformLocation(program, "u_ModelViewProjection");
        colorUniformHandle = GLES20.glGetUniformLocation(program, "u_Color");

        // The constructor's puts left both buffers at their end, and GL reads from the current
        // position, so they must be rewound before any draw.
        vertices.rewind();
        drawOrder.rewind();

        ShaderUtils.checkGLError(TAG, "Program parameters");
    }

    public void draw(float[] cameraView, float[] cameraPerspective) {

        ShaderUtils.checkGLError(TAG, "BoundingBox before draw");

        // Build the ModelView and ModelViewProjection matrices
        // for calculating object position.
        Matrix.setIdentityM(this.modelViewMatrix, 0);
        Matrix.setIdentityM(this.modelViewProjectionMatrix, 0);
        Matrix.multiplyMM(this.modelViewMatrix, 0, cameraView, 0,
                this.modelViewMatrix.clone(), 0);
        Matrix.multiplyMM(this.modelViewProjectionMatrix, 0, cameraPerspective, 0,
                this.modelViewMatrix.clone(), 0);

        GLES20.glUseProgram(program);

        // Set the vertex positions.
        GLES20.glEnableVertexAttribArray(positionAttribute);
        GLES20.glVertexAttribPointer(positionAttribute, COORDS_PER_VERTEX, GLES20.GL_FLOAT,
                false, 0, vertices);


        // Set the ModelViewProjection matrix in the shader.
        GLES20.glUniformMatrix4fv(modelViewProjectionUniform, 1, false,
                modelViewProjectionMatrix, 0);

        // Disable depth mask
        GLES20.glDepthMask(false);

        // Enable blending - we will begin to make GL draw colors with alpha channel.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Set the color uniform.
        GLES20.glUniform4fv(colorUniformHandle, 1, colors, 0);

        GLES20.glLineWidth(lineWidth);

        // Draws 12 separate segments, with every two consecutive indices forming one line.
        GLES20.glDrawElements(GLES20.GL_LINES, indexCount, GLES20.GL_UNSIGNED_INT, drawOrder);

        GLES20.glDisableVertexAttribArray(positionAttribute);

        ShaderUtils.checkGLError(TAG, "BoundingBox after draw");
    }

}
