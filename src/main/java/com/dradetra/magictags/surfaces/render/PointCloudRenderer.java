/*
 * Keeps ARCore's feature points in one GL vertex buffer and draws them as fixed-size coloured
 * points. createOnGlThread allocates the buffer and links the program. update copies the latest
 * cloud into the buffer and records how many points it holds, and draw renders exactly that count
 * with the given view and projection. Calls must come in that order on the GL thread, since draw
 * uses the numPoints set by the last update.
 */
package com.dradetra.magictags.surfaces.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dradetra.magictags.R;
import com.dradetra.magictags.utils.ShaderUtils;
import com.google.ar.core.PointCloud;

import java.nio.FloatBuffer;

/**
 * Draws the feature points ARCore has found as small dots.
 */
public class PointCloudRenderer {
    private static final String TAG = PointCloudRenderer.class.getSimpleName();

    private static final int BYTES_PER_FLOAT = Float.SIZE / 8;
    // x, y, z and confidence for each point
    private static final int FLOATS_PER_POINT = 4;
    /**
     * 16 bytes per point, used as the stride of the buffer.
     */
    private static final int BYTES_PER_POINT = BYTES_PER_FLOAT * FLOATS_PER_POINT;
    private static final int INITIAL_BUFFER_POINTS = 1000;

    /**
     * RGB byte values scaled to the 0..1 range GL uses, fully opaque.
     */
    private static final float[] POINT_COLOR = new float[]{31.0f / 255.0f, 188.0f / 255.0f, 210.0f / 255.0f, 1.0f};
    private static final float POINT_SIZE = 5.0f;

    private int vbo;
    /**
     * Current buffer capacity in bytes; update only ever grows it.
     */
    private int vboSize;

    private int programName;
    private int positionAttribute;
    private int modelViewProjectionUniform;
    private int colorUniform;
    private int pointSizeUniform;

    /**
     * Count from the last update; it stays zero until one runs, so draw then renders nothing.
     */
    private int numPoints = 0;

    private final float[] modelViewProjection = new float[16];

    /**
     * Allocates the point buffer and the shader program. Must run on the GL thread.
     */
    public void createOnGlThread(Context context) {
        ShaderUtils.checkGLError(TAG, "before create");

        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        vbo = buffers[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);

        vboSize = INITIAL_BUFFER_POINTS * BYTES_PER_POINT;
        // Reserves 16,000 bytes (1000 points) with no data; GL_DYNAMIC_DRAW hints that the
        // contents are replaced often.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vboSize, null, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        ShaderUtils.checkGLError(TAG, "buffer alloc");

        int vertexShader = ShaderUtils.loadGLShader(TAG, context, GLES20.GL_VERTEX_SHADER, R.raw.point_cloud_vertex);
        int fragmentShader = ShaderUtils.loadGLShader(TAG, context, GLES20.GL_FRAGMENT_SHADER, R.raw.simple_color_fragment);

        programName = GLES20.glCreateProgram();
        GLES20.glAttachShader(programName, vertexShader);
        GLES20.glAttachShader(programName, fragmentShader);
        GLES20.glLinkProgram(programName);
        GLES20.glUseProgram(programName);

        ShaderUtils.checkGLError(TAG, "program");

        positionAttribute = GLES20.glGetAttribLocation(programName, "a_Position");
        colorUniform = GLES20.glGetUniformLocation(programName, "u_Color");
        modelViewProjectionUniform = GLES20.glGetUniformLocation(programName, "u_ModelViewProjection");
        pointSizeUniform = GLES20.glGetUniformLocation(programName, "u_PointSize");

        ShaderUtils.checkGLError(TAG, "program params");
    }

    /**
     * Uploads the points of the cloud to the buffer, growing it when needed.
     */
    public void update(PointCloud cloud) {
        FloatBuffer points = cloud.getPoints();
        // Rewinds so remaining() counts every float and the upload below starts from the first
        // point.
        points.rewind();

        ShaderUtils.checkGLError(TAG, "before update");

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);

        // Four floats per point, so 4000 floats give 1000 points.
        numPoints = points.remaining() / FLOATS_PER_POINT;
        if (numPoints * BYTES_PER_POINT > vboSize) {
            // Doubles until the points fit: 2500 points need 40,000 bytes, so 16,000 grows to
            // 32,000 and then to 64,000, and the store is reallocated once at that size.
            while (numPoints * BYTES_PER_POINT > vboSize) {
                vboSize *= 2;
            }
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vboSize, null, GLES20.GL_DYNAMIC_DRAW);
        }
        // Only the bytes for the current points are written; any tail beyond them keeps its old
        // contents and is not drawn.
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, numPoints * BYTES_PER_POINT, points);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        ShaderUtils.checkGLError(TAG, "after update");
    }

    /**
     * Draws the points last uploaded by update.
     */
    public void draw(float[] cameraView, float[] cameraPerspective) {
        // There is no model matrix, because the points are already in world coordinates, so the
        // MVP is projection times view.
        Matrix.multiplyMM(modelViewProjection, 0, cameraPerspective, 0, cameraView, 0);

        ShaderUtils.checkGLError(TAG, "Before draw");

        GLES20.glUseProgram(programName);
        GLES20.glEnableVertexAttribArray(positionAttribute);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        // Offset 0 in the bound buffer; each vertex reads four floats, so a_Position also receives
        // the confidence as its fourth component.
        GLES20.glVertexAttribPointer(positionAttribute, FLOATS_PER_POINT, GLES20.GL_FLOAT, false, BYTES_PER_POINT, 0);
        GLES20.glUniform4fv(colorUniform, 1, POINT_COLOR, 0);
        GLES20.glUniformMatrix4fv(modelViewProjectionUniform, 1, false, modelViewProjection, 0);
        GLES20.glUniform1f(pointSizeUniform, POINT_SIZE);

        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, numPoints);
        GLES20.glDisableVertexAttribArray(positionAttribute);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        ShaderUtils.checkGLError(TAG, "Draw");
    }
}
