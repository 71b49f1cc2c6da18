/*
 * Holds the CPU-side data of a mesh: vertex, normal and texture-coordinate float buffers and an
 * int index buffer, with position, rotation and scale arrays, model, model-view and
 * model-view-projection matrices, and vertex and face counts. getBuffer exposes the four buffers
 * by type to the MeshObject base. The copy constructor makes views over another mesh's buffers
 * without copying their contents. convertIntToShortBuffer narrows indices for drawing with
 * GL_UNSIGNED_SHORT.
 */
package com.dradetra.magictags.surfaces.mesh;

import android.opengl.Matrix;

import com.dradetra.magictags.utils.BoundingBox;
import com.dradetra.magictags.utils.MeshObject;
import com.dradetra.magictags.utils.mesh.MeshMaterial;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class ThyngMeshObject extends MeshObject {
	private static final String TAG = ThyngMeshObject.class.getSimpleName();
	protected static final int COORDS_PER_VERTEX = 3;
	  
	 /**
	  * Callback carrying the AR object and a flag for whether its preparation succeeded.
	  */
	 public interface ARObjectPrepareCompleteListener {
		public void OnARObjectPrepareComplete(final ThyngARObject arObjectReference, boolean success);
	} 
	 
	/** Basic Mesh **/
	private FloatBuffer vertexBuffer = null;
	private FloatBuffer vertexNormalsBuffer = null;
	private FloatBuffer texCoordsBuffer;
	private IntBuffer drawOrderBuffer = null;

	private ThyngObjectType objectType;

	protected float[] position = new float[] { 0.0f, 0.0f, 0.0f };
	protected float[] rotation = new float[] { 0.0f, 0.0f, 0.0f };
	protected float[] scale = new float[] { 1.0f, 1.0f, 1.0f };

	/**
	 * Every constructor starts modelMatrix as identity. The other two matrices are outputs filled
	 * at draw time, as ThyngFocusPlane.draw does.
	 */
	protected final float[] modelMatrix = new float[16];
	protected final float[] modelViewMatrix;
	protected final float[] modelViewProjectionMatrix;

	/**
	 * Set separately from the buffers and never derived from their sizes.
	 */
	protected  int numVertices;
	protected int numFaces;

	private MeshMaterial material;
	private BoundingBox boundingBox;
	private String meshUrl;
	private  boolean prepared;

	public ThyngMeshObject() {
		Matrix.setIdentityM(modelMatrix, 0);
		
		modelViewMatrix = new float[16];
		modelViewProjectionMatrix = new float[16];
	}
	
	/**
	 * Copy Constructor
	 */
	public ThyngMeshObject(ThyngMeshObject thyngMeshObject) {
		// All four source buffers must be non-null. The duplicates share contents with the source,
		// so writing data through one mesh shows in the other, but positions are independent and
		// reset sets them to 0. Material, bounding box, URL, prepared flag and transforms are not
		// copied.
		Matrix.setIdentityM(modelMatrix, 0);
		modelViewMatrix = new float[16];
		modelViewProjectionMatrix = new float[16];

		this.vertexBuffer = ((FloatBuffer) thyngMeshObject.getVertices()).duplicate();
		this.vertexNormalsBuffer = ((FloatBuffer) thyngMeshObject.getNormals()).duplicate();
		this.texCoordsBuffer = ((FloatBuffer) thyngMeshObject.getTexCoords()).duplicate();
		this.drawOrderBuffer = ((IntBuffer) thyngMeshObject.getIndices()).duplicate();
		this.reset();

		this.objectType = thyngMeshObject.getObjectType();
		this.numVertices = thyngMeshObject.getNumVertex();
		this.numFaces = thyngMeshObject.getNumFaces();
	}
	
	/**
	 * Leaves the index buffer null, so getBuffer with BUFFER_TYPE_INDICES returns null.
	 */
	public ThyngMeshObject(FloatBuffer vertexBuffer, FloatBuffer vertexNormalsBuffer,FloatBuffer texCoordsBuffer) {
		Matrix.setIdentityM(modelMatrix, 0);
		modelViewMatrix = new float[16];
		modelViewProjectionMatrix = new float[16];
		
		this.vertexBuffer = vertexBuffer;
		this.vertexNormalsBuffer = vertexNormalsBuffer;
		this.texCoordsBuffer = texCoordsBuffer;
	}

	public ThyngMeshObject(FloatBuffer vertexBuffer, FloatBuffer vertexNormalsBuffer,FloatBuffer texCoordsBuffer, IntBuffer drawOrderBuffer) {
		Matrix.setIdentityM(modelMatrix, 0);
		modelViewMatrix = new float[16];
		modelViewProjectionMatrix = new float[16];
		
		this.vertexBuffer = vertexBuffer;
		this.vertexNormalsBuffer = vertexNormalsBuffer;
		this.texCoordsBuffer = texCoordsBuffer;
		this.drawOrderBuffer = drawOrderBuffer;
	}
	

	/** Abstract Methods implemented from MeshObject Class **/

	@Override
	public int getNumObjectVertex() {
		return 0;
	}

	@Override
	public int getNumObjectIndex() {
		return 0;
	}

	@Override
	public Buffer getBuffer(BUFFER_TYPE buffer_type) {
		Buffer result = null;
		// Any type not listed returns null.
		switch (buffer_type) {
			case BUFFER_TYPE_VERTEX:
				result = vertexBuffer;
				break;
			case BUFFER_TYPE_TEXTURE_COORD:
				result = texCoordsBuffer;
				break;
			case BUFFER_TYPE_INDICES:
				result = drawOrderBuffer;
				break;
			case BUFFER_TYPE_NORMALS:
				result = vertexNormalsBuffer;
				break;
			default:
				break;
		}

		return result;
	}

	/**
	 * Sets each buffer's position to 0 and discards its mark so that the next reader starts at the
	 * first element.
	 */
	public void reset() {
		((Buffer) vertexBuffer).rewind();
		((Buffer) vertexNormalsBuffer).rewind();
		((Buffer) texCoordsBuffer).rewind();
		((Buffer) drawOrderBuffer).rewind();
	}
	
	/**
	 * Allocates for the whole limit but copies only from the current position onward, and leaves
	 * the source at its limit. GL_UNSIGNED_SHORT reads the bits as unsigned, so indices up to
	 * 65535 survive the cast, but 65536 becomes 0.
	 */
	public static ShortBuffer convertIntToShortBuffer(final IntBuffer ibuffer) {
		ShortBuffer sbuffer = ByteBuffer
		.allocateDirect(ibuffer.limit() * 2)
		.order(ByteOrder.nativeOrder()).asShortBuffer();
		while(ibuffer.hasRemaining()){
			sbuffer.put((short)ibuffer.get());
		}
		((Buffer) sbuffer).rewind();
		return sbuffer;
	}

	/** Set mesh attributes **/
	
	public void setVertexBuffer(FloatBuffer vertexBuffer) {
		this.vertexBuffer = vertexBuffer;
	}
	
	public void setVertexNormalsBuffer(FloatBuffer vertexNormalsBuffer) {
		this.vertexNormalsBuffer = vertexNormalsBuffer;
	}

	public void setTextureCoordsBuffer(FloatBuffer texCoordsBuffer) {
		this.texCoordsBuffer = texCoordsBuffer;
	}

	public void setDrawOrderBuffer(IntBuffer drawOrderBuffer) {
		this.drawOrderBuffer = drawOrderBuffer;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public void setPrepared(boolean prepared) {
		this.prepared = prepared;
	}

	public ThyngObjectType getObjectType() { return objectType; }

	public void setObjectType(ThyngObjectType objectType) { this.objectType = objectType; }

	public int getNumFaces() {
		return numFaces;
	}

	public void setNumFaces(int numFaces) {
		this.numFaces = numFaces;
	}

	public int getNumVertex() {
		return numVertices;
	}

	public void setNumVertex(int numVertices) {
		this.numVertices = numVertices;
	}

}
