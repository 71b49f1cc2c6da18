package com.dradetra.magictags.surfaces.mesh;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.dradetra.magictags.R;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.utils.BoundingBox;
import com.dradetra.magictags.utils.FileHelper;
import com.dradetra.magictags.utils.ShaderUtils;
import com.dradetra.magictags.utils.animation.ColladaAnimator;
import com.dradetra.magictags.utils.mesh.Vector3;
import com.dradetra.magictags.utils.services.collada.entities.SceneNode;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import timber.log.Timber;

/**
 * Renders a single Collada mesh. Skinned meshes pass their vertex weights, joint ids
 * and joint transforms to the vertex shader.
 */
public class ThyngARColladaSubObject extends ThyngARObject {

  //animated collada mesh data
  private ColladaAnimator animator = new ColladaAnimator();
  /**
   * Stays null here; nothing in this class reads or assigns it.
   */
  private float[] initialAnimatedTransform = null;

  /**
   * Allocates and initializes OpenGL resources needed for rendering.
   *
   * @param objectFile          Mesh data of the object
   * @param textureFile         Full path to file on disk
   **/
  @Override
  public void prepareMesh(ThyngMeshObject objectFile, String textureFile) throws IOException {
    // Passing a null bitmap makes prepareMeshAssets load the texture from textureFile.
    prepareMeshAssets(objectFile, textureFile, null);
  }

  /**
   * Allocates and initializes OpenGL resources needed for rendering.
   *
   * @param objectFile          Mesh data of the object
   * @param textureFile         Full path to the texture file on disk, used to load the texture
   *                              when textureBitmap is null
   * @param textureBitmap       Bitmap texture map
   **/
  public void prepareMeshAssets(ThyngMeshObject objectFile, String textureFile, Bitmap textureBitmap) throws IOException {
    Context context = AnalyticsApplication.getInstance();

    // Cleared first so that, if any step below throws, the object stays marked as not prepared.
    setPrepared(false);
    setMeshData(objectFile);
    setTextureFilePath(textureFile);
    setObjectType(objectFile.getObjectType());
    setNumVerticies(objectFile.getNumVertex());
    setNumFaces(objectFile.getNumFaces());

    // A supplied bitmap wins over the file path; with neither, no texture is created and
    // textures[0] keeps whatever it held.
    if (textureBitmap == null && textureFile != null) {
      textureBitmap = FileHelper.fetchTextureMapFromFile(getTextureFilePath());
    }

    if (textureBitmap != null) {
      // Read the texture.
      textureHeight = textureBitmap.getHeight();
      textureWidth = textureBitmap.getWidth();
      // Width over height, e.g. a 1024x512 bitmap gives 2.0.
      textureAspectRatio = (float)textureWidth / (float)textureHeight;

      // blend the different alphas that make up the final one
      GLES30.glEnable(GLES30.GL_BLEND);
      GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);

      GLES30.glEnable(GLES30.GL_DEPTH_TEST);
      GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
      GLES30.glGenTextures(textures.length, textures, 0);
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[0]);

      // The mipmap min filter needs the mip chain, which is why glGenerateMipmap follows the
      // upload.
      GLES30.glTexParameteri(
          GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR);
      GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
      
      // Load the bitmap into the bound texture.
      GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, textureBitmap, 0);
      GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);
      // Unbinds so later texture calls on unit 0 cannot change this texture by accident.
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
      ShaderUtils.checkGLError(TAG, "Texture loading");
    }

    // Read the indices Buffer
    IntBuffer wideIndices = (IntBuffer) getMeshData().getIndices();
    if(wideIndices != null) {
      wideIndices.rewind();
      // The index count is the buffer limit after rewind, so every stored index is drawn; with no
      // indices it keeps its old value.
      indexCount = wideIndices.limit();
    }

    // Vertex weights select the skinning shader; getAnimatedMeshData returns null for mesh data
    // that is not a ThyngMeshAnimatedObject, and that throws here.
    final int vertexShaderId = (getAnimatedMeshData().getVertexWeights() != null) ? R.raw.collada_vertex : R.raw.object_vertex;

    // Compile shader sources
    final int vertexShader = ShaderUtils.loadGLShader(TAG, context, GLES30.GL_VERTEX_SHADER, vertexShaderId);
    final int fragmentShader =
        ShaderUtils.loadGLShader(
            TAG, context, GLES30.GL_FRAGMENT_SHADER, R.raw.object_fragment);

    program = GLES30.glCreateProgram();
    GLES30.glAttachShader(program, vertexShader);
    GLES30.glAttachShader(program, fragmentShader);
    GLES30.glLinkProgram(program);
    // The program must be in use before its uniforms and attributes are looked up and set.
    GLES30.glUseProgram(program);

    ShaderUtils.checkGLError(TAG, "Program creation");

    modelViewUniform = GLES30.glGetUniformLocation(program, "u_ModelView");
    modelViewProjectionUniform = GLES30.glGetUniformLocation(program, "u_ModelViewProjection");

    positionAttribute = GLES30.glGetAttribLocation(program, "a_Position");
    normalAttribute = GLES30.glGetAttribLocation(program, "a_Normal");
    texCoordAttribute = GLES30.glGetAttribLocation(program, "a_TexCoord");

    textureUniform = GLES30.glGetUniformLocation(program, "u_Texture");

    lightingParametersUniform = GLES30.glGetUniformLocation(program, "u_LightingParameters");
    materialParametersUniform = GLES30.glGetUniformLocation(program, "u_MaterialParameters");

    ShaderUtils.checkGLError(TAG, "Program parameters");

    initializeMeshMatricies();

    setPrepared(true);
    Timber.i("Collada mesh prepared!!!");
  }

  @Override
  protected void applyMeshTransformations() {
    // Reset the model matrix.
    Matrix.setIdentityM(modelMatrix, 0);

    // The parent matrix is offset by a zero vector; only the later steps use position, rotation
    // and scale.
    updateModelPositionMatrix(meshParentMatrix, new Vector3(0f, 0f, 0f));
    if (meshPosition != null) {
      // Order is translate, rotate, then scale, each applied to modelMatrix in turn.
      updateModelPositionMatrix(modelMatrix, meshPosition);
    }
    if (meshRotation != null) {
      updateModelRotateMatrix(modelMatrix, meshRotation.getX(), meshRotation.getY(), meshRotation.getZ());
    }
    if (meshScale != null) {
      updateScaleMatrix(modelMatrix, meshScale);
    }

    dimSelectionHighlight();
  }

  /**
   * Draw Mesh Object with respect to camera view and light intensity  
   */
  @Override
  public void draw(float[] cameraView, float[] cameraPerspective, float lightIntensity) {

    // The animator advances first, so the joint transforms and node transforms read below belong
    // to this frame.
    ThyngMeshAnimatedObject animatedData = getAnimatedMeshData();
    animator.update(animatedData);
    applyMeshTransformations();

    GLES30.glUseProgram(program);
    int in_weightsHandle = -1;
    int in_jointIndicesHandle = -1;

    // Skinned mesh: pass weights, joint ids and joint transforms to the shader
    if (animatedData.getVertexWeights() != null) {

      // Fetch the array of weights for each vertice from the shader program
      in_weightsHandle = GLES30.glGetAttribLocation(program, "in_weights");
      ShaderUtils.checkGLError(TAG, "glGetAttribLocation");
      // A missing attribute means the shader does not match the skinned data, so drawing stops
      // instead of showing unskinned geometry.
      if(in_weightsHandle < 0)
        throw new RuntimeException("handle 'in_weights' not found");
      GLES30.glEnableVertexAttribArray(in_weightsHandle);
      ShaderUtils.checkGLError(TAG, "glEnableVertexAttribArray");
      animatedData.getVertexWeights().position(0);
      // Three floats per vertex with a stride of 0 means tightly packed, so weights and joint ids
      // must each hold three entries per vertex.
      GLES30.glVertexAttribPointer(in_weightsHandle, 3, GLES30.GL_FLOAT, false, 0, animatedData.getVertexWeights());
      ShaderUtils.checkGLError(TAG, "glVertexAttribPointer");

      // Fetch the array of joints for each vertice from the shader program
      in_jointIndicesHandle = GLES30.glGetAttribLocation(program, "in_jointIndices");
      ShaderUtils.checkGLError(TAG, "glGetAttribLocation");
      if(in_jointIndicesHandle < 0)
        throw new RuntimeException("handle 'in_jointIndicesHandle' not found");
      GLES30.glEnableVertexAttribArray(in_jointIndicesHandle);
      ShaderUtils.checkGLError(TAG, "glEnableVertexAttribArray");
      animatedData.getJointIds().position(0);
      // Joint ids are sent as floats, not integers, so the shader must read them as floats.
      GLES30.glVertexAttribPointer(in_jointIndicesHandle, 3, GLES30.GL_FLOAT, false, 0, animatedData.getJointIds());
      ShaderUtils.checkGLError(TAG, "glVertexAttribPointer");

      // Upload each joint transform to its uniform slot
      float[][] jointTransforms = animatedData.getJointTransforms();
      // Each slot is looked up by name, e.g. "jointTransforms[2]"; more joints than the shader
      // array holds throws.
      for(int i=0;i<jointTransforms.length; i++) {
        float[] matrix = jointTransforms[i];
        final int jointTransformsHandle = GLES30.glGetUniformLocation(program,  "jointTransforms[" + i + "]");
        if(jointTransformsHandle < 0)
          throw new RuntimeException("handle 'jointTransformsHandle[" + i + "]' not found");
        ShaderUtils.checkGLError(TAG, "glGetUniformLocation");
        GLES30.glUniformMatrix4fv(jointTransformsHandle, 1, false, matrix, 0);
      }

    } else {
      // Apply the parent animation matrix to the model
      float[] parentLocalBindMatrix = animatedData.calculateParentAnimationMatrix();

      // A static mesh follows its parent joint's animation instead of being skinned.
      Matrix.multiplyMM(modelMatrix, 0, modelMatrix.clone(), 0, parentLocalBindMatrix, 0);
    }

    // If local node is set, apply its animated transform
    SceneNode modelNode = animatedData.getLocalNode();
    if(modelNode != null) {
      // Both branches apply the local node's animated transform last, after the parent or skinning
      // step.
      Matrix.multiplyMM(modelMatrix, 0, modelMatrix.clone(), 0, modelNode.getAnimatedTransform(), 0);
    }

    // Set modelview for the mesh object
    Matrix.multiplyMM(modelViewMatrix, 0, cameraView, 0, modelMatrix, 0);

    // Set ModelViewProjection matrix for the mesh object
    Matrix.multiplyMM(modelViewProjectionMatrix, 0, cameraPerspective, 0, modelViewMatrix, 0);

    // Set the position of the light
    Matrix.multiplyMV(viewLightDirection, 0, lightDirectionMatrix, 0, LIGHT_DIRECTION, 0);
    // The vector is normalized so that changing the matrix cannot change the lighting strength.
    normalizeVec3(viewLightDirection);
    GLES30.glUniform4f(lightingParametersUniform, viewLightDirection[0], viewLightDirection[1], viewLightDirection[2],
                  selectionHighlight+lightIntensity);
    GLES30.glUniform4f(materialParametersUniform, ambient, diffuse, specular, specularPower);

    // Attach the object texture.
    GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[0]);
    GLES30.glUniform1i(textureUniform, 0);

    // Set the ModelView in the shader.
    GLES30.glUniformMatrix4fv(modelViewUniform, 1, false, modelViewMatrix, 0);

    // Set the ModelViewProjection matrix in the shader.
    GLES30.glUniformMatrix4fv(modelViewProjectionUniform, 1, false, modelViewProjectionMatrix, 0);

    // Enable vertex arrays
    GLES30.glEnableVertexAttribArray(positionAttribute);
    GLES30.glEnableVertexAttribArray(normalAttribute);
    GLES30.glEnableVertexAttribArray(texCoordAttribute);

    // Set the vertex positions.
    GLES30.glVertexAttribPointer(
        positionAttribute, 3, GLES30.GL_FLOAT, false, 12, getMeshData().getVertices());

    // Set the normals.
    GLES30.glVertexAttribPointer(
        normalAttribute, 3, GLES30.GL_FLOAT, false, 12, getMeshData().getNormals());

    // Set the texture coordinates.
    GLES30.glVertexAttribPointer(
        texCoordAttribute, 2, GLES30.GL_FLOAT, false, 8, getMeshData().getTexCoords());

    // Draw the object
    GLES30.glDrawElements(
        GLES30.GL_TRIANGLES, indexCount, GLES30.GL_UNSIGNED_INT, getMeshData().getIndices());

    // Disable vertex arrays
    GLES30.glDisableVertexAttribArray(positionAttribute);
    GLES30.glDisableVertexAttribArray(normalAttribute);
    GLES30.glDisableVertexAttribArray(texCoordAttribute);
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);

    // The skin attributes are enabled only when in_weightsHandle was set, so this check pairs with
    // that branch.
    if(in_weightsHandle >= 0) {
      GLES30.glDisableVertexAttribArray(in_weightsHandle);
      GLES30.glDisableVertexAttribArray(in_jointIndicesHandle);
    }

    ShaderUtils.checkGLError(TAG, "After draw");
  }

  /**
   * Makes and returns a clone of current Mesh Object
   *
   * @return  cloned object, or null if cloning failed
   */
  @Override
  public ThyngARObject cloneInstance(boolean prepare) {
    ThyngARColladaSubObject clone = null;
    try {
      // newInstance keeps the runtime subclass but needs a public no-argument constructor.
      clone = this.getClass().newInstance();
      clone.setDiffuse(this.getDiffuse());
      clone.setAmbient(this.getAmbient());
      clone.setSpecular(this.getSpecular());
      clone.setSpecularPower(this.getSpecularPower());
      clone.setMeshScale(this.getMeshScale());

      // The copy wraps the same mesh data in a new animated object; the texture is reloaded from
      // its path, not copied.
      ThyngMeshAnimatedObject cloneData = new ThyngMeshAnimatedObject(getMeshData());
      // Without prepare, no GL resources are created, so the clone cannot be drawn until
      // prepareMesh runs.
      if(prepare) {
        clone.prepareMesh(cloneData, this.getTextureFilePath());
      } else {
        clone.setMeshData(cloneData);
      }
    } catch(Exception e) {
      Timber.e(e.getMessage());
      // Any failure, including reflection errors, returns null rather than a half-built clone.
      clone = null;
    }

    return clone;
  }

  @Override
  public BoundingBox getBoundingBox() {
    BoundingBox boundingBox = null;
    if(getAnimatedMeshData() != null) {
      ThyngMeshAnimatedObject object = getAnimatedMeshData();
      float[] jointTransform = modelMatrix.clone();
      if(object.getRootJoint() != null) {
        // The box matrix is model times root local bind, times inverse bind, times animated
        // transform; with no root joint it is the model matrix.
        Matrix.multiplyMM(jointTransform, 0, modelMatrix.clone(), 0, object.getRootJoint().getLocalBindTransform(), 0);
        Matrix.multiplyMM(jointTransform, 0, jointTransform.clone(), 0, object.getRootJoint().getInverseBindTransform(), 0);
        Matrix.multiplyMM(jointTransform, 0, jointTransform.clone(), 0, object.getRootJoint().getAnimatedTransform(), 0);
      }

      // duplicate() gives its own position and limit, so the box code cannot move the mesh vertex
      // buffer.
      boundingBox = BoundingBox.create(String.valueOf(this.hashCode()), ((FloatBuffer) object.getVertices()).duplicate(), jointTransform.clone());
    }

    return boundingBox;
  }

  public ThyngMeshAnimatedObject getAnimatedMeshData(){
    // Returns null for plain mesh data; callers in this class other than the bounding box assume
    // it is not null.
    return (meshData instanceof ThyngMeshAnimatedObject) ? (ThyngMeshAnimatedObject) meshData : null;
  }

  public ColladaAnimator getAnimator() {
    return animator;
  }

}
