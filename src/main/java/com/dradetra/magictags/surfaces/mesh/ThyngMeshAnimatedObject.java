/*
 * Extends the mesh data holder with skinning data: per-vertex joint ids and weights, a joint tree
 * under rootJoint, an Animation, and the scene node and parent chain the mesh hangs from. The copy
 * constructor duplicates the joint and weight buffers, so the copy has its own positions over the
 * same contents, and it shares the joint, animation and node references. getJointTransforms
 * flattens the joint tree into an array indexed by joint index. setParents caches the product of
 * the parents' local transforms, while calculateParentAnimationMatrix recomputes the animated
 * product on each call.
 */
package com.dradetra.magictags.surfaces.mesh;

import android.opengl.Matrix;

import com.dradetra.magictags.utils.animation.Animation;
import com.dradetra.magictags.utils.services.collada.entities.Joint;
import com.dradetra.magictags.utils.services.collada.entities.SceneNode;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

public class ThyngMeshAnimatedObject extends ThyngMeshObject {
    
    private String dataId;

    private Joint rootJoint;
    /**
     * Sizes the array built by getJointTransforms, so it must be larger than every joint index in
     * the tree, or addJointsToArray throws ArrayIndexOutOfBoundsException.
     */
    private int jointCount=0;

    private FloatBuffer jointIds;
    private FloatBuffer vertexWeigths;
    
    private SceneNode localNode;
    private float[] localTransform;
    private float[] localParentTransform;
    private List<SceneNode> parents;
    private Animation animation;
    
    public ThyngMeshAnimatedObject() {
    }

    /**
     * duplicate gives independent position and limit over shared contents, and the rewind makes
     * reads start at 0. The node and parents go through their setters so that localTransform and
     * localParentTransform are recomputed. A source that is a plain ThyngMeshObject leaves all
     * skin fields null and both transform caches null.
     */
    public ThyngMeshAnimatedObject(ThyngMeshObject thyngMesh) {
        super(thyngMesh);
        if (thyngMesh instanceof ThyngMeshAnimatedObject) {
            if (((ThyngMeshAnimatedObject) thyngMesh).getVertexWeights() != null) {
                this.vertexWeigths = ((ThyngMeshAnimatedObject) thyngMesh).getVertexWeights().duplicate();
                ((Buffer) this.vertexWeigths).rewind();
            }
            if (((ThyngMeshAnimatedObject) thyngMesh).getJointIds() != null) {
                this.jointIds = ((ThyngMeshAnimatedObject) thyngMesh).getJointIds().duplicate();
                ((Buffer) this.jointIds).rewind();
            }
            this.dataId =  ((ThyngMeshAnimatedObject) thyngMesh).dataId;
            this.rootJoint = ((ThyngMeshAnimatedObject) thyngMesh).rootJoint;
            this.jointCount = ((ThyngMeshAnimatedObject) thyngMesh).jointCount;
            this.animation = ((ThyngMeshAnimatedObject) thyngMesh).animation;
			
            
            this.setLocalNode(((ThyngMeshAnimatedObject) thyngMesh).getLocalNode());
            this.setParents(((ThyngMeshAnimatedObject) thyngMesh).getParents());
            
            
        }
    }

    public ThyngMeshAnimatedObject(final FloatBuffer vertices, final FloatBuffer normals, final FloatBuffer texCoords) {
        super(vertices,normals,texCoords);
    }

    public ThyngMeshAnimatedObject(final FloatBuffer vertices, final FloatBuffer normals, final FloatBuffer texCoords, final IntBuffer drawOrder) {
        super(vertices,normals,texCoords,drawOrder);
    }

    /**
     * An identity matrix is passed as the starting transform to calcInverseBindTransform and is
     * not kept afterwards. The method returns this so calls can be chained.
     */
    public ThyngMeshAnimatedObject setRootJoint(Joint rootJoint, int jointCount) {
        this.rootJoint = rootJoint;
        this.jointCount = jointCount;
        float[] bindTransform = new float[16];
        Matrix.setIdentityM(bindTransform, 0);
        rootJoint.calcInverseBindTransform(bindTransform);
        return this;
    }

    @Override
    public void reset() {
        // Also rewinds the skin buffers, skipping any that are null.
        super.reset();
        if (jointIds != null) {
            ((Buffer) jointIds).rewind();
        }
        if (vertexWeigths != null) {
            ((Buffer) vertexWeigths).rewind();
        }
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public int getJointCount() {
        return jointCount;
    }

    public ThyngMeshAnimatedObject setJointCount(int jointCount) {
        this.jointCount = jointCount;
        return this;
    }

    public ThyngMeshAnimatedObject setJointIds(FloatBuffer jointIds) {
        this.jointIds = jointIds;
        return this;
    }

    public FloatBuffer getJointIds() {
        return this.jointIds;
    }


     public ThyngMeshAnimatedObject setVertexWeights(FloatBuffer vertexWeigths) {
        this.vertexWeigths = vertexWeigths;
        return this;
    }

     public FloatBuffer getVertexWeights() {
         return this.vertexWeigths;
     }
     
	public SceneNode getLocalNode() {
		return this.localNode;
	}

	public void setLocalNode(SceneNode localNode) {
		// A null node, or a node without a local transform, clears localNode and falls back to
		// identity, so localTransform is non-null after any call.
		if(localNode == null ||localNode.getLocalTransform() == null) { 
			this.localNode = null;
			this.localTransform = new float[16];
			Matrix.setIdentityM(this.localTransform, 0);
		} else {
			this.localNode=localNode;
			this.localTransform = localNode.getLocalTransform();
		}
	}
	
	public boolean hasParentNodes() {
		return(this.parents!=null&&!this.parents.isEmpty());
	}
	public List<SceneNode> getParents() {
		return parents;
	}

	public void setParents(List<SceneNode> parents) {
		this.parents = parents;
		// The product is computed here once, so later changes to the list or to a parent's
		// transform are not reflected until setParents is called again.
		this.localParentTransform = calculateParentListMatrix();
	}

	public float[] getLocalTransform() {
		return this.localTransform;
	}
	
	public float[] getLocalParentTransform() {
		return this.localParentTransform;
	}
	
    public ThyngMeshAnimatedObject doAnimation(Animation animation) {
    	this.animation = animation;
    	return this;
    }

    public Animation getAnimation() {
    	return this.animation;
    }


    public float getAnimationLength() {
        // Zero when no animation is set, and the same for the keyframe count below.
        return this.animation != null ? this.animation.getLength() : 0;
    }

    public int getNumKeyframes() {
    	return this.animation != null ? this.animation.getNumKeyframes() : 0;
    }

	public Joint getRootJoint() {
		return this.rootJoint;
	}
    
    public float[][] getJointTransforms() {
        float[][] jointMatrices = null;
        // Returns null without a root joint. Otherwise every slot starts as identity and joints in
        // the tree overwrite their own slot. For example, with jointCount 3 and a tree holding
        // indices 0 and 2, slot 1 stays identity.
        if (rootJoint != null) {
            jointMatrices = new float[jointCount][16];
            for (int i=0; i< jointMatrices.length; i++) {
                Matrix.setIdentityM(jointMatrices[i], 0);
            }
            addJointsToArray(this.rootJoint, jointMatrices);
        }
        return jointMatrices;
    }


    /**
     * Depth-first and pre-order. Each slot receives the array returned by getAnimatedTransform,
     * and a repeated index keeps the last one visited.
     */
    private void addJointsToArray(final Joint headJoint, float[][] jointMatrices) {
        jointMatrices[headJoint.index] = headJoint.getAnimatedTransform();
        for (final Joint childJoint : headJoint.children) {
            addJointsToArray(childJoint, jointMatrices);
        }
    }
    /**
     * Multiplies in list order, P0 times P1 through Pn, so with column vectors the last entry is
     * applied to a point first and the list order decides the result. Android's multiplyMM result
     * must not overlap its inputs, which is why the left operand is cloned.
     */
    public float[] calculateParentListMatrix() {
    	float[] parentMatrix = new float[16];
    	Matrix.setIdentityM(parentMatrix,0);
    	if (this.parents!=null&&!this.parents.isEmpty()) {
    		for (int i = 0; i< this.parents.size(); i++) {
    			final SceneNode parent = this.parents.get(i);
    			Matrix.multiplyMM(parentMatrix,  0, parentMatrix.clone(), 0 , parent.getLocalTransform(),0);
    		}
    	}
    	return parentMatrix;
    }

    /**
     * Same product built from animated transforms; it is not cached, so each call reflects the
     * current animation pose.
     */
    public float[] calculateParentAnimationMatrix() {
        float[] parentMatrix = new float[16];
        Matrix.setIdentityM(parentMatrix,0);
        if (this.parents!=null&&!this.parents.isEmpty()) {
            for (int i = 0; i< this.parents.size(); i++) {
                final SceneNode parent = this.parents.get(i);
                Matrix.multiplyMM(parentMatrix,  0, parentMatrix.clone(), 0 , parent.getAnimatedTransform(),0);
            }
        }
        return parentMatrix;
    }

}
