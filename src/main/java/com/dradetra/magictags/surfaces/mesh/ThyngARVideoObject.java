/*
 * Plays a video onto a 3D mesh in an AR scene. prepareMesh uploads the mesh into one GL vertex
 * buffer and one index buffer and builds the shader program, choosing a chroma-key fragment shader
 * when the texture path yields chroma-key data. It also routes a MediaPlayer's output into an
 * external OES texture through a SurfaceTexture. Each draw call latches the newest video frame
 * into that texture, restarts playback if it stopped without a user pause, and draws the mesh with
 * alpha blending. The object is ready only once both prepareMesh and the player's asynchronous
 * preparation have finished. prepareMesh issues GL calls, so it needs a current GL context on the
 * calling thread.
 */
package com.dradetra.magictags.surfaces.mesh;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.dradetra.magictags.R;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.surfaces.mesh.media.ThyngARObjectMedia;
import com.dradetra.magictags.surfaces.utils.ThyngVideoHelper;
import com.dradetra.magictags.utils.ShaderUtils;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import timber.log.Timber;

/**
 * The class is its own frame, error and prepared listener, so the player's callbacks update this
 * object's fields directly.
 */
public class ThyngARVideoObject extends ThyngARObject implements SurfaceTexture.OnFrameAvailableListener, ThyngARObjectMedia, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    public static final String TAG = ThyngARVideoObject.class.getSimpleName();
    /**
     * GL_TEXTURE_EXTERNAL_OES is not defined in GLES20, so GLES11Ext's value is kept here; a
     * SurfaceTexture can only feed a texture bound to this target.
     */
    protected static int GL_TEXTURE_EXTERNAL_OES = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

    /**
     * Name of the external OES texture that receives video frames; it is created in prepareMesh
     * before initializeMediaPlayer, which builds the SurfaceTexture from it.
     */
    protected int textureId;

    /**
     * Created in initializeMediaPlayer; draw calls updateTexImage on it every frame, so
     * prepareMesh must have run before the first draw.
     */
    protected SurfaceTexture mpSurface;
    protected MediaPlayer mediaPlayer = null;

    /**
     * Set through onPrepared and cleared by releaseMediaPlayer and resetMediaPlayer;
     * isMediaPlayerPrepared also requires a non-null player.
     */
    protected boolean mpPrepared;
    /**
     * True after toggleMediaPlayback pauses playback; while set, draw does not restart the player.
     */
    protected boolean mpPaused = false;

    protected int muSTMatrixHandle;
    protected int colorToReplaceHandle;
    protected int colorThresholdSensitivity;
    protected int colorSmoothing;

    protected boolean updateSurface = false;
    /**
     * Texture-coordinate transform of the current video frame, copied from the SurfaceTexture on
     * each draw and passed to the shader as uSTMatrix; it starts as identity.
     */
    protected float[] mSTMatrix = new float[16];
    /**
     * Playback position in milliseconds, saved by stopMediaPlayer, releaseMediaPlayer and
     * resetMediaPlayer; draw seeks here before restarting playback.
     */
    private int seekPosition = 0;

    /**
     * Non-null when the texture path carries chroma-key settings; it selects the fragment shader
     * and decides whether the chroma uniforms are looked up and set.
     */
    protected ThyngVideoHelper.ChromaKey chromaKeyData;
    /**
     * Set at the end of prepareMesh; together with mpPrepared it gates drawing.
     */
    protected boolean meshPrepared;

    @Override
    public void prepareMesh(ThyngMeshObject objectFile, String textureFilePath) throws IOException {
        Context context = AnalyticsApplication.getInstance();

        setMeshData(objectFile);
        setTextureFilePath(textureFilePath);
        chromaKeyData = ThyngVideoHelper.extractChromaKeyFromUrl(getTextureFilePath());
        // Marks the object not ready until both the mesh and the player are prepared.
        setPrepared(false);
        setObjectType(objectFile.getObjectType());

        // set the very important mesh data
        setNumVerticies(objectFile.getNumVertex());
        setNumFaces(objectFile.getNumFaces());

        computeTextureAspectRatioForVideo(textureFilePath);
        // The player has to exist before initializeMediaPlayer, which throws IOException without
        // one.
        createMediaPlayerInstance();

        Matrix.setIdentityM(mSTMatrix, 0);

        // The first slot of the inherited textures array receives the new texture name.
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        // Video frames from a SurfaceTexture can only be sampled through the external OES target,
        // so the texture is bound and configured there rather than on GL_TEXTURE_2D.
        GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId);
        ShaderUtils.checkGLError(TAG, "glBindTexture mTextureID");

        GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        ShaderUtils.checkGLError(TAG, "Texture loading");

        // Must come after the texture is generated, because the SurfaceTexture wraps textureId.
        initializeMediaPlayer();

        // setup the mesh
        IntBuffer tmpIndexBuffer = (IntBuffer) objectFile.getIndices();
        FloatBuffer tmpVertexBuffer = (FloatBuffer) objectFile.getVertices();
        FloatBuffer tmpTexCoordBuffer = (FloatBuffer) objectFile.getTexCoords();
        FloatBuffer tmpNormalBuffer = (FloatBuffer) objectFile.getNormals();
        // draw reads indices as GL_UNSIGNED_SHORT, so they are narrowed here; they fit only while
        // a mesh has at most 65,536 vertices, and ThyngComplexMeshObject splits objects above
        // 65,000 vertices.
        ShortBuffer drawListBuffer = ThyngMeshObject.convertIntToShortBuffer(tmpIndexBuffer);

        // The first buffer holds all vertex attributes back to back; the second holds the face
        // indices.
        int[] buffers = new int[2];
        GLES20.glGenBuffers(2, buffers, 0);
        vertexBufferId = buffers[0];
        indexBufferId = buffers[1];

        // Determine the array buffer size and allocate a VBO to receive that size.
        verticesBaseAddress = 0;
        // Offsets are in bytes, at 4 per float, with the attributes stored one after another. For
        // 100 vertices, 300 position floats fill bytes 0 to 1200, so texture coordinates start at
        // 1200. Their 200 floats end at 2000, where normals start, and totalBytes is 2000 + 1200 =
        // 3200.
        texCoordsBaseAddress = verticesBaseAddress + 4 * tmpVertexBuffer.limit();
        normalsBaseAddress = texCoordsBaseAddress + 4 * tmpTexCoordBuffer.limit();
        final int totalBytes = normalsBaseAddress + 4 * tmpNormalBuffer.limit();

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        // Allocates the whole size with no data first, then fills each attribute region at its
        // offset.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, totalBytes, null, GLES20.GL_STATIC_DRAW);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, verticesBaseAddress, 4 * tmpVertexBuffer.limit(), tmpVertexBuffer);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, texCoordsBaseAddress, 4 * tmpTexCoordBuffer.limit(), tmpTexCoordBuffer);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, normalsBaseAddress, 4 * tmpNormalBuffer.limit(), tmpNormalBuffer);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Transfer the face indices to a VBO.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
        // Number of short indices read by glDrawElements; each one takes 2 bytes in the buffer.
        indexCount = drawListBuffer.limit();
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 2 * indexCount, drawListBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        ShaderUtils.checkGLError(TAG, "OBJ buffer load");

        int vertexShader = ShaderUtils.loadGLShader(TAG, context, GLES20.GL_VERTEX_SHADER, R.raw.surface_video_vertex);
        int passthroughShader = ShaderUtils.loadGLShader(TAG, context, GLES20.GL_FRAGMENT_SHADER, getFragmentShaderResId(chromaKeyData != null));

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, passthroughShader);
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);

        ShaderUtils.checkGLError(TAG, "Program creation");

        // Get handles to the mesh uniforms and attributes.
        modelViewUniform = GLES20.glGetUniformLocation(program, "u_ModelView");
        modelViewProjectionUniform = GLES20.glGetUniformLocation(program, "u_ModelViewProjection");
        positionAttribute = GLES20.glGetAttribLocation(program, "a_Position");
        normalAttribute = GLES20.glGetAttribLocation(program, "a_Normal");
        texCoordAttribute = GLES20.glGetAttribLocation(program, "a_TexCoord");
        textureUniform = GLES20.glGetUniformLocation(program, "u_Texture");

        muSTMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");
        ShaderUtils.checkGLError(TAG, "glGetUniformLocation uSTMatrix");

        // The frame transform is always needed to sample the video correctly, so a missing
        // uSTMatrix aborts preparation with an exception.
        if (muSTMatrixHandle == -1) {
            throw new RuntimeException("Could not get attrib location for uSTMatrix");
        }

        // The chroma uniforms exist only in the chroma-key shader, so they are looked up only when
        // that shader was chosen.
        if (chromaKeyData != null) {
            colorToReplaceHandle = GLES20.glGetUniformLocation(program, "c_colorToReplace");
            ShaderUtils.checkGLError(TAG, "glGetUniformLocation c_colorToReplace");

            if (colorToReplaceHandle == -1) {
                throw new RuntimeException("Could not get attrib location for c_colorToReplace");
            }

            colorThresholdSensitivity = GLES20.glGetUniformLocation(program, "c_thresholdSensitivity");
            ShaderUtils.checkGLError(TAG, "glGetUniformLocation c_colorToReplace");

            if (colorToReplaceHandle == -1) {
                throw new RuntimeException("Could not get attrib location for c_thresholdSensitivity");
            }

            colorSmoothing = GLES20.glGetUniformLocation(program, "c_smoothing");
            ShaderUtils.checkGLError(TAG, "glGetUniformLocation c_smoothing");

            if (colorToReplaceHandle == -1) {
                throw new RuntimeException("Could not get attrib location for c_smoothing");
            }
        }

        // Set the lighting environment properties.
        lightingParametersUniform = GLES20.glGetUniformLocation(program, "u_LightingParameters");
        materialParametersUniform = GLES20.glGetUniformLocation(program, "u_MaterialParameters");

        ShaderUtils.checkGLError(TAG, "Program parameters");

        initializeMeshMatricies();
        // meshPrepared is set last, so the object never reports ready while GL setup is partial;
        // the next line still depends on whether onPrepared has already fired.
        meshPrepared = true;
        setPrepared(isPrepared());
    }

    @Override
    public void draw(float[] cameraView, float[] cameraPerspective, float lightIntensity) {
        ShaderUtils.checkGLError(TAG, "Before draw");

        // Shares the lock with the block in initializeMediaPlayer. updateTexImage latches the
        // newest decoded frame into the OES texture, and the transform is read after it because it
        // belongs to that frame. Frames are latched even before the object is prepared.
        synchronized (this) {
            mpSurface.updateTexImage();
            mpSurface.getTransformMatrix(mSTMatrix);
        }

        // Nothing is drawn until both the mesh and the player are prepared; isPrepared also
        // guarantees the player is non-null for the restart below.
        if (isPrepared()) {
            if(!isMediaPlaying() && !mpPaused) {
                // restart playback if it stopped without being paused by the user
                mediaPlayer.seekTo(getSeekPosition());
                startMediaPlayer();
            }

            // Build the ModelView and ModelViewProjection matrices
            // for calculating object position and light.
            applyMeshTransformations();
            // Model-to-view first and projection second, so MVP = perspective × view × model.
            Matrix.multiplyMM(modelViewMatrix, 0, cameraView, 0, modelMatrix, 0);
            Matrix.multiplyMM(modelViewProjectionMatrix, 0, cameraPerspective, 0, modelViewMatrix, 0);
            GLES20.glUseProgram(program);
            ShaderUtils.checkGLError(TAG, "glUseProgram");

            // Set the lighting environment properties.
            android.opengl.Matrix.multiplyMV(viewLightDirection, 0, lightDirectionMatrix, 0, LIGHT_DIRECTION, 0);
            normalizeVec3(viewLightDirection);
            GLES20.glUniform4f(lightingParametersUniform,
                    viewLightDirection[0], viewLightDirection[1], viewLightDirection[2],
                    (selectionHighlight + lightIntensity));
            GLES20.glUniform4f(materialParametersUniform, ambient, diffuse, specular, specularPower);

            // Set the active texture unit to texture unit 0.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

            // Bind the texture to this unit.
            GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId);

            // Bind the VBO that holds the vertex positions, normals, and texture coords.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);

            // Bind the attributes.
            GLES20.glVertexAttribPointer(positionAttribute, 3, GLES20.GL_FLOAT, false, 0, verticesBaseAddress);
            GLES20.glVertexAttribPointer(normalAttribute, 3, GLES20.GL_FLOAT, false, 0, normalsBaseAddress);
            GLES20.glVertexAttribPointer(texCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, texCoordsBaseAddress);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

            // Set the ModelView and MVP matrices.
            GLES20.glUniformMatrix4fv(modelViewUniform, 1, false, modelViewMatrix, 0);
            GLES20.glUniformMatrix4fv(modelViewProjectionUniform, 1, false, modelViewProjectionMatrix, 0);

            // update the transform matrix of the video surface
            GLES20.glUniformMatrix4fv(muSTMatrixHandle, 1, false, mSTMatrix, 0);

            if (chromaKeyData != null) {
                GLES20.glUniform3f(colorToReplaceHandle, chromaKeyData.getColorToReplace().x, chromaKeyData.getColorToReplace().y, chromaKeyData.getColorToReplace().z);
                // The stored threshold is lowered by 0.02 before upload, so a value of 0.4 reaches
                // the shader as 0.38.
                GLES20.glUniform1f(colorThresholdSensitivity, chromaKeyData.getColorThreshold() - 0.02f);
                GLES20.glUniform1f(colorSmoothing, chromaKeyData.getColorSmoothing());
            }

            GLES20.glEnableVertexAttribArray(positionAttribute);
            GLES20.glEnableVertexAttribArray(normalAttribute);
            GLES20.glEnableVertexAttribArray(texCoordAttribute);

            GLES20.glDepthMask(true);
            // Source-over blending lets the alpha written by the fragment shader control how much
            // of the scene behind the mesh shows through.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // draw the main object
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
            // Reads indexCount shorts from offset 0 of the bound element buffer as a triangle
            // list.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);

            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDepthMask(true);

            // Disable vertex arrays
            GLES20.glDisableVertexAttribArray(positionAttribute);
            GLES20.glDisableVertexAttribArray(normalAttribute);
            GLES20.glDisableVertexAttribArray(texCoordAttribute);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            ShaderUtils.checkGLError(TAG, "After draw");
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        updateSurface = true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setMediaPlayerPrepared(true);
        this.setPrepared(isPrepared());
    }

    @Override
    public boolean isPrepared() {
        return isMediaPlayerPrepared() && meshPrepared;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean handled = false;

        Timber.e("media player encountered an error!");

        if (mp == mediaPlayer) {
            String errorDescription;

            switch (what) {
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: {
                    errorDescription = "The video is streamed and its container is not valid for progressive playback";
                    break;
                }
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED: {
                    errorDescription = "Media server died";
                    break;
                }
                case MediaPlayer.MEDIA_ERROR_UNKNOWN: {
                    errorDescription = "Unspecified media player error";
                    break;
                }
                default: {
                    errorDescription = "Unknown error " + what;
                }
            }

            Timber.e("Error playing video texture (" + errorDescription + ", " + extra + ")");
            handled = true;
        }

        return handled;
    }

    /**
     * Protected, so subclasses can supply other shader resources; the choice depends only on
     * whether chroma-key data exists.
     */
    protected int getFragmentShaderResId(boolean hasChromaKey) {
        return hasChromaKey ? R.raw.surface_video_chroma_key_fragment : R.raw.surface_video_fragment;
    }

    @Override
    public void createMediaPlayerInstance() throws IOException {
        this.mediaPlayer = new MediaPlayer();
    }

    @Override
    public void initializeMediaPlayer() throws IOException {
        if (this.mediaPlayer != null) {
            mpSurface = new SurfaceTexture(textureId);
            mpSurface.setOnFrameAvailableListener(this);

            Surface surface = new Surface(mpSurface);

            this.mediaPlayer.setSurface(surface);
            this.mediaPlayer.setDataSource(AnalyticsApplication.getInstance(), Uri.parse(getTextureFilePath()));
            this.mediaPlayer.setScreenOnWhilePlaying(true);
            // With looping on, playback does not stop by itself at the end, so the restart in draw
            // only runs after a stop or a pause outside toggleMediaPlayback.
            this.mediaPlayer.setLooping(true);
            this.mediaPlayer.setOnErrorListener(this);
            this.mediaPlayer.setOnPreparedListener(this);

            // The local Surface wrapper is released once it has been handed to the player.
            surface.release();

            // Prepare asynchronously; onPrepared marks the player as ready
            this.mediaPlayer.prepareAsync();

            synchronized (this) {
                updateSurface = false;
            }
        } else {
            // Reached when createMediaPlayerInstance has not run or setMediaPlayer(null) cleared
            // the player.
            throw new IOException("Failed to initialize AR video object. Missing a media player instance!");
        }
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        return this.mediaPlayer;
    }

    @Override
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public boolean isMediaPlayerPrepared() {
        return this.mediaPlayer != null && this.mpPrepared;
    }

    @Override
    public void setMediaPlayerPrepared(boolean prepared) {
        this.mpPrepared = prepared;
    }

    @Override
    public boolean isMediaPlaying() {
        boolean result = false;

        if (this.mediaPlayer != null) {
            result = this.mediaPlayer.isPlaying();
        }

        return result;
    }

    @Override
    public void startMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    @Override
    public void stopMediaPlayer() {
        if (mediaPlayer != null && mediaPlayer.isPlaying() && mpPrepared) {
            mediaPlayer.pause();

            setSeekPosition(mediaPlayer.getCurrentPosition());
            mediaPlayer.seekTo(0);
        }
    }

    @Override
    public void releaseMediaPlayer() {
        if (this.mediaPlayer != null && mpPrepared) {
            mediaPlayer.stop();
            setSeekPosition(mediaPlayer.getCurrentPosition());
            mediaPlayer.release();
            mpPrepared = false;
        }
    }

    @Override
    public void resetMediaPlayer() {
        if (this.mediaPlayer != null && mpPrepared) {
            mediaPlayer.stop();
            setSeekPosition(mediaPlayer.getCurrentPosition());
            mediaPlayer.reset();
            mpPrepared = false;
        }
    }

    @Override
    public void setSeekPosition(int seekPosition) {
        this.seekPosition = seekPosition;
    }

    @Override
    public int getSeekPosition() {
        return this.seekPosition;
    }

    @Override
    public boolean isPlayOnce() {
        return false;
    }

    @Override
    public void setPlayOnce(boolean playOnce) {
        // NOOP
    }

    @Override
    public boolean toggleMediaPlayback() {
        boolean result = false;

        if (this.getMediaPlayer() != null) {
            if (this.getMediaPlayer().isPlaying()) {
                mpPaused = true;
                this.getMediaPlayer().pause();
            } else {
                mpPaused = false;
                result = true;
            }
        }

        return result;
    }
}
