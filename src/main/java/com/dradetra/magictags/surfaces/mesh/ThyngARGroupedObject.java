package com.dradetra.magictags.surfaces.mesh;

import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;
import com.dradetra.magictags.surfaces.render.ObjectRenderer;
import com.dradetra.magictags.utils.BoundingBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Mesh Object made up of child mesh groups, each rendered as its own object.
 */
public class ThyngARGroupedObject extends ThyngARObject {

  public static final String TAG = ThyngARGroupedObject.class.getSimpleName();

  //group of regular static object references
  protected final List<ThyngARObject> arObjectGroups = new ArrayList<>();

  /**
   * Allocates and initializes OpenGL resources needed for rendering.
   *
   * @param objectFile          Mesh data of the object
   * @param textureFile         Full path to file on disk
   **/
  @Override
  public void prepareMesh(ThyngMeshObject objectFile, String textureFile) throws IOException {
    // The return value is ignored.
    AnalyticsApplication.getInstance();

    setPrepared(false);
    setMeshData(objectFile);
    setObjectType(objectFile.getObjectType());
    setTextureFilePath(textureFile);

    //check if we have any grouped children meshes
    if(objectFile instanceof ThyngComplexMeshObject) {

      ThyngComplexMeshObject groupedObject = (ThyngComplexMeshObject)objectFile;

      //if so create each object group and add each object
      for (ThyngMeshObject meshObject : groupedObject.getMeshObjectGroups()) {

        // Each child copies the material values current at this call; later changes to this object
        // do not reach existing children.
        ThyngARObject objectGroup = new ThyngARObject();
        objectGroup.setDiffuse(getDiffuse());
        objectGroup.setAmbient(getAmbient());
        objectGroup.setSpecular(getSpecular());
        objectGroup.setSpecularPower(getSpecularPower());

        //child mesh takes the object type of the parent
        meshObject.setObjectType(objectFile.getObjectType());

        //prepare mesh for this object group
        objectGroup.prepareMesh(meshObject, textureFile);

        //add object
        addObjectGroup(objectGroup);
      }
    } else {

      //just create one object group with root mesh
      ThyngARObject objectGroup = new ThyngARObject();

      //prepare mesh for main object
      objectGroup.prepareMesh(objectFile, textureFile);

      //add object
      addObjectGroup(objectGroup);
    }

    // Vertex and face totals come from addObjectGroup, so calling prepareMesh again adds to the
    // old totals.
    initializeMeshMatricies();

    setPrepared(true);

  }

  /**
   * Draw Mesh Object with respect to camera view and light intensity
   */
  @Override
  public void draw(float[] cameraView, float[] cameraPerspective, float lightIntensity) {

    if (hasObjectGroups()) {
      for (ThyngARObject objectGroup : arObjectGroups) {

        // Each frame the parent's transforms are pushed into every child before it draws, so
        // children never keep their own placement.
        objectGroup.setMeshParentMatrix(this.meshParentMatrix);
        objectGroup.setMeshPosition(this.meshPosition);
        objectGroup.setMeshRotation(this.meshRotation);
        objectGroup.setMeshScale(this.meshScale);

        objectGroup.applyMeshTransformations();

        // The highlight is folded into the light intensity because the child draws with its own
        // highlight value.
        objectGroup.draw(cameraView, cameraPerspective, (this.selectionHighlight + lightIntensity));
      }
      this.applyMeshTransformations();
    }
  }

 /**
   * Re-initialize any global vals in Mesh Objects after context lost
   *
   **/
  @Override
  public void reInitialize() throws IOException {
    if(hasObjectGroups()) {
      for (ThyngARObject objectGroup : arObjectGroups) {
        objectGroup.reInitialize();
      }
    }
  }

 /**
   * Makes and returns a clone of current Mesh Object
   *
   * @return  cloned object, or null if cloning failed
   */
  @Override
  public ThyngARGroupedObject cloneInstance() {
    ThyngARGroupedObject clone = null;
    try {
      clone = this.getClass().newInstance();
      clone.setDiffuse(this.getDiffuse());
      clone.setAmbient(this.getAmbient());
      clone.setSpecular(this.getSpecular());
      clone.setSpecularPower(this.getSpecularPower());
      clone.setMeshScale(this.getMeshScale());

      // Grouped mesh data is copied with its groups, plain mesh data as one mesh.
      ThyngMeshObject cloneData = (this.getMeshData() instanceof ThyngComplexMeshObject)
          ? new ThyngComplexMeshObject((ThyngComplexMeshObject)this.getMeshData())
          : new ThyngMeshObject(this.getMeshData());
      clone.prepareMesh(cloneData, this.getTextureFilePath());
    } catch(Exception e) {
      Timber.e(e.getMessage());
      clone = null;
    }

    return clone;
  }

  @Override
  public void setBlendMode(ObjectRenderer.BlendMode blendMode) {
    super.setBlendMode(blendMode);
    if(hasObjectGroups()) {
      for (ThyngARObject objectGroup : arObjectGroups) {
        objectGroup.setBlendMode(blendMode);
      }
    }
  }

  /**
   * Returns detection bounding box for Mesh Object
   *
   * @return  bounding box
   */
  @Override
  public BoundingBox getBoundingBox() {
    BoundingBox boundingBox = null;

    if(hasObjectGroups()) {
      for (ThyngARObject objectGroup : arObjectGroups) {
        if(boundingBox == null) {
          boundingBox = objectGroup.getBoundingBox();
        } else {
          BoundingBox objectBoundingBox = objectGroup.getBoundingBox();
          // Each child's box is merged into the first one; with no children the result is null.
          boundingBox.combine(objectBoundingBox);
        }
      }
    }

    return boundingBox;
  }

  /**
   * Returns detection bounding box for Mesh Object
   *
   * @return  bounding box
   */
  @Override
   public BoundingBox getBoundingBox(float[] cameraPerspective) {
    BoundingBox boundingBox = null;

    if(hasObjectGroups()) {
      for (ThyngARObject objectGroup : arObjectGroups) {
        if(boundingBox == null) {
          boundingBox = objectGroup.getBoundingBox(cameraPerspective);
        } else {
          BoundingBox objectBoundingBox = objectGroup.getBoundingBox(cameraPerspective);
          boundingBox.combine(objectBoundingBox);
        }
      }
    }

    return boundingBox;
  }

  @Override
  public void setObjectData(ThyngSurfaceObjectData objectData) {
    this.objectData = objectData;
  }

  @Override
  public ThyngSurfaceObjectData getObjectData() {
    return objectData;
  }

  @Override
  public void cleanUp() {
    //clean any child objects
    if(arObjectGroups != null && !arObjectGroups.isEmpty()) {
      for(ThyngARObject objectGroup : arObjectGroups) {
        objectGroup.cleanUp();
      }
    }
  }

  public void addObjectGroup(ThyngARObject objectGroup) {
    arObjectGroups.add(objectGroup);
    // Vertex and face totals are added up from the children, not read from the group mesh.
    addNumVerticies(objectGroup.getNumVerticies());
    addNumFaces(objectGroup.getNumFaces());
  }

  public boolean hasObjectGroups(){
    return arObjectGroups != null && !arObjectGroups.isEmpty();
  }

  public List<ThyngARObject> getArObjectGroups() {
    return arObjectGroups;
  }

  public void addNumVerticies(int numVerticies) {
    this.numVerticies += numVerticies;
  }

  public void addNumFaces(int numFaces) {
    this.numFaces += numFaces;
  }

  public boolean isARObjectGroupsPrepared() {
    // Returns true when there are no children.
    boolean prepared = true;
    if(arObjectGroups != null && !arObjectGroups.isEmpty()) {
      for (ThyngARObject mesh : arObjectGroups) {
        if(!mesh.isPrepared()) {
          prepared = false;
          break;
        }
      }
    }
    return prepared;
  }
}
