package com.dradetra.magictags.surfaces.mesh;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.text.TextUtils;

import com.google.ar.core.Anchor;
import com.dradetra.magictags.R;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;
import com.dradetra.magictags.surfaces.render.ObjectRenderer;
import com.dradetra.magictags.utils.BoundingBox;
import com.dradetra.magictags.utils.FileHelper;
import com.dradetra.magictags.utils.ShaderUtils;
import com.dradetra.magictags.utils.Texture;
import com.dradetra.magictags.utils.mesh.Vector3;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Comparator;

import timber.log.Timber;

// object within AR scene
public class ThyngARObject extends ObjectRenderer {

    public static final String TAG = ThyngARObject.class.getSimpleName();

    protected Anchor sceneAnchor;

    // flag for initial call to supply anchor
    protected boolean newToScene = true;
    protected boolean objectHosted = false;

    protected ThyngMeshObject meshData;
    protected boolean prepared;
    protected ThyngObjectType objectType;
    protected int numVerticies;
    protected int numFaces;
    protected float meshLabelOffset = 0;

    // metadata for the object
    protected ThyngSurfaceObjectData objectData;

    // mesh transforms
    protected Vector3 meshPosition;
    protected Vector3 meshPositionOffset;
    protected Vector3 meshScale;
    protected Vector3 meshRotation;
    float[] meshParentMatrix = new float[16];

    protected String textureFilePath = null;

    // object load/prep callback
    protected ThyngMeshObject.ARObjectPrepareCompleteListener preparedARObjectListener;

    // select highlight for touched objects
    protected float selectionHighlight = 0.0f;

    int textureHeight = 0;
    int textureWidth = 0;
    protected float textureAspectRatio = 1.0f; // default to square

    // parse and push object mesh to GLES
    public void prepareMesh(ThyngMeshObject objectFile, String textureFilePath)
            throws IOException {

        Context context = AnalyticsApplication.getInstance();

        // pre seed object loading flag so anyone who cares can determine
        this.setPrepared(false);
        this.setMeshData(objectFile);
        this.setTextureFilePath(textureFilePath);

        // save basic info about object
        this.setObjectType(objectFile.getObjectType());
        this.setNumVerticies(objectFile.getNumVertex());
        this.setNumFaces(objectFile.getNumFaces());

        // load the texture only when a path is given
        if (textureFilePath != null) {

            Bitmap textureBitmap = FileHelper.fetchTextureMapFromFile(this.getTextureFilePath());

            // Local images are flipped vertically before upload so their rows line up with the
            // texture coordinate origin used by the mesh.
            if (ThyngObjectType.LOCAL_IMAGE.equals(this.getObjectType())) {
                textureBitmap = Texture.flipBitmapVertically(textureBitmap);
            }

            // determine aspect ratio
            computeTextureAspectRatioForImage(textureBitmap);

            // Generate the OpenGL texture object and pass it the texture map bitmap.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glGenTextures(textures.length, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameteri(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR_MIPMAP_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textureBitmap, 0);
            // Mipmaps must be generated because the minifying filter samples mipmap levels; the
            // texture unit is unbound afterwards so later calls do not change it by accident.
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            // The bitmap pixels already live in GL after the upload, so the Java copy is released
            // here and must not be used again.
            textureBitmap.recycle();

            ShaderUtils.checkGLError(TAG, "Texture loading");
        }

        // Read the mesh buffers from the file.
        IntBuffer wideIndices = (IntBuffer) this.getMeshData().getIndices();
        FloatBuffer vertices = (FloatBuffer) this.getMeshData().getVertices();
        FloatBuffer texCoords = (FloatBuffer) this.getMeshData().getTexCoords();
        FloatBuffer normals = (FloatBuffer) this.getMeshData().getNormals();

        // Convert int indices to shorts for GL ES 2.0 compatibility
        ShortBuffer indices =
                ByteBuffer.allocateDirect(2 * wideIndices.limit())
                        .order(ByteOrder.nativeOrder())
                        .asShortBuffer();
        // Narrowing keeps only the low 16 bits, so any index above 32767 turns negative and above
        // 65535 wraps; meshes must stay within the range a short can hold for the element buffer
        // to be drawn correctly.
        while (wideIndices.hasRemaining()) {
            indices.put((short) wideIndices.get());
        }
        indices.rewind();

        int[] buffers = new int[2];
        GLES20.glGenBuffers(2, buffers, 0);
        vertexBufferId = buffers[0];
        indexBufferId = buffers[1];

        verticesBaseAddress = 0;
        // All three attribute arrays share one GL buffer laid out back to back; each offset is 4
        // bytes per float times the float count, e.g. 300 vertex floats put texture coordinates at
        // byte 1200.
        texCoordsBaseAddress = verticesBaseAddress + 4 * vertices.limit();
        normalsBaseAddress = texCoordsBaseAddress + 4 * texCoords.limit();
        final int totalBytes = normalsBaseAddress + 4 * normals.limit();

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        // The buffer is sized first with null data so the three sub uploads can fill it at their
        // computed offsets.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, totalBytes, null, GLES20.GL_STATIC_DRAW);
        GLES20.glBufferSubData(
                GLES20.GL_ARRAY_BUFFER, verticesBaseAddress, 4 * vertices.limit(), vertices);
        GLES20.glBufferSubData(
                GLES20.GL_ARRAY_BUFFER, texCoordsBaseAddress, 4 * texCoords.limit(), texCoords);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, normalsBaseAddress, 4 * normals.limit(), normals);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
        indexCount = indices.limit();
        // Two bytes per short index, matching the buffer allocated above.
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 2 * indexCount, indices, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        ShaderUtils.checkGLError(TAG, "OBJ buffer load");

        // Load the shader and establish GL vars
        final int vertexShader = ShaderUtils.loadGLShader(TAG, context,
                GLES20.GL_VERTEX_SHADER, R.raw.object_vertex);
        final int fragmentShader = ShaderUtils.loadGLShader(TAG, context,
                GLES20.GL_FRAGMENT_SHADER, R.raw.object_fragment);

        // OpenGL Program
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The program is made current here so the uniform and attribute lookups below refer to it.
        GLES20.glUseProgram(program);

        ShaderUtils.checkGLError(TAG, "Program creation");

        // Get uniform references
        modelViewUniform = GLES20.glGetUniformLocation(program, "u_ModelView");
        modelViewProjectionUniform = GLES20.glGetUniformLocation(program, "u_ModelViewProjection");

        // get shader attribute references
        positionAttribute = GLES20.glGetAttribLocation(program, "a_Position");
        normalAttribute = GLES20.glGetAttribLocation(program, "a_Normal");
        texCoordAttribute = GLES20.glGetAttribLocation(program, "a_TexCoord");
        textureUniform = GLES20.glGetUniformLocation(program, "u_Texture");
        lightingParametersUniform = GLES20.glGetUniformLocation(program, "u_LightingParameters");
        materialParametersUniform = GLES20.glGetUniformLocation(program, "u_MaterialParameters");

        ShaderUtils.checkGLError(TAG, "Program parameters");

        // prep base matricies for the mesh
        initializeMeshMatricies();

        // Flag mesh as ready for draw
        this.setPrepared(true);

    }

    public void draw(float[] cameraView, float[] cameraPerspective, float lightIntensity) {
        // apply mesh position and transforms
        this.applyMeshTransformations();
        // The highlight is added to the light intensity, so a selected object renders brighter
        // until the highlight fades.
        super.draw(cameraView, cameraPerspective, lightIntensity + this.getSelectionHighlight());
    }

    // resets the mesh data and prepares the mesh again
    public void reInitialize() throws IOException {

        // push mesh data back to constructor pre-values
        this.getMeshData().reset();

        // re-prepare with the same mesh data
        this.prepareMesh(this.getMeshData(), this.getTextureFilePath());

    }

    // return new instance cloned deep copy of this
    public ThyngARObject cloneInstance() {
        return this.cloneInstance(true);
    }

    /**
     * With prepare false the clone holds only mesh data and is not prepared; the caller must
     * run prepareMesh on the GL thread before drawing it.
     */
    public ThyngARObject cloneInstance(boolean prepare) {

        ThyngARObject clone = null;

        try {
            clone = this.getClass().newInstance();
            clone.setDiffuse(this.getDiffuse());
            clone.setAmbient(this.getAmbient());
            clone.setSpecular(this.getSpecular());
            clone.setSpecularPower(this.getSpecularPower());
            // The scale vector is shared with this object rather than copied, so mutating it
            // changes both.
            clone.setMeshScale(this.getMeshScale());

            // create a clone of the mesh data
            ThyngMeshObject clonedMesh = new ThyngMeshObject(this.getMeshData());

            if (prepare) {
                clone.prepareMesh(clonedMesh, this.getTextureFilePath());
            } else {
                // only hand over the mesh data, GL preparation is left to the caller
                clone.setMeshData(clonedMesh);
            }

        } catch (Exception ex) {
            Timber.e(ex.getMessage());
            // Any failure while cloning or preparing yields null instead of throwing, so callers
            // must check the result.
            clone = null;
        }

        return clone;
    }

    // generate image aspect ratio
    public void computeTextureAspectRatioForImage(Bitmap textureBitmap) {
        if (textureBitmap != null) {

            // determine aspect ratio
            textureHeight = textureBitmap.getHeight();
            textureWidth = textureBitmap.getWidth();
            // A zero height bitmap gives an infinite or NaN ratio; a null bitmap keeps the
            // previous ratio, 1.0 by default.
            textureAspectRatio = (float) textureWidth / (float) textureHeight;

        }
    }

    // generate video aspect ratio from texture
    public void computeTextureAspectRatioForVideo(String textureUri) {
        if (!TextUtils.isEmpty(textureUri)) {
            try {
                // determine aspect ratio
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(textureUri);

                // A missing metadata entry makes parseInt throw, which the catch below logs,
                // leaving the previous ratio in place.
                int orientation = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                textureHeight = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                textureWidth = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));

                // swap the ratio for videos recorded with a 90 degree rotation
                if (orientation == 90 && textureWidth > textureHeight) {
                    textureAspectRatio = (float) textureHeight / (float) textureWidth;
                } else {
                    textureAspectRatio = (float) textureWidth / (float) textureHeight;
                }

                // Release runs only on success; an exception skips it.
                metaRetriever.release();

            } catch (Exception ex) {
                Timber.e(ex, "Error computing video aspect ratio.");
            }
        }
    }

    // function to reset the base mesh transform matrix
    public void initializeMeshMatricies() {
        Matrix.setIdentityM(getMeshParentMatrix(), 0);
    }

    // process matrix transforms for position, rotation, and scale
    protected void applyMeshTransformations() {

        // reset the model matrix
        Matrix.setIdentityM(this.getModelMatrix(), 0);

        // apply parent matrix
        this.updateModelPositionMatrix(this.getMeshParentMatrix(), new Vector3(0, 0, 0));

        // apply position
        if (this.getMeshPosition() != null)
            this.updateModelPositionMatrix(this.getModelMatrix(), this.getMeshPosition());

        // apply rotation
        if (this.getMeshRotation() != null)
            this.updateModelRotateMatrix(this.getModelMatrix(), this.getMeshRotation().getX(), this.getMeshRotation().getY(), this.getMeshRotation().getZ());

        // apply scale
        if (this.getMeshScale() != null) {

            // stretch width by the texture aspect ratio for images and videos
            if (ThyngObjectType.LOCAL_IMAGE.equals(this.objectType) || ThyngObjectType.LOCAL_VIDEO.equals(this.objectType)) {
                // Only width is stretched, e.g. scale 1 with a 16 by 9 image gives an X scale of
                // about 1.78.
                Vector3 videoScale = new Vector3(this.getMeshScale().getX() * textureAspectRatio, this.getMeshScale().getY(), this.getMeshScale().getZ());
                this.updateScaleMatrix(this.getModelMatrix(), videoScale);
            } else {
                this.updateScaleMatrix(this.getModelMatrix(), this.getMeshScale());
            }

        }

        this.computeMeshLabelVerticalOffset();

        // animate selection highlight if applied
        this.dimSelectionHighlight();

    }

    // compute base label offset
    protected void computeMeshLabelVerticalOffset() {
        // compute mesh label offset from the bounding box height
        if (this.getMeshLabelOffset() == 0) {
            BoundingBox bBox = this.getBoundingBox();
            if (bBox != null) {
                this.setMeshLabelOffset(bBox.getYWidth());
            }
        }
    }

    // position mesh
    public void setMeshPosition(Vector3 position) {
        meshPosition = position;
    }

    // position mesh
    public void setMeshPosition(float x, float y, float z) {
        meshPosition = new Vector3(x, y, z);
    }

    // rotate mesh
    public void setMeshRotation(Vector3 rotation) {
        meshRotation = rotation;
    }

    // rotate mesh
    public void setMeshRotation(float rotX, float rotY, float rotZ) {
        meshRotation = new Vector3(rotX, rotY, rotZ);
    }

    // scale mesh
    public void setMeshScale(Vector3 scale) {
        meshScale = scale;
        // reset label offset to recompute next parent scale transform
        setMeshLabelOffset(0);
    }

    // scale mesh
    public void setMeshScale(float scale) {
        meshScale = new Vector3(scale, scale, scale);
        // reset label offset to recompute next parent scale transform
        setMeshLabelOffset(0);
    }

    // scale mesh
    public void setMeshScale(float scX, float scY, float scZ) {
        meshScale = new Vector3(scX, scY, scZ);
        // reset label offset to recompute next parent scale transform
        setMeshLabelOffset(0);
    }

    // mesh offset from anchor point
    public void setMeshPositionOffset(Vector3 offset) {
        meshPositionOffset = offset;
    }

    // vertical offset for the mesh label
    public void setMeshLabelOffset(float offset) {
        meshLabelOffset = offset;
    }

    // expose mesh position
    public Vector3 getMeshPosition() {
        return meshPosition;
    }

    // expose rotation
    public Vector3 getMeshRotation() {
        return meshRotation;
    }

    // expose scale
    public Vector3 getMeshScale() {
        return meshScale;
    }

    // expose mesh offset
    public Vector3 getMeshPositionOffset() {
        return meshPositionOffset;
    }

    // expose label offset
    public float getMeshLabelOffset() {
        return meshLabelOffset;
    }

    // expose mesh base transform matrix for offsets
    public float[] getMeshParentMatrix() {
        return meshParentMatrix;
    }

    // set mesh base transform matrix for offsets
    public void setMeshParentMatrix(float[] meshParentMatrix) {
        this.meshParentMatrix = meshParentMatrix;
    }

    // push gui updates to object mesh data
    public void applySurfaceDataTransformations(ThyngSurfaceObjectData objectData) {
        // must apply position, rotation, and scale
        this.setObjectData(objectData);
        this.setMeshPosition(objectData.getTransform().getPositionVector());
        this.setMeshRotation(objectData.getTransform().getRotationVector());
        this.setMeshScale(objectData.getTransform().getScaleVector());
    }

    public void updateScaleMatrix(float[] modelMatrix, float uniformScale) {
        // apply scale vector
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.scaleM(matrix, 0, uniformScale, uniformScale, uniformScale);
        // The model matrix is written in place, so the input is cloned first to avoid reading from
        // the array being overwritten when both are the same.
        Matrix.multiplyMM(this.getModelMatrix(), 0, modelMatrix.clone(), 0, matrix, 0);
    }

    public void updateScaleMatrix(float[] modelMatrix, float scaleX, float scaleY, float scaleZ) {
        // apply scale vector
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.scaleM(matrix, 0, scaleX, scaleY, scaleZ);
        Matrix.multiplyMM(this.getModelMatrix(), 0, modelMatrix.clone(), 0, matrix, 0);
    }

    public void updateScaleMatrix(float[] modelMatrix, Vector3 scale) {
        // apply scale vector
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.scaleM(matrix, 0, scale.getX(), scale.getY(), scale.getZ());
        Matrix.multiplyMM(this.getModelMatrix(), 0, modelMatrix.clone(), 0, matrix, 0);
    }

    public void updateModelRotateMatrix(float[] modelMatrix, float rotX, float rotY, float rotZ) {
        // apply rotation vector
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        // apply as euler angles (ZYX)
        Matrix.setRotateM(matrix, 0, rotZ, 0f, 0f, 1.0f);
        Matrix.multiplyMM(this.getModelMatrix(), 0, modelMatrix.clone(), 0, matrix, 0);
        Matrix.setRotateM(matrix, 0, rotY, 0f, 1.0f, 0f);
        Matrix.multiplyMM(this.getModelMatrix(), 0, modelMatrix.clone(), 0, matrix, 0);
        Matrix.setRotateM(matrix, 0, rotX, 1.0f, 0f, 0f);
        Matrix.multiplyMM(this.getModelMatrix(), 0, modelMatrix.clone(), 0, matrix, 0);
    }

    public void updateModelRotateMatrix(float[] modelMatrix, Vector3 rot) {
        this.updateModelRotateMatrix(modelMatrix, rot.getX(), rot.getY(), rot.getZ());
    }

    public void updateModelPositionMatrix(float[] modelMatrix, float x, float y, float z) {
        // apply position vector
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, x, y, z);
        Matrix.multiplyMM(this.getModelMatrix(), 0, modelMatrix.clone(), 0, matrix, 0);
    }

    public void updateModelPositionMatrix(float[] modelMatrix, Vector3 pos) {
        // apply position vector
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, pos.getX(), pos.getY(), pos.getZ());
        Matrix.multiplyMM(this.getModelMatrix(), 0, modelMatrix.clone(), 0, matrix, 0);
    }

    public void updateLigthDirectionMatrix(float[] modelMatrix) {
        // The light direction matrix accumulates each call; setLigthDirectionMatrix resets it to
        // identity first.
        Matrix.multiplyMM(lightDirectionMatrix, 0, lightDirectionMatrix.clone(), 0, modelMatrix, 0);
    }

    public void setLigthDirectionMatrix(float[] modelMatrix) {
        Matrix.setIdentityM(lightDirectionMatrix, 0);
        updateLigthDirectionMatrix(modelMatrix);
    }

    public void activateSelectionHighlight() {
        selectionHighlight = .7f;
    }

    protected void dimSelectionHighlight() {

        // smooth the selection highlight to give the mesh a flash
        if (selectionHighlight != 0) {
            if (selectionHighlight > 0) {
                selectionHighlight = selectionHighlight - 0.05f;
            } else {
                selectionHighlight = 0;
            }
        }
    }

    public ThyngMeshObject getMeshData() {
        return meshData;
    }

    public void setMeshData(ThyngMeshObject mesh) {
        this.meshData = mesh;
    }

    public BoundingBox getBoundingBox() {
        // create object bounding box
        return this.meshData != null
                ? BoundingBox.create(String.valueOf(hashCode()), ((FloatBuffer) this.meshData.getVertices()).duplicate(),
                this.getModelMatrix().clone()) : null;
    }

    public BoundingBox getBoundingBox(float[] modelMatrix) {
        // create object bounding box
        return this.meshData != null
                ? BoundingBox.create(String.valueOf(hashCode()), ((FloatBuffer) this.meshData.getVertices()).duplicate(),
                modelMatrix) : null;
    }

    public ThyngMeshObject.ARObjectPrepareCompleteListener getPreparedARObjectListener() {
        return preparedARObjectListener;
    }

    public void setPreparedARObjectListener(ThyngMeshObject.ARObjectPrepareCompleteListener preparedARObjectListener) {
        this.preparedARObjectListener = preparedARObjectListener;
    }

    public ThyngObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(ThyngObjectType objectType) {
        this.objectType = objectType;
    }

    public int getNumVerticies() {
        return numVerticies;
    }

    public void setNumVerticies(int numVerticies) {
        this.numVerticies = numVerticies;
    }

    public int getNumFaces() {
        return numFaces;
    }

    public void setNumFaces(int numFaces) {
        this.numFaces = numFaces;
    }

    public String getTextureFilePath() {
        return textureFilePath;
    }

    public void setTextureFilePath(String textureFilePath) {
        this.textureFilePath = textureFilePath;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
        if (this.preparedARObjectListener != null) {
            this.preparedARObjectListener.OnARObjectPrepareComplete(this, prepared);
        }
    }

    public void setObjectData(ThyngSurfaceObjectData data) {
        this.objectData = data;
    }

    public ThyngSurfaceObjectData getObjectData() {
        return objectData;
    }

    public float getSelectionHighlight() {
        return selectionHighlight;
    }

    public Anchor getSceneAnchor() {
        return sceneAnchor;
    }

    public void setSceneAnchor(Anchor anchor) {
        // flag if anchor is new or cloned to scene
        this.sceneAnchor = anchor;
        // Any anchor assignment, including null, clears the new flag permanently.
        this.newToScene = false;
    }

    public boolean isNewToScene() {
        return newToScene;
    }

    public boolean isObjectHosted() {
        return objectHosted;
    }

    public void setObjectHosted(boolean objectHosted) {
        this.objectHosted = objectHosted;
    }

    // clean up resources when object is demolished
    public void cleanUp() {
        GLES20.glDeleteTextures(textures.length, textures, 0);
        GLES20.glDeleteBuffers(2, new int[]{vertexBufferId, indexBufferId}, 0);
        GLES20.glDeleteProgram(program);
    }

    // sort objects by depth
    public static class ZSorter implements Comparator<ThyngARObject> {
        @Override
        public int compare(ThyngARObject object, ThyngARObject object2) {
            int result;
            Vector3 vectorOne = Vector3.positionFromMatrix(object.getModelMatrix());
            Vector3 vectorTwo = Vector3.positionFromMatrix(object2.getModelMatrix());
            // Smaller z sorts first, using the translation taken from each current model matrix.
            if (vectorOne.z < vectorTwo.z) {
                result = -1;
            } else if (vectorOne.z > vectorTwo.z) {
                result = 1;
            } else {
                result = 0;
            }
            return result;
        }
    }

}
