/*
 * Turns text strings into cached GL textures and draws each one on a translucent quad in the
 * scene. The constructor builds the quad buffers and links the shader, so it needs a current GL
 * context. drawText looks the text up in the cache, painting and uploading a padded bitmap on
 * first use. It then scales a unit quad to a fixed height and the label's aspect ratio inside the
 * caller's model matrix, and draws it with blending on and depth writes off. Shared matrices and
 * paints are reused across calls.
 */
package com.dradetra.magictags.surfaces.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.dradetra.magictags.R;
import com.dradetra.magictags.utils.ShaderUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Draws short text labels (owners' user names) in the AR scene: each text is painted once into a
 * texture and drawn on a quad centred above the label's model position. Create and use it on the
 * GL thread.
 */
public class ThyngTextRenderer {
    private static final String TAG = ThyngTextRenderer.class.getSimpleName();

    // label height in metres; the width follows the text
    private static final float LABEL_HEIGHT = 0.05f;
    /**
     * Pixel size of the painted glyphs; it sets texture resolution, not size in the scene, which
     * LABEL_HEIGHT fixes.
     */
    private static final float TEXT_SIZE_PX = 48f;
    /**
     * Blank margin on every side of the text, in bitmap pixels.
     */
    private static final int PADDING_PX = 12;

    // quad from x -0.5..0.5, y 0..1, as a triangle strip
    private static final float[] QUAD_COORDS = new float[]{
            -0.5f, 0.0f, 0.0f, -0.5f, 1.0f, 0.0f, 0.5f, 0.0f, 0.0f, 0.5f, 1.0f, 0.0f,
    };
    /**
     * Texture v is 1 at the quad's bottom and 0 at its top, because the bitmap's first row is
     * uploaded as v = 0; this keeps the text upright.
     */
    private static final float[] QUAD_TEXCOORDS = new float[]{
            0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f,
    };

    /**
     * Cached GL texture name and width-to-height ratio of one painted label.
     */
    private static class LabelTexture {
        int textureId;
        float aspectRatio;
    }

    /**
     * Keyed by the exact text, so identical strings share one texture; cached entries are reused
     * by later calls.
     */
    private final Map<String, LabelTexture> labelTextures = new HashMap<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Black at alpha 140 of 255, a dim backing drawn behind the text.
     */
    private final Paint backgroundPaint = new Paint();

    private final FloatBuffer quadVertices;
    private final FloatBuffer quadTexCoords;

    private final int program;
    private final int positionAttribute;
    private final int texCoordAttribute;
    private final int textureUniform;
    private final int modelViewProjectionUniform;

    private final float[] scaledModelMatrix = new float[16];
    private final float[] modelViewMatrix = new float[16];
    private final float[] modelViewProjectionMatrix = new float[16];

    public ThyngTextRenderer(Context context) {
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(TEXT_SIZE_PX);
        backgroundPaint.setColor(Color.argb(140, 0, 0, 0));

        // Four bytes per float, in a direct buffer with native order, because GL reads these
        // client-side arrays itself.
        quadVertices = ByteBuffer.allocateDirect(QUAD_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The position is reset to 0 after put, so the attribute pointers start at the first
        // vertex.
        quadVertices.put(QUAD_COORDS).position(0);
        quadTexCoords = ByteBuffer.allocateDirect(QUAD_TEXCOORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quadTexCoords.put(QUAD_TEXCOORDS).position(0);

        int vertexShader = ShaderUtils.loadGLShader(TAG, context, GLES20.GL_VERTEX_SHADER, R.raw.text_vertex);
        int fragmentShader = ShaderUtils.loadGLShader(TAG, context, GLES20.GL_FRAGMENT_SHADER, R.raw.text_fragment);

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);

        ShaderUtils.checkGLError(TAG, "Program creation");

        positionAttribute = GLES20.glGetAttribLocation(program, "a_Position");
        texCoordAttribute = GLES20.glGetAttribLocation(program, "a_TexCoord");
        textureUniform = GLES20.glGetUniformLocation(program, "u_Texture");
        modelViewProjectionUniform = GLES20.glGetUniformLocation(program, "u_ModelViewProjection");

        ShaderUtils.checkGLError(TAG, "Program parameters");
    }

    /**
     * Draws the text on a quad standing on the model matrix's origin, in its XY plane.
     */
    public void drawText(float[] modelMatrix, float[] viewMatrix, float[] projectionMatrix, String text) {
        // Null or empty text draws nothing and creates no texture.
        if (text == null || text.isEmpty()) {
            return;
        }
        LabelTexture label = getLabelTexture(text);

        // Scales the unit quad in the model's own frame: a 300 x 80 pixel label has aspect 3.75,
        // so the quad is 0.1875 m wide and 0.05 m high. The caller's matrix is left unchanged
        // because the result goes into scaledModelMatrix.
        Matrix.scaleM(scaledModelMatrix, 0, modelMatrix, 0, LABEL_HEIGHT * label.aspectRatio, LABEL_HEIGHT, 1f);
        Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, scaledModelMatrix, 0);
        Matrix.multiplyMM(modelViewProjectionMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);

        GLES20.glUseProgram(program);
        // Depth writes are off for the semi-transparent backing, so it does not hide what is drawn
        // later; they are turned back on at the end of the call.
        GLES20.glDepthMask(false);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, label.textureId);
        GLES20.glUniform1i(textureUniform, 0);
        GLES20.glUniformMatrix4fv(modelViewProjectionUniform, 1, false, modelViewProjectionMatrix, 0);

        // Positions have three floats and texture coordinates two, both tightly packed, so the
        // stride is 0.
        GLES20.glVertexAttribPointer(positionAttribute, 3, GLES20.GL_FLOAT, false, 0, quadVertices);
        GLES20.glVertexAttribPointer(texCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, quadTexCoords);
        GLES20.glEnableVertexAttribArray(positionAttribute);
        GLES20.glEnableVertexAttribArray(texCoordAttribute);

        // The four strip vertices form the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionAttribute);
        GLES20.glDisableVertexAttribArray(texCoordAttribute);
        // Unbinds and restores blend and depth state so the next renderer starts from the
        // defaults.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthMask(true);

        ShaderUtils.checkGLError(TAG, "Draw text");
    }

    // Paints the text once and keeps its texture for the next frames.
    private LabelTexture getLabelTexture(String text) {
        LabelTexture label = labelTextures.get(text);
        if (label != null) {
            return label;
        }

        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Width is the measured text rounded up plus padding on both sides: text measuring 275.4
        // px gives 276 + 24 = 300. The max keeps each side at least one pixel.
        int width = Math.max(1, (int) Math.ceil(textPaint.measureText(text)) + 2 * PADDING_PX);
        // Height spans from ascent (negative, above the baseline) to descent plus padding, so it
        // is the same for every text drawn with this paint.
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent) + 2 * PADDING_PX);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(0, 0, width, height, backgroundPaint);
        // The baseline sits at PADDING_PX - ascent, so the tops of the tallest glyphs start just
        // below the top padding.
        canvas.drawText(text, PADDING_PX, PADDING_PX - metrics.ascent, textPaint);

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // Plain linear filtering needs no mipmaps, so none are generated.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping stops the quad's edges from sampling the opposite side of the bitmap.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // GL holds its own copy after texImage2D, so the bitmap can be recycled.
        bitmap.recycle();

        ShaderUtils.checkGLError(TAG, "Label texture");

        label = new LabelTexture();
        label.textureId = textures[0];
        // Aspect of the whole bitmap, padding included, which sets the quad width in drawText.
        label.aspectRatio = (float) width / (float) height;
        labelTextures.put(text, label);
        return label;
    }
}
