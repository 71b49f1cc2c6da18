/*
 * Draws an outline mesh loaded from an OBJ asset as translucent lines in one solid colour, placed
 * in the AR scene from a pose. createOnGlThread reads the mesh and passes it to prepareMesh, which
 * uploads the vertex data and a fixed index list to GL buffers and builds a colour-only shader
 * program; both need a current GL context and must run before draw. setActive picks colour and
 * line width from the active and over-target flags. setPulseActive starts an alpha fade-in that
 * draw advances once per frame. setHidden turns drawing off entirely.
 */
package com.dradetra.magictags.surfaces.mesh;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.google.ar.core.Pose;
import com.dradetra.magictags.R;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.utils.FileHelper;
import com.dradetra.magictags.utils.ShaderUtils;
import com.dradetra.magictags.utils.mesh.Vector3;

import de.javagl.obj.Obj;
import de.javagl.obj.ObjData;
import de.javagl.obj.ObjReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class ThyngFocusPlane extends ThyngARObject {
	public final static String TAG = ThyngFocusPlane.class.getSimpleName();
	
	/**
	 * Widths passed to glLineWidth on each draw; a GL implementation may clamp them to its
	 * supported line-width range.
	 */
	private final static float LINE_WIDTH_INACTIVE = 20;
	private final static float LINE_WIDTH_ACTIVE = 5;
	private final static float LINE_WIDTH_TARGET = 40;

	/**
	 * RGBA components in 0..1; the active and inactive colours differ only in alpha (0.8 against
	 * 0.4), so with blending on the inactive outline shows more faintly.
	 */
	private final float[] activeMeshColor =  new float[] { 0.6f, 0.8f, 0.1f, 0.8f };
	private final float[] inactiveMeshColor =  new float[] { 0.6f, 0.8f, 0.1f, 0.4f };

	private final float[] activeTargetMeshColor =  new float[] { 0.0f,0.5167f, 1, 0.9f};
	
	private int colorUniformHandle;
	private float lineWidth = LINE_WIDTH_INACTIVE;
	
	private float[] meshColor = inactiveMeshColor.clone();
	/**
	 * Null means no pulse; otherwise a private clone of the inactive colour whose alpha draw
	 * raises, so the constant array itself is never changed.
	 */
	private float[] pulseActiveColor = null;

	/**
	 * Drawn with GL_LINES, so these four indices give two segments, vertex 0 to 1 and vertex 2 to
	 * 3; the face indices read from the OBJ are not what draw uses.
	 */
	private short[] drawOrder = new short[]{0, 1, 2, 3 };

	boolean active = false;
	boolean hidden = false;
	boolean overTargetImage = false;

	public boolean isActive() {
		return active;
	}
	
	/**
	 * Three cases: active over a target gives the blue colour and width 40, active alone gives
	 * green at alpha 0.8 and width 5, and inactive gives alpha 0.4 and width 20. Because
	 * overTargetImage is read here, it must be set before this call to have any effect.
	 */
	public void setActive(boolean active) {
		this.active = active;
		if (this.overTargetImage&&active) {
			meshColor = activeTargetMeshColor.clone();
			lineWidth = LINE_WIDTH_TARGET;
		} else if (active) {
			meshColor = activeMeshColor.clone();
			lineWidth = LINE_WIDTH_ACTIVE;
		} else {
			meshColor = inactiveMeshColor.clone();
			lineWidth = LINE_WIDTH_INACTIVE;
		}
	}
	
	public boolean isHidden() {
		return this.hidden;
	}
	
	public void setHidden(boolean hidden) {
		this.hidden=hidden;
	}

	public boolean isOverTargetImage() {
		return this.overTargetImage;
	}

	/**
	 * Only stores the flag; colour and width change on the next setActive call.
	 */
	public void setOverImageTarget(final boolean overImageTarget) {
		this.overTargetImage = overImageTarget;
	}

	/**
	 * The pose becomes a 4x4 column-major matrix used as the parent transform, and the mesh scale
	 * is set to poseTargetX on X and poseTargetY on Z with Y left at 1.
	 */
	public void changeFocusForImageTarget(final Pose  pose, final float poseTargetX,final float poseTargetY) {
		float[] modelPose = new float[16];//TODO: Reuse
		pose.toMatrix(modelPose, 0);
		this.setMeshParentMatrix(modelPose);

		this.setMeshScale(new Vector3(poseTargetX, 1f, poseTargetY));
	}

	
	public boolean isPulseActive() {
		return this.pulseActiveColor != null;
	}
	
	/**
	 * Each call with true restarts the fade from alpha 0.4, even while a pulse is already running.
	 */
	public void setPulseActive(boolean active) {
		if (active) {
			pulseActiveColor = inactiveMeshColor.clone();
		} else {
			pulseActiveColor = null;
		}
	}
	
	/**
	 * Loads the OBJ mesh from the assets and prepares it for drawing without a texture.
	 */
	@Override
	public void createOnGlThread(Context context, String meshFileName, String textureFileName) throws IOException {
		Obj mesh;
		// try-with-resources closes the asset stream even when parsing throws; the IOException
		// still reaches the caller.
		try (InputStream objInputStream = context.getAssets().open(meshFileName)) {
			mesh = ObjReader.read(objInputStream);
		}
		// Texture coordinates are read with two components each and faces as three indices each,
		// and the result is stored as the mesh data for prepareMesh.
		ThyngMeshObject exteriorMeshObject = new ThyngMeshObject(ObjData
				.getVertices(mesh), ObjData.getNormals(mesh), ObjData
				.getTexCoords(mesh, 2), ObjData.getFaceVertexIndices(mesh,3));
		exteriorMeshObject.setNumVertex(mesh.getNumVertices());
		exteriorMeshObject.setNumFaces(mesh.getNumFaces());

		// A null texture path makes prepareMesh skip the texture upload.
		this.prepareMesh(exteriorMeshObject ,null);
	}

	/** Method to setup mesh attributes and texture. */
	@Override
	public void prepareMesh(ThyngMeshObject objectFile, String textureFilePath) throws IOException {

		// The shader sources are loaded through the application-wide context, not the context
		// given to createOnGlThread.
		Context context = AnalyticsApplication.getInstance();

		// The flag is cleared first and set again only as the last step, so it stays false if any
		// step in between throws.
		this.setPrepared(false);
		this.setMeshData(objectFile);
		this.setTextureFilePath(textureFilePath);
		this.setObjectType(objectFile.getObjectType());
		this.setNumVerticies(objectFile.getNumVertex());
		this.setNumFaces(objectFile.getNumFaces());
		
		/** Generating Texture **/
		if (textureFilePath !=null) {
			/** Reading Bitmap from file **/
			final Bitmap textureBitmap = FileHelper.fetchTextureMapFromFile(this.getTextureFilePath());
			/** Generate OpenGL ES texture */
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			// texImage2D copies the bitmap into GL, which is why the bitmap can be recycled right
			// after mipmaps are generated.
			GLES20.glGenTextures(this.textures.length, this.textures, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textures[0]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textureBitmap, 0);
			GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			textureBitmap.recycle();
			ShaderUtils.checkGLError(TAG, "Texture loading");
		}

		/** Applying Vertex Attribs */
		FloatBuffer mObjectMeshVertices = (FloatBuffer) (this.getMeshData().getVertices());
		/** Applying Texture Coords */
		FloatBuffer mObjectMeshTexCoords = (FloatBuffer) (this.getMeshData().getTexCoords());
		/** Applying Normals */
		FloatBuffer mObjectMeshNormals = (FloatBuffer) (this.getMeshData().getNormals());
		/** Applying Index buffer **/
		ByteBuffer dlb = ByteBuffer.allocateDirect(drawOrder.length * 2);
		// GL reads the buffer as raw bytes, so the shorts must be in the platform's native byte
		// order.
		dlb.order(ByteOrder.nativeOrder());
		ShortBuffer mObjectDrawBuffer = dlb.asShortBuffer();
		// put leaves the position at 4; it is reset to 0 so that glBufferData uploads from the
		// first index.
		mObjectDrawBuffer.put(drawOrder);
		((Buffer) mObjectDrawBuffer).position(0);

		// Create the OpenGL buffers so we can populate them
		int[] buffers = new int[2];
		GLES20.glGenBuffers(2, buffers, 0);
		this.vertexBufferId = buffers[0];
		this.indexBufferId = buffers[1];

		verticesBaseAddress = 0;
		// One array buffer holds positions, then texture coordinates, then normals, at 4 bytes per
		// float. For example, 4 vertices give 12 position floats, so texture coordinates start at
		// byte 48; 8 texture floats put normals at byte 80; 12 normal floats make 128 bytes in
		// total.
		texCoordsBaseAddress = verticesBaseAddress + 4 * mObjectMeshVertices.limit();
		normalsBaseAddress = texCoordsBaseAddress + 4 * mObjectMeshTexCoords.limit();
		final int totalBytes = normalsBaseAddress + 4 * mObjectMeshNormals.limit();
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,  this.vertexBufferId);
		// The store is first allocated empty at the full size, then each region is filled at its
		// own offset.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, totalBytes, null,GLES20.GL_STATIC_DRAW);
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, verticesBaseAddress, 4 * mObjectMeshVertices.limit(), mObjectMeshVertices);
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, texCoordsBaseAddress, 4 * mObjectMeshTexCoords.limit(), mObjectMeshTexCoords);
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, normalsBaseAddress, 4 * mObjectMeshNormals.limit(),  mObjectMeshNormals);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		// Load 3D faces.
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.indexBufferId);
		// Four shorts here, so 8 bytes are uploaded.
		this.indexCount = mObjectDrawBuffer.limit();
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 2 * this.indexCount,
				mObjectDrawBuffer, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

		ShaderUtils.checkGLError(TAG, "OBJ buffer load");

		//Loading Basic Solid Color Shader
		final int vertexShader = ShaderUtils.loadGLShader(TAG, context,GLES20.GL_VERTEX_SHADER, R.raw.simple_color_vertex);
		final int fragmentShader = ShaderUtils.loadGLShader(TAG, context, GLES20.GL_FRAGMENT_SHADER, R.raw.simple_color_fragment);
		
		this.program = GLES20.glCreateProgram();
		GLES20.glAttachShader(this.program, vertexShader);
		GLES20.glAttachShader(this.program, fragmentShader);
		GLES20.glLinkProgram(this.program);
		GLES20.glUseProgram(this.program);
		ShaderUtils.checkGLError(TAG, "Program creation");
        

        this.positionAttribute = GLES20.glGetAttribLocation(this.program, "a_Position");
        this.modelViewProjectionUniform  = GLES20.glGetUniformLocation(this.program, "u_ModelViewProjection");

		colorUniformHandle = GLES20.glGetUniformLocation(this.program, "u_Color");
		ShaderUtils.checkGLError(TAG, "Program parameters");

		this.initializeMeshMatricies();
        
        this.setPrepared(true);
	}
	
	@Override
	public void draw(float[] cameraView, float[] cameraPerspective, float colorCorrectionRgba) {

		
		// When hidden, no GL state is touched and an active pulse does not advance.
		if (hidden==false) {
			/** Applying model transformation */
			this.applyMeshTransformations();
	
			ShaderUtils.checkGLError(TAG, "Before draw");
	
			float[] modelView = new float[16];
			Matrix.setIdentityM(modelView, 0);
			
			// Android's multiplyMM computes lhs times rhs for column vectors, so the result is
			// projection times view times model and the model transform is applied to a vertex
			// first.
			Matrix.multiplyMM(this.modelViewMatrix, 0, cameraView, 0,
					this.modelMatrix, 0);
			Matrix.multiplyMM(this.modelViewProjectionMatrix, 0, cameraPerspective, 0,
					this.modelViewMatrix, 0);
			
			GLES20.glUseProgram(this.program);

			// Set the vertex positions.
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,  this.vertexBufferId);
			// Three tightly packed floats per vertex, read at an offset into the bound VBO. The
			// attribute keeps its buffer binding after the buffer is unbound.
			GLES20.glVertexAttribPointer(this.positionAttribute, 3, GLES20.GL_FLOAT,
					false, 0, verticesBaseAddress);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			
			GLES20.glUniformMatrix4fv(this.modelViewProjectionUniform, 1, false, this.modelViewProjectionMatrix, 0);
			
			// Enable vertex arrays
			GLES20.glEnableVertexAttribArray(this.positionAttribute);
	
			// disable writing to depth buffer
			GLES20.glDepthMask(false);
			// Standard alpha blending: the result is source times alpha plus destination times one
			// minus alpha. Depth writes are turned off just before this, so the translucent lines
			// do not hide anything drawn later behind them.
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	
			// The colour is sent before the alpha is raised, so successive frames draw at alpha
			// 0.4, 0.44 and so on. After about ten increments the alpha passes 0.8 and the pulse
			// clears itself, and the next frame uses meshColor without any further call.
			if (this.isPulseActive()) {
				GLES20.glUniform4fv(this.colorUniformHandle, 1, this.pulseActiveColor, 0);
				this.pulseActiveColor[3] +=  0.04f;
				if (this.pulseActiveColor[3] > 0.8f) {
					this.pulseActiveColor = null;
				}
			} else {
				GLES20.glUniform4fv(this.colorUniformHandle, 1, this.meshColor, 0);
			}
			
			
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,this.indexBufferId);
			// Line width is global GL state, so it is set on every draw.
			GLES20.glLineWidth(this.lineWidth); //Dependent on Active/Target
			GLES20.glDrawElements(GLES20.GL_LINES, this.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
			
			// Blend and the depth mask are restored for later draws.
			GLES20.glDisable(GLES20.GL_BLEND);
			GLES20.glDepthMask(true);

			// Disabled so that later programs do not read this attribute array.
			GLES20.glDisableVertexAttribArray(this.positionAttribute);
			
			ShaderUtils.checkGLError(TAG, "After draw");
		}
	
	}		
}
