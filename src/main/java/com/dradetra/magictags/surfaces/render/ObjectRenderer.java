package com.dradetra.magictags.surfaces.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.dradetra.magictags.R;
import com.dradetra.magictags.utils.ShaderUtils;

import de.javagl.obj.Obj;
import de.javagl.obj.ObjData;
import de.javagl.obj.ObjReader;
import de.javagl.obj.ObjUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Base renderer of a textured, lit mesh held in one vertex buffer laid out as
 * [positions | texcoords | normals] with a short index buffer. Subclasses prepare the GL buffers,
 * program and model matrix; draw only combines the model matrix with the camera and renders.
 */
public class ObjectRenderer {
    private static final String TAG = ObjectRenderer.class.getSimpleName();

    /**
     * Blend mode used when drawing; null draws opaque.
     */
    public enum BlendMode {
        /** Normal alpha blending for textures with transparent pixels. */
        Grid
    }

    private static final int COORDS_PER_VERTEX = 3;

    // Light direction, in world space, before the light direction matrix is applied.
    protected static final float[] LIGHT_DIRECTION = new float[]{0.250f, 0.866f, 0.433f, 0.0f};
    protected final float[] viewLightDirection = new float[4];
    protected final float[] lightDirectionMatrix = new float[16];

    protected final int[] textures = new int[1];

    protected int vertexBufferId;
    protected int verticesBaseAddress;
    protected int texCoordsBaseAddress;
    protected int normalsBaseAddress;
    protected int indexBufferId;
    protected int indexCount;

    protected int program;

    // Shader location: model view projection matrix.
    protected int modelViewUniform;
    protected int modelViewProjectionUniform;

    // Shader location: object attributes.
    protected int positionAttribute;
    protected int normalAttribute;
    protected int texCoordAttribute;

    // Shader location: texture sampler.
    protected int textureUniform;

    // Shader location: environment properties.
    protected int lightingParametersUniform;

    // Shader location: material properties.
    protected int materialParametersUniform;

    protected BlendMode blendMode = null;

    // Temporary matrices allocated here to reduce number of allocations for each frame.
    protected final float[] modelMatrix = new float[16];
    protected final float[] modelViewMatrix = new float[16];
    protected final float[] modelViewProjectionMatrix = new float[16];

    // Set some default material properties to use for lighting.
    protected float ambient = 0.3f;
    protected float diffuse = 1.0f;
    protected float specular = 1.0f;
    protected float specularPower = 6.0f;

    public ObjectRenderer() {
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.setIdentityM(lightDirectionMatrix, 0);
    }

    /**
     * Loads an OBJ mesh and its diffuse texture from the assets and uploads both, with the object
     * shaders, to GL. Must run on the GL thread.
     */
    public void createOnGlThread(Context context, String objAssetName, String diffuseTextureAssetName) throws IOException {
        // Read the texture.
        Bitmap textureBitmap;
        try (InputStream textureStream = context.getAssets().open(diffuseTextureAssetName)) {
            textureBitmap = BitmapFactory.decodeStream(textureStream);
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glGenTextures(textures.length, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textureBitmap, 0);
        // The min filter samples mipmaps, so without this level chain the texture is incomplete
        // and samples black.
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // The pixels are already uploaded to GL, so the bitmap is no longer needed.
        textureBitmap.recycle();

        ShaderUtils.checkGLError(TAG, "Texture loading");

        // Read the obj file and make it renderable.
        Obj obj;
        try (InputStream objInputStream = context.getAssets().open(objAssetName)) {
            obj = ObjUtils.convertToRenderable(ObjReader.read(objInputStream));
        }

        // Three indices per face, matching GL_TRIANGLES in draw.
        IntBuffer wideIndices = ObjData.getFaceVertexIndices(obj, 3);
        FloatBuffer vertices = ObjData.getVertices(obj);
        FloatBuffer texCoords = ObjData.getTexCoords(obj, 2);
        FloatBuffer normals = ObjData.getNormals(obj);

        // Convert int indices to shorts for GL ES 2.0 compatibility
        ShortBuffer indices = ByteBuffer.allocateDirect(2 * wideIndices.limit())
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        // The (short) cast keeps the low 16 bits, which GL_UNSIGNED_SHORT in draw reads back
        // unsigned. Indices up to 65535 survive; larger ones wrap.
        while (wideIndices.hasRemaining()) {
            indices.put((short) wideIndices.get());
        }
        indices.rewind();

        int[] buffers = new int[2];
        GLES20.glGenBuffers(2, buffers, 0);
        vertexBufferId = buffers[0];
        indexBufferId = buffers[1];

        // Load vertex buffer
        verticesBaseAddress = 0;
        // Offsets are in bytes, 4 per float. Example: 100 vertices give 300 position floats, so
        // texcoords start at 1200; 200 texcoord floats put normals at 2000, and the total is 3200.
        texCoordsBaseAddress = verticesBaseAddress + 4 * vertices.limit();
        normalsBaseAddress = texCoordsBaseAddress + 4 * texCoords.limit();
        final int totalBytes = normalsBaseAddress + 4 * normals.limit();

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        // The whole buffer is sized first with no data, then the three sections are filled at
        // their offsets.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, totalBytes, null, GLES20.GL_STATIC_DRAW);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, verticesBaseAddress, 4 * vertices.limit(), vertices);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, texCoordsBaseAddress, 4 * texCoords.limit(), texCoords);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, normalsBaseAddress, 4 * normals.limit(), normals);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Load index buffer
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
        indexCount = indices.limit();
        // The size is in bytes, 2 per short index.
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 2 * indexCount, indices, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        ShaderUtils.checkGLError(TAG, "OBJ buffer load");

        final int vertexShader = ShaderUtils.loadGLShader(TAG, context, GLES20.GL_VERTEX_SHADER, R.raw.object_vertex);
        final int fragmentShader = ShaderUtils.loadGLShader(TAG, context, GLES20.GL_FRAGMENT_SHADER, R.raw.object_fragment);

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);

        ShaderUtils.checkGLError(TAG, "Program creation");

        modelViewUniform = GLES20.glGetUniformLocation(program, "u_ModelView");
        modelViewProjectionUniform = GLES20.glGetUniformLocation(program, "u_ModelViewProjection");
        positionAttribute = GLES20.glGetAttribLocation(program, "a_Position");
        normalAttribute = GLES20.glGetAttribLocation(program, "a_Normal");
        texCoordAttribute = GLES20.glGetAttribLocation(program, "a_TexCoord");
        textureUniform = GLES20.glGetUniformLocation(program, "u_Texture");
        lightingParametersUniform = GLES20.glGetUniformLocation(program, "u_LightingParameters");
        materialParametersUniform = GLES20.glGetUniformLocation(program, "u_MaterialParameters");

        ShaderUtils.checkGLError(TAG, "Program parameters");

        // Starts the object at the origin until a subclass writes its transform.
        Matrix.setIdentityM(modelMatrix, 0);
    }

    public void setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
    }

    public void setMaterialProperties(float ambient, float diffuse, float specular, float specularPower) {
        this.ambient = ambient;
        this.diffuse = diffuse;
        this.specular = specular;
        this.specularPower = specularPower;
    }

    /**
     * Draws the mesh with the model matrix already held in {@link #getModelMatrix()}.
     *
     * @param cameraView        view matrix of the camera
     * @param cameraPerspective projection matrix of the camera
     * @param lightIntensity    brightness of the light, passed to the shader
     */
    public void draw(float[] cameraView, float[] cameraPerspective, float lightIntensity) {
        // Reports any error left by earlier GL calls, so it is not blamed on this draw.
        ShaderUtils.checkGLError(TAG, "Before draw");

        // Build the ModelView and ModelViewProjection matrices for object position and light.
        Matrix.multiplyMM(modelViewMatrix, 0, cameraView, 0, modelMatrix, 0);
        Matrix.multiplyMM(modelViewProjectionMatrix, 0, cameraPerspective, 0, modelViewMatrix, 0);

        GLES20.glUseProgram(program);

        // Set the lighting environment properties.
        Matrix.multiplyMV(viewLightDirection, 0, lightDirectionMatrix, 0, LIGHT_DIRECTION, 0);
        normalizeVec3(viewLightDirection);
        GLES20.glUniform4f(lightingParametersUniform,
                viewLightDirection[0], viewLightDirection[1], viewLightDirection[2], lightIntensity);

        // Set the object material properties.
        GLES20.glUniform4f(materialParametersUniform, ambient, diffuse, specular, specularPower);

        // Attach the object texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // The sampler reads texture unit 0, where the texture was just bound.
        GLES20.glUniform1i(textureUniform, 0);

        // Set the vertex attributes.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        // Stride 0 because each attribute is tightly packed in its own section. The last argument
        // is a byte offset into the bound buffer, which the pointer keeps after the buffer is
        // unbound.
        GLES20.glVertexAttribPointer(positionAttribute, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, verticesBaseAddress);
        GLES20.glVertexAttribPointer(normalAttribute, 3, GLES20.GL_FLOAT, false, 0, normalsBaseAddress);
        GLES20.glVertexAttribPointer(texCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, texCoordsBaseAddress);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Set the ModelViewProjection matrix in the shader.
        GLES20.glUniformMatrix4fv(modelViewUniform, 1, false, modelViewMatrix, 0);
        GLES20.glUniformMatrix4fv(modelViewProjectionUniform, 1, false, modelViewProjectionMatrix, 0);

        // Enable vertex arrays
        GLES20.glEnableVertexAttribArray(positionAttribute);
        GLES20.glEnableVertexAttribArray(normalAttribute);
        GLES20.glEnableVertexAttribArray(texCoordAttribute);

        // Blended meshes skip depth writes so their transparent pixels do not hide objects drawn
        // after them. Both settings are undone after the draw.
        if (blendMode != null) {
            GLES20.glDepthMask(false);
            GLES20.glEnable(GLES20.GL_BLEND);
            switch (blendMode) {
                case Grid:
                    // Grid, alpha blending function.
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    break;
            }
        }

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        if (blendMode != null) {
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDepthMask(true);
        }

        // Disable vertex arrays
        GLES20.glDisableVertexAttribArray(positionAttribute);
        GLES20.glDisableVertexAttribArray(normalAttribute);
        GLES20.glDisableVertexAttribArray(texCoordAttribute);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        ShaderUtils.checkGLError(TAG, "After draw");
    }

    protected static void normalizeVec3(float[] v) {
        float length = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // A zero vector is left unchanged rather than divided by zero.
        if (length == 0) {
            return;
        }
        float reciprocalLength = 1.0f / length;
        v[0] *= reciprocalLength;
        v[1] *= reciprocalLength;
        v[2] *= reciprocalLength;
    }

    /**
     * The live model matrix; subclasses write the object's transform into it before drawing.
     */
    public float[] getModelMatrix() {
        // The array itself is returned, not a copy, so writes to it change what draw uses.
        return modelMatrix;
    }

    public float getAmbient() {
        return ambient;
    }

    public void setAmbient(float ambient) {
        this.ambient = ambient;
    }

    public float getDiffuse() {
        return diffuse;
    }

    public void setDiffuse(float diffuse) {
        this.diffuse = diffuse;
    }

    public float getSpecular() {
        return specular;
    }

    public void setSpecular(float specular) {
        this.specular = specular;
    }

    public float getSpecularPower() {
        return specularPower;
    }

    public void setSpecularPower(float specularPower) {
        this.specularPower = specularPower;
    }
}
