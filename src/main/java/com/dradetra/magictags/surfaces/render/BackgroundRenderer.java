package com.dradetra.magictags.surfaces.render;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.dradetra.magictags.R;
import com.dradetra.magictags.utils.ShaderUtils;
import com.google.ar.core.Frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera image as the background of the AR scene. The camera writes into the external
 * texture created here; its id is handed to the session with setCameraTextureName.
 */
public class BackgroundRenderer {
    private static final String TAG = BackgroundRenderer.class.getSimpleName();

    private static final int COORDS_PER_VERTEX = 3;
    private static final int TEXCOORDS_PER_VERTEX = 2;
    private static final int FLOAT_SIZE = 4;

    // Full screen quad as a triangle strip, in normalised device coordinates.
    private static final float[] QUAD_COORDS = new float[]{
            -1.0f, -1.0f, 0.0f, -1.0f, +1.0f, 0.0f, +1.0f, -1.0f, 0.0f, +1.0f, +1.0f, 0.0f,
    };

    // Display uv coordinates of the quad corners; the frame maps them to camera image uvs.
    private static final float[] QUAD_TEXCOORDS = new float[]{
            0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f,
    };

    private FloatBuffer quadVertices;
    private FloatBuffer quadTexCoord;
    private FloatBuffer quadTexCoordTransformed;

    private int quadProgram;
    private int quadPositionParam;
    private int quadTexCoordParam;
    /**
     * Stays -1 until createOnGlThread has run.
     */
    private int textureId = -1;

    public int getTextureId() {
        return textureId;
    }

    /**
     * Allocates the camera texture, the quad buffers and the shader program. Must run on the GL
     * thread, before the session's setCameraTextureName and the first draw.
     */
    public void createOnGlThread(Context context) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        GLES20.glBindTexture(textureTarget, textureId);
        // External OES textures accept only CLAMP_TO_EDGE wrapping and no mipmap filters.
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

        quadVertices = allocate(QUAD_COORDS.length);
        quadVertices.put(QUAD_COORDS).position(0);
        quadTexCoord = allocate(QUAD_TEXCOORDS.length);
        quadTexCoord.put(QUAD_TEXCOORDS).position(0);
        quadTexCoordTransformed = allocate(QUAD_TEXCOORDS.length);
        // until the frame reports its display geometry, show the image unmapped
        quadTexCoordTransformed.put(QUAD_TEXCOORDS).position(0);

        int vertexShader = ShaderUtils.loadGLShader(TAG, context, GLES20.GL_VERTEX_SHADER, R.raw.screenquad_vertex);
        int fragmentShader = ShaderUtils.loadGLShader(TAG, context, GLES20.GL_FRAGMENT_SHADER, R.raw.screenquad_fragment);

        quadProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(quadProgram, vertexShader);
        GLES20.glAttachShader(quadProgram, fragmentShader);
        GLES20.glLinkProgram(quadProgram);
        GLES20.glUseProgram(quadProgram);

        ShaderUtils.checkGLError(TAG, "Program creation");

        quadPositionParam = GLES20.glGetAttribLocation(quadProgram, "a_Position");
        quadTexCoordParam = GLES20.glGetAttribLocation(quadProgram, "a_TexCoord");

        ShaderUtils.checkGLError(TAG, "Program parameters");
    }

    /**
     * Draws the frame's camera image over the whole viewport, without depth, so the scene's
     * objects are drawn on top of it.
     */
    public void draw(Frame frame) {
        // The uv transform changes only when the display rotates or resizes.
        if (frame.hasDisplayGeometryChanged()) {
            // Both positions go to 0 so the transform reads all four uv pairs from the start and
            // writes from the start.
            quadTexCoord.position(0);
            quadTexCoordTransformed.position(0);
            frame.transformDisplayUvCoords(quadTexCoord, quadTexCoordTransformed);
            // glVertexAttribPointer reads from the buffer's current position, so both are rewound
            // after the transform advances them.
            quadTexCoord.position(0);
            quadTexCoordTransformed.position(0);
        }

        // The quad neither tests nor writes depth, so objects drawn afterwards are never hidden by
        // the background.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUseProgram(quadProgram);

        GLES20.glVertexAttribPointer(quadPositionParam, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, quadVertices);
        GLES20.glVertexAttribPointer(quadTexCoordParam, TEXCOORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, quadTexCoordTransformed);

        GLES20.glEnableVertexAttribArray(quadPositionParam);
        GLES20.glEnableVertexAttribArray(quadTexCoordParam);

        // Four strip vertices make two triangles covering the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(quadPositionParam);
        GLES20.glDisableVertexAttribArray(quadTexCoordParam);

        // Depth state is restored for the renderers that run after this one.
        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        ShaderUtils.checkGLError(TAG, "Draw");
    }

    private static FloatBuffer allocate(int floats) {
        // The buffer is direct and in native byte order so GL can read it straight from client
        // memory.
        return ByteBuffer.allocateDirect(floats * FLOAT_SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
