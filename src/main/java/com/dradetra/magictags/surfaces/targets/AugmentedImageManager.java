/*
 * Builds an ARCore augmented image database from targets fetched over an API, and then uses it
 * each frame to place and draw an AR object on each recognized image. The constructor starts a
 * background task that creates an empty database and requests the target list. targetsApiResponse
 * then starts BuildAugmentedImageDbTask, whose callback adds each image and, when done, puts the
 * database in the session config and sets dbLoaded. Only after that does trackImageTargets anchor
 * tracked, on-screen images and fetch their objects; drawObjects renders them and
 * pruneUntrackedTargetObjects deletes them. The three index-keyed maps are shared by tracking,
 * fetch callbacks and deletions, and deletions run later on the AR surface's event queue.
 */
package com.dradetra.magictags.surfaces.targets;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.ar.core.Anchor;
import com.google.ar.core.AugmentedImage;
import com.google.ar.core.AugmentedImageDatabase;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.dradetra.magictags.application.api.ThyngTargetObjectApi;
import com.dradetra.magictags.application.api.ThyngTargetsApi;
import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;
import com.dradetra.magictags.application.api.models.ThyngTargetData;
import com.dradetra.magictags.application.api.models.ThyngTargetObjectData;
import com.dradetra.magictags.application.data.BaseARObjectManager;
import com.dradetra.magictags.surfaces.ThyngARSessionManager;
import com.dradetra.magictags.surfaces.mesh.ThyngARObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARVideoObject;
import com.dradetra.magictags.surfaces.mesh.ThyngObjectType;
import com.dradetra.magictags.surfaces.mesh.media.ThyngARObjectMedia;
import com.dradetra.magictags.surfaces.render.ObjectRenderer;
import com.dradetra.magictags.utils.BoundingBox;
import com.dradetra.magictags.utils.FileHelper;
import com.dradetra.magictags.utils.mesh.Vector3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class AugmentedImageManager extends BaseARObjectManager{
    /**
     * Centimetre factor; the database build uses only the metre factor below.
     */
    private final float INCHES_TO_CM_CONVERSION = 2.54f;
    /**
     * Multiplies a target width given in inches to get metres for addImage. For example, an 8 inch
     * target becomes 8 × 0.0254 = 0.2032 m.
     */
    private final float INCHES_TO_METER_CONVERSION = 0.0254f;
    /**
     * A -90 degree x rotation that setObjectMeshRotation gives to every non-COLLADA object.
     */
    public static final Vector3 TARGET_OBJECT_ROTATION = new Vector3(-90.0f, 0.0f, 0.0f);
    /**
     * The rotation for COLLADA objects; it holds the same value as TARGET_OBJECT_ROTATION, so both
     * kinds are turned alike.
     */
    public static final Vector3 TARGET_COLLADA_ROTATION = new Vector3(-90.0f, 0.0f, 0.0f);
    /**
     * The file name under the app's files directory where saveImageDatabaseToFileSystem writes the
     * serialized database.
     */
    private static final String IMAGE_DB_FILENAME = "thyng_targets.imgdb";

    /**
     * A load-state value with three effects on a target. Its object is not pruned when off screen.
     * Its load state survives removeImageTargetFromSceneByIndex. Once its object has loaded, the
     * image is not loaded again.
     */
    private static final int TARGET_LOAD_ONCE_AND_NEVER_DELETE = 1;

    /**
     * The value sent to observers by setTargetDBStatus. It is DB_NOT_LOADED when an empty database
     * is created and DB_LOADED when the build completes.
     */
    public enum TargetDBStatus {
        DB_LOADED, DB_NOT_LOADED;
    }

    /**
     * The shared instance. getInstance creates it only while an ARCore session exists and clears
     * it when none does.
     */
    private static AugmentedImageManager instance;
    private Context context;
    /**
     * Null until the background task creates it, so images offered before then are ignored by
     * addImageToDatabase.
     */
    private AugmentedImageDatabase augmentedImageDatabase = null;
    private ThyngTargetsApi targetsApi;
    private List<ThyngTargetData> targetsList = null;
    private TargetDBStatus dbStatus;
    /**
     * Set true only in the build's onComplete and reset by createImageDatabaseInstance. Through
     * hasValidAugmentedImageSession it decides whether trackImageTargets does anything.
     */
    private boolean dbLoaded = false;

    /**
     * Maps an image index to the anchor created when that image was recognized. The entry is added
     * before the object has loaded, so its presence means the object is loading or loaded, and it
     * blocks a second fetch.
     */
    private HashMap<Integer, Anchor> currentImageTargets;
    /**
     * Maps an image index, as returned by addImage, to the load state parsed from the target data.
     * A missing index reads as 0.
     */
    private HashMap<Integer, Integer> currentImageTargetsLoadState;
    /**
     * Marks image indices whose object finished loading. shouldLoadRecognizedImageTarget combines
     * it with the load-once state to refuse reloads.
     */
    private HashMap<Integer, Boolean> previouslyLoadedImageTargets;
    /**
     * Receives the finished manager or an error message from database setup. It may be null, so
     * each use checks it first.
     */
    private AugmentedImageConfigCallback configCallback;

    /**
     * The maps are created before initImageDatabase because the background task's callbacks write
     * to them.
     */
    private AugmentedImageManager(Context context, AugmentedImageConfigCallback configCallback){
        super();
        this.context = context;
        this.configCallback = configCallback;

        this.currentImageTargets = new LinkedHashMap<>();

        this.currentImageTargetsLoadState = new LinkedHashMap<>();
        this.previouslyLoadedImageTargets = new LinkedHashMap<>();

        initImageDatabase();
    }

    /**
     * Later calls return the existing instance and ignore their context and callback arguments.
     * With no session, any existing instance is dropped and null is returned.
     */
    public static AugmentedImageManager getInstance(Context context, AugmentedImageConfigCallback configCallback){
        if(ThyngARSessionManager.getSession() == null){
            Timber.e("No session found! Cannot create Image Target Database!");
            instance = null;
        }else{
            if(instance == null){
                instance = new AugmentedImageManager(context, configCallback);
            }
        }

        return instance;
    }

    /**
     * The cleanup is only queued on the AR surface, so it runs after the instance reference has
     * already been cleared.
     */
    public static void deleteInstance(){
        if(instance != null){
            instance.deleteARObjectReferences(instance.context);
        }

        instance = null;
    }

    /**
     * Runs on ThyngTargetsApi's task executor, so the call returns before the database exists. The
     * flow continues in targetsApiResponse. An IOException and any other exception are reported to
     * configCallback with different messages.
     */
    private void initImageDatabase(){
        augmentedImageDatabase = null;
        Runnable dbInit = new Runnable() {
            @Override
            public void run() {
                try {
                    Session session = ThyngARSessionManager.getSession();
                    if(session == null){
                        augmentedImageDatabase = null;
                        throw new IllegalStateException("No ARCore session found!");
                    }

                    //Generate DB and add image targets
                    augmentedImageDatabase = createImageDatabaseInstance(session);
                    targetsApi = new ThyngTargetsApi();
                    targetsApi.getTargets(targetsApiResponse);
                } catch (IOException e) {
                    Timber.e(e);
                    if(configCallback != null){
                        configCallback.onError("Error reading/writing target db to storage!");
                    }
                } catch (Exception e){
                    Timber.e(e);
                    if(configCallback != null){
                        configCallback.onError("Error initializing image target db!");
                    }
                }
            }
        };
        ThyngTargetsApi.submitTask(dbInit);
    }

    /**
     * Clears dbLoaded and notifies observers before the new empty database is returned. Tracking
     * therefore pauses until the rebuilt database completes.
     */
    private AugmentedImageDatabase createImageDatabaseInstance(Session session) throws Exception {
        dbLoaded = false;
        setTargetDBStatus(TargetDBStatus.DB_NOT_LOADED);

        //this is a new database instance, without any images in it
        return new AugmentedImageDatabase(session);
    }

    /**
     * Overwrites the same file on each call and only logs write errors. It is called from the
     * build's onComplete once the database holds every image.
     */
    public void saveImageDatabaseToFileSystem(){
        File f = new File(context.getFilesDir(), IMAGE_DB_FILENAME);
        try (FileOutputStream imgDbOutputStream = new FileOutputStream(f)) {
            augmentedImageDatabase.serialize(imgDbOutputStream);

        }catch(IOException e){
            Timber.e(e, "Error writing image target DB to file system!");
        }
    }

    /**
     * Clears only the reference. dbLoaded and the session config stay as they are, and
     * addImageToDatabase then ignores new images.
     */
    public void resetAugmentedImageDB(){
        augmentedImageDatabase = null;
    }

    /**
     * ARCore's addImage returns the index that AugmentedImage.getIndex() later reports, so load
     * states keyed by it match tracked images. If the load-once string fails to parse, the image
     * is already in the database but has no load-state entry, so it reads as 0.
     */
    public void addImageToDatabase(ThyngTargetData targetData, Bitmap augmentedImageBitmap, float width){
        if(augmentedImageDatabase != null){
            try {
                int index = augmentedImageDatabase.addImage(targetData.getObjectNameToDisplay(), augmentedImageBitmap, width);
                int loadState = Integer.parseInt(targetData.getTargetLoadOnce());
                currentImageTargetsLoadState.put(index, loadState);
            }catch (Exception e){
                Timber.e(e, "Error parsing target image load state for: " + targetData.getObjectNameToDisplay());
            }
        }
    }

    public AugmentedImageDatabase getImageTargetDatabase(){
        return augmentedImageDatabase;
    }

    public int getNumberOfImagesInDB(){
        return augmentedImageDatabase != null ? augmentedImageDatabase.getNumImages() : 0;
    }



    /**
     * An unknown index returns 0, which differs from TARGET_LOAD_ONCE_AND_NEVER_DELETE, so such a
     * target is treated as prunable and reloadable.
     */
    public int getImageTargetLoadState(int index){
        return currentImageTargetsLoadState != null && currentImageTargetsLoadState.containsKey(index) ? currentImageTargetsLoadState.get(index) : 0;
    }

    /**
     * True only if the index was recorded and its stored flag is true.
     */
    public boolean isPeviouslyLoadedImageTarget(int index){
        return !previouslyLoadedImageTargets.isEmpty() && previouslyLoadedImageTargets.containsKey(index) && previouslyLoadedImageTargets.get(index);
    }

    public void setPreviouslyLoadedImageTarget(int index, boolean state){
        previouslyLoadedImageTargets.put(index, state);
    }

    //Targets data methods
    public List<ThyngTargetData> getTargetsList() {
        return targetsList;
    }

    public void setTargetsList(List<ThyngTargetData> tList) {
        this.targetsList = tList;
    }

    /**
     * Does nothing until the database is loaded. For each updated image in TRACKING state that
     * passes shouldLoadRecognizedImageTarget, it anchors the image center, starts an object fetch
     * on the executor and records the anchor at once. Images in any other tracking state are
     * skipped.
     */
    public void trackImageTargets(Frame frame, Pose cameraDisplayPose, float[] projectionMatrix, float[] modelViewMatrix){
        if(hasValidAugmentedImageSession() == true) {
            Collection<AugmentedImage> updatedAugmentedImages = frame.getUpdatedTrackables(AugmentedImage.class);
            for (final AugmentedImage augmentedImage : updatedAugmentedImages) {
                switch (augmentedImage.getTrackingState()) {
                    case TRACKING: //image target currently being tracked in camera view 
                        // The frustum is recomputed for each tracked image from the same two
                        // matrices.
                        float[][] frustum = currentARSurface.extractFrustum(projectionMatrix, modelViewMatrix);

                        boolean shouldLoadImageTarget = shouldLoadRecognizedImageTarget(frustum, augmentedImage);
                        
                        if (shouldLoadImageTarget == true) {
                            //We need Anchor to attach 3D model to a particular position in the AR world
                            //To do this we must first obtain the image target's center pose 
                            //and create a new Anchor from it afterwards
                            final int imageIndex = augmentedImage.getIndex();
                            Pose centerPose = augmentedImage.getCenterPose();

                            float[] targetPos = new float[3];
                            float[] cameraRot = new float[4];
                            centerPose.getTranslation(targetPos, 0);
                            cameraDisplayPose.getRotationQuaternion(cameraRot, 0);

                            // Zeroing the x and z quaternion parts keeps only the camera's y (yaw)
                            // and w terms, so the anchor takes the camera's heading without its
                            // pitch or roll. The y and w parts are then renormalized so the
                            // quaternion keeps unit length.
                            cameraRot[0] = 0;
                            cameraRot[2] = 0;
                            // Example: cameraRot (0.1, 0.6, 0.2, 0.7) becomes (0, 0.6, 0, 0.7),
                            // and yawLength = sqrt(0.36 + 0.49) ≈ 0.922. That gives y ≈ 0.651 and
                            // w ≈ 0.759.
                            float yawLength = (float) Math.sqrt(cameraRot[1] * cameraRot[1] + cameraRot[3] * cameraRot[3]);
                            cameraRot[1] /= yawLength;
                            cameraRot[3] /= yawLength;
                            Pose targetImagePose = new Pose(targetPos, cameraRot);
                            // The anchor lives in the session, so ARCore keeps refining its pose.
                            // The same object travels through the fetch and comes back in
                            // targetObjectApiResponse.
                            final Anchor targetImageAnchor = ThyngARSessionManager.getSession().createAnchor(targetImagePose);

                            //At this point we know the image target is within the
                            //field of view of the camera and has not yet been loaded
                            Runnable targetObjectFetch = new Runnable() {
                                @Override
                                public void run() {
                                    ThyngTargetObjectApi targetObjectApi = new ThyngTargetObjectApi();
                                    // Passes the index and anchor through the request so the
                                    // callback can tie its response to this image.
                                    targetObjectApi.getTargetObject(augmentedImage.getName(), augmentedImage.getIndex(), targetImageAnchor, targetObjectApiResponse);
                                }
                            };
                            ThyngTargetsApi.submitTask(targetObjectFetch);

                            //Remember the new anchor for this image target
                            currentImageTargets.put(imageIndex, targetImageAnchor);
                        }
                        break;

                }
            }
        }
    }

    /**
     * Deletes loaded objects whose anchor point and bounding-box test points are all outside the
     * current frustum, except load-once targets. Candidates are collected first and deleted
     * afterwards, because deleteARObject queues removals that change currentImageTargets.
     */
    public void pruneUntrackedTargetObjects(float[] projectionMatrix, float[] modelViewMatrix){
        if(hasARObjectReferences()) {
            float[][] frustum = currentARSurface.extractFrustum(projectionMatrix, modelViewMatrix);
            List<ThyngARObject> objectsToPrune = new ArrayList<>();

            Set<Map.Entry<Integer, Anchor>> anchors = currentImageTargets.entrySet();
            for (Map.Entry<Integer, Anchor> entry : anchors) {
                Anchor anchor = entry.getValue();
                int targetIndex = entry.getKey();

                int loadState = getImageTargetLoadState(targetIndex);
                // Null while this target's object is still loading; there is nothing to prune yet.
                ThyngARObject arObject = findARObjectByAnchor(anchor);

                //Retrieve anchor position matrix for targets on screen
                float[] anchorMatrix = new float[16];
                anchor.getPose().toMatrix(anchorMatrix, 0);

                // All four conditions must hold: an object exists, the target is not load-once,
                // the anchor origin is off screen, and isARObjectOnscreen is false.
                if (arObject != null && loadState != TARGET_LOAD_ONCE_AND_NEVER_DELETE &&
                        !currentARSurface.pointInViewFrame(frustum, anchorMatrix[12], anchorMatrix[13], anchorMatrix[14]) && !isARObjectOnscreen(frustum, arObject)) {
                    objectsToPrune.add(arObject);
                }
            }

            for(ThyngARObject staleObject : objectsToPrune){
                deleteARObject(staleObject);
            }
        }
    }

    /**
     * Tests five points against the frustum: the four corners of the bounding box's zMin face and
     * the box center. It returns true as soon as any one lies inside. The zMax corners are not
     * tested.
     */
    private boolean isARObjectOnscreen(float[][] frustum, ThyngARObject arObject){


        BoundingBox bbox = arObject.getBoundingBox();

        Vector3 leftBottom = new Vector3(bbox.getxMin(), bbox.getyMin(), bbox.getzMin());

        Vector3 rightBottom = new Vector3(bbox.getxMax(), bbox.getyMin(), bbox.getzMin());

        Vector3 rightTop = new Vector3(bbox.getxMax(), bbox.getyMax(), bbox.getzMin());

        Vector3 leftTop = new Vector3(bbox.getxMin(), bbox.getyMax(), bbox.getzMin());

        float[] centerPos = bbox.getCenter();


        return currentARSurface.pointInViewFrame(frustum, leftBottom.x, leftBottom.y, leftBottom.z)
                || currentARSurface.pointInViewFrame(frustum, rightBottom.x, rightBottom.y, rightBottom.z)
                || currentARSurface.pointInViewFrame(frustum, rightTop.x, rightTop.y, rightTop.z)
                || currentARSurface.pointInViewFrame(frustum, leftTop.x, leftTop.y, leftTop.z)
                || currentARSurface.pointInViewFrame(frustum, centerPos[0], centerPos[1], centerPos[2])
                ;
                

    }

    /**
     * Both conditions are needed; a live session alone is not enough before the database build
     * completes.
     */
    public boolean hasValidAugmentedImageSession(){
        return ThyngARSessionManager.getSession() != null && dbLoaded == true;
    }

    //Currently Loaded targets methods

    public boolean containsImageTargetIndex(int index){
        // Returns false for a null or empty map before checking the key.
        return  currentImageTargets != null && !currentImageTargets.isEmpty() && currentImageTargets.containsKey(index);
    }

    /**
     * Compares anchors by identity and returns -1 when no entry holds this exact anchor, for
     * example after it was removed.
     */
    public int findImageTargetIndexByAnchor(Anchor anchor){
        int targetKey = -1;
        Set<Map.Entry<Integer, Anchor>> imageTargets = currentImageTargets.entrySet();
        for (Map.Entry<Integer, Anchor> entry : imageTargets) {
            Anchor targetAnchor = entry.getValue();
            if (targetAnchor == anchor) {
                targetKey = entry.getKey();
                break;
            }
        }

        return targetKey;
    }

    /**
     * True only when the index has an anchor and the object found by that anchor reports prepared.
     */
    public boolean hasLoadedObjectForImageIndex(int index){
        if(containsImageTargetIndex(index) == true){
            Anchor anchor = currentImageTargets.get(index);
            ThyngARObject loadedObject = findARObjectByAnchor(anchor);
            if(loadedObject != null && loadedObject.isPrepared()){
                return true;
            }
        }

        return false;
    }

    /**
     * Loads only when three things hold: the index has no anchor yet, the image center is inside
     * the frustum, and it is not a load-once target already loaded. For example, index 3 with
     * state 1 and a previous load stays unloaded even after its anchor entry is gone, while state
     * 0 reloads.
     */
    protected boolean shouldLoadRecognizedImageTarget(float[][] frustum, AugmentedImage imageTarget){
        boolean shouldLoad = false;

        if(frustum != null && imageTarget != null){
            int index = imageTarget.getIndex();
            int loadState = getImageTargetLoadState(index);

            float[] imgMatrix = new float[16];
            imageTarget.getCenterPose().toMatrix(imgMatrix, 0);

            boolean targetNotLoaded = !currentImageTargets.containsKey(index);
            boolean targetIsOnscreen = currentARSurface.pointInViewFrame(frustum, imgMatrix[12], imgMatrix[13], imgMatrix[14]) ;
            boolean targetRepeatedLoadState = !(isPeviouslyLoadedImageTarget(index) && loadState == TARGET_LOAD_ONCE_AND_NEVER_DELETE);
            shouldLoad = targetNotLoaded && targetIsOnscreen && targetRepeatedLoadState;
        }

        return shouldLoad;
    }
    /**
     * Marks the manager changed, then notifies observers with the new status.
     */
    private void setTargetDBStatus(TargetDBStatus status){
        dbStatus = status;
        setChanged();
        notifyObservers(dbStatus);
    }

    /**
     * Draws prepared objects in depth-sorted order. An object whose anchor is not tracking reuses
     * its last parent matrix; if that matrix has no position yet, it uses a fallback matrix built
     * from the camera pose. The parent matrix is stored each frame, so a later tracking loss keeps
     * the last tracked placement.
     */
    public void drawObjects(Camera camera, float[] cameraView, float[] cameraPerspective, float lightIntensity) {
        if (!isEmpty()) {
            List<ThyngARObject> arObjectList = getDepthSortedARObjectReferences();
            for (ThyngARObject arObject : arObjectList) {

                if (arObject.isPrepared()) {
                    Anchor anchor = arObject.getSceneAnchor();

                    if(anchor == null){
                        Timber.d(arObject.hashCode() + " anchor is null!");
                        continue;
                    }

                    //Retrieve anchor position matrix for targets on screen
                    float[] anchorMatrix = new float[16];

                    if(anchor.getTrackingState() != TrackingState.TRACKING){
                        Timber.d(anchor.hashCode() + " anchor not tracking. State: " + anchor.getTrackingState());
                        // Falls back to the camera-based matrix only when no position was stored
                        // before.
                        if(matrixPositionUnset(arObject.getMeshParentMatrix())){
                            anchorMatrix = generateDefaultTargetMatrix(camera);
                        }else{
                            anchorMatrix = arObject.getMeshParentMatrix();
                        }
                    }else{
                        anchor.getPose().toMatrix(anchorMatrix, 0);
                    }

                    int numFaces = arObject.getNumFaces();
                    // Objects with more than 16 faces get Grid blending only when their texture is
                    // a PNG. Objects with 16 or fewer faces always get Grid.
                    if(numFaces > 16) {
                        String texturePath = arObject.getTextureFilePath();
                        if(texturePath.toLowerCase().endsWith(".png")) {
                            //This forces transparency on large models that have PNGs with transparent pixels
                            arObject.setBlendMode(ObjectRenderer.BlendMode.Grid);
                        }
                    }else{
                        arObject.setBlendMode(ObjectRenderer.BlendMode.Grid);
                    }


                    float[] lightDirMatrix = new float[16];
                    camera.getDisplayOrientedPose().toMatrix(lightDirMatrix, 0);
                    // Moves the camera pose matrix one unit along its local y axis. A clone is
                    // passed as the source so the input and output arrays are distinct.
                    Matrix.translateM(lightDirMatrix, 0, lightDirMatrix.clone(), 0, 0, 1, 0);
                    arObject.setLigthDirectionMatrix(lightDirMatrix);

                    //Draw 3D Model
                    arObject.setMeshParentMatrix(anchorMatrix);
                    arObject.draw(cameraView, cameraPerspective, lightIntensity);
                }
            }
        }
    }

    /**
     * Elements 12 to 14 hold the translation in a column-major matrix. Zero translation with
     * element 15 equal to 1, as in an identity matrix, counts as unset, and so does null.
     */
    private boolean matrixPositionUnset(float[] source){
        return  source == null || (source[12] == 0f && source[13] == 0 && source[14] == 0 && source[15] == 1);
    }

    /**
     * Element 14 is the world z translation, so the result is the camera's display-oriented pose
     * moved 0.5 m along world -z, not along the camera's view direction.
     */
    private float[] generateDefaultTargetMatrix(Camera camera){
        float[] retMatrix = new float[16];
        camera.getDisplayOrientedPose().toMatrix(retMatrix, 0);
        float distance = -0.5f;

        retMatrix[14] +=  distance;
        return retMatrix;

    }

    /**
     * The anchor is queued before the asset download starts, so it is already waiting when the
     * download begins.
     */
    private void loadARObjectForImageTarget(ThyngSurfaceObjectData surfaceObjectData, Anchor centerAnchor, int imageIndex){
        queueAnchor(centerAnchor);

        Timber.d("New anchor added to queue!");

        //Load AR Object
        downloadRemoteARObjectAssets(context, surfaceObjectData);
    }

    /**
     * Flags the loaded object's image index as previously loaded, which stops load-once targets
     * from loading again. If the anchor is no longer in currentImageTargets, the lookup gives -1
     * and the flag is stored under -1.
     */
    @Override
    protected void onARObjectLoadingComplete(ThyngARObject loadedObject){
        if(loadedObject != null){
            int index = findImageTargetIndexByAnchor(loadedObject.getSceneAnchor());
            setPreviouslyLoadedImageTarget(index, true);
        }
    }


    /**
     * COLLADA objects get the COLLADA rotation and all others the target rotation.
     */
    @Override
    protected void setObjectMeshRotation(ThyngARObject objectToAdd){
        if (objectToAdd.getObjectType() == ThyngObjectType.COLLADA) {
            objectToAdd.setMeshRotation(TARGET_COLLADA_ROTATION);
        } else {
            objectToAdd.setMeshRotation(TARGET_OBJECT_ROTATION);
        }
    }

    /**
     * Runs on the caller's thread, unlike onResume. It resets the player of each media object in
     * the list.
     */
    @Override
    public void onPause() {
        if (thyngARObjectList != null && !thyngARObjectList.isEmpty()) {
            for (ThyngARObject arObject : thyngARObjectList) {
                if (arObject instanceof ThyngARObjectMedia) {
                    ((ThyngARObjectMedia) arObject).resetMediaPlayer();
                }
            }
        }
    }

    /**
     * Queued onto the surface so players are initialized on its thread. The current object goes
     * first, and the loop skips it so it is not initialized twice. Exceptions are logged, not
     * rethrown.
     */
    @Override
    public void onResume(){
        currentARSurface.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    if (currentARObject != null && currentARObject instanceof ThyngARObjectMedia) {
                        ((ThyngARObjectMedia) currentARObject).initializeMediaPlayer();
                    }

                    if (thyngARObjectList != null && !thyngARObjectList.isEmpty()) {
                        for (ThyngARObject arObject : thyngARObjectList) {
                            if(arObject != currentARObject && arObject != null && arObject instanceof ThyngARObjectMedia) {
                                ((ThyngARObjectMedia) arObject).initializeMediaPlayer();
                            }
                        }
                    }
                }catch(Exception e) {
                    Timber.e(e, "Error resuming Thyng object manager");
                }
            }
        });
    }

    /**
     * Queued on the surface thread. The map entry is found by anchor identity before
     * setSceneAnchor(null); otherwise the lookup would fail and the image index would stay
     * blocked. The entry is removed, the anchor detached, media released, the object cleaned up
     * and removed from the list.
     */
    @Override
    public void deleteARObject(final ThyngARObject targetARObject){
        if (targetARObject != null) {
            getCurrentARSurface().queueEvent(new Runnable() {
                @Override
                public synchronized void run() {
                    Anchor anchor = targetARObject.getSceneAnchor();
                    if (anchor != null) {
                        removeAnchorFromTargetMap(anchor);

                        anchor.detach();
                    }

                    if (targetARObject instanceof ThyngARObjectMedia) {
                        ((ThyngARObjectMedia) targetARObject).releaseMediaPlayer();
                    }

                    targetARObject.setSceneAnchor(null);
                    targetARObject.setPrepared(false);
                    targetARObject.cleanUp();

                    if (thyngARObjectList != null && !thyngARObjectList.isEmpty()) {
                        thyngARObjectList.remove(targetARObject);
                    }
                }
            });
        }
    }

    /**
     * Queued on the surface thread. It resets the current object's position, rotation and prepared
     * flag, clears the selection, and detaches every list object's anchor. In that loop only video
     * objects release their players. It then detaches queued anchors and empties every list and
     * map, including load states and previous-load flags.
     */
    @Override
    public void deleteARObjectReferences(Context context){
        currentARSurface.queueEvent(new Runnable() {
            @Override
            public synchronized void run() {
                ThyngARObject currentObject = getCurrentARObject();

                if (currentObject != null) {
                    currentObject.setMeshPosition(new Vector3(0, 0, 0));
                    currentObject.setPrepared(false);
                    setObjectMeshRotation(currentObject);
                }

                if (currentObject instanceof ThyngARObjectMedia) {
                    ((ThyngARObjectMedia) currentObject).releaseMediaPlayer();
                }

                setSelectedARObject(null);

                if (thyngARObjectList != null && !thyngARObjectList.isEmpty()) {
                    for (ThyngARObject thyngARObject : thyngARObjectList) {
                        if (thyngARObject instanceof ThyngARVideoObject) {
                            ((ThyngARVideoObject) thyngARObject).releaseMediaPlayer();
                        }
                        Anchor anchor = thyngARObject.getSceneAnchor();
                        if (anchor != null) {
                            anchor.detach();
                        }
                        thyngARObject.setSceneAnchor(null);
                        thyngARObject.setPrepared(false);
                    }
                }

                if (anchorQueue != null) {

                    int queuedAnchors = anchorQueue.size();
                    // The queue size is read once, so the loop polls exactly that many anchors.
                    for (int i = 0; i < queuedAnchors; i++) {
                        Anchor anchor = anchorQueue.poll();
                        if (anchor != null) {
                            anchor.detach();
                        }
                    }

                }

                thyngARObjectList.clear();
                anchorQueue.clear();
                currentImageTargets.clear();
                currentImageTargetsLoadState.clear();
                previouslyLoadedImageTargets.clear();
            }
        });

    }

    /**
     * Reinitializes the current object first, then every other object, skipping the current one so
     * it is not done twice. Exceptions propagate to the caller.
     */
    @Override
    public void reInitializeARObjectReferences() throws Exception{
        if (currentARObject != null) {
            currentARObject.reInitialize();
        }

        if (thyngARObjectList != null && !thyngARObjectList.isEmpty()) {
            for (ThyngARObject arObject : thyngARObjectList) {
                if(arObject != currentARObject && arObject != null) {
                    arObject.reInitialize();
                }
            }
        }
    }

    /**
     * Only removes the shared texture cache; loaded objects and anchors are untouched.
     */
    @Override
    public void deleteARObjectCache(Context context){
        FileHelper.deleteFullTextureCache(context);
    }

    /**
     * Returns true only when the anchor was found in currentImageTargets and its index was
     * removed.
     */
    private boolean removeAnchorFromTargetMap(Anchor anchor){
        boolean result = false;
        int targetKey = findImageTargetIndexByAnchor(anchor);
        if(targetKey >= 0){
            removeImageTargetFromSceneByIndex(targetKey);
            result = true;
        }
        return result;
    }

    /**
     * Removing the anchor entry lets the index be fetched again. Load-once targets keep their load
     * state, so once flagged as loaded they are still refused.
     */
    private void removeImageTargetFromSceneByIndex(int index){
        currentImageTargets.remove(index);

        int loadState = getImageTargetLoadState(index);
        if(loadState != TARGET_LOAD_ONCE_AND_NEVER_DELETE){
            currentImageTargetsLoadState.remove(index);
        }
    }

    /**
     * Toasts must be shown on the main thread, so the call is posted to the main looper from
     * whatever thread invokes this.
     */
    private void displayToast(final String msg) {
        Handler messageHandler = new Handler(Looper.getMainLooper());
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });

    }

    //Callback for targets api request
    private ThyngTargetsApi.TargetListResponseCallback targetsApiResponse = new ThyngTargetsApi.TargetListResponseCallback() {
        @Override
        public void onSuccess(ThyngTargetsApi.TargetListResponse result) {
            // Field initializers run before the constructor body, so this callback exists when
            // initImageDatabase's task requests targets. The build runs on AsyncTask's thread
            // pool, and an empty or missing result is reported as an error instead.
            if (result != null && result.hasTargetData()) {
                List<ThyngTargetData> targetsList = result.getSurfaceTargets();
                setTargetsList(targetsList);

                BuildAugmentedImageDbTask buildImageDbTask = new BuildAugmentedImageDbTask(context, buildImageTargetsCallback);
                buildImageDbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, targetsList);

            } else {
                if(configCallback != null) {
                    configCallback.onError("No Targets were retrieved");
                }
            }
        }

        @Override
        public void onError(int error, String message) {
            Timber.e("Thyng Target api error! " + error);
            if(configCallback != null) {
                configCallback.onError("Failed fetching targets from API!");
            }
        }
    };

    /**
     * The build task calls onLoadImage for each image, then onComplete or onError. Images without
     * a display name or bitmap are skipped.
     */
    private BuildAugmentedImageDbTask.BuildImageTargetsCallback buildImageTargetsCallback = new BuildAugmentedImageDbTask.BuildImageTargetsCallback() {
        @Override
        public void onLoadImage(ThyngTargetData targetData, Bitmap imageTargetBitmap) {

            if (targetData != null && targetData.getObjectNameToDisplay() != null && imageTargetBitmap != null) {
                // For example, a target width of 10 inches gives 10 × 0.0254 = 0.254 m.
                float widthInMeters = targetData.getTargetWidth() * INCHES_TO_METER_CONVERSION;
                addImageToDatabase(targetData, imageTargetBitmap, widthInMeters);
            }
        }

        @Override
        public void onComplete() {
            // The database is put into the session config before dbLoaded is set, so tracking
            // starts only once ARCore can recognize these images.
            ThyngARSessionManager.setAugmentedImageDataBaseInConfig(augmentedImageDatabase);
            dbLoaded = true;
            setTargetDBStatus(TargetDBStatus.DB_LOADED);

            saveImageDatabaseToFileSystem();
            if(configCallback != null) {
                configCallback.onComplete(AugmentedImageManager.this);
            }
        }

        @Override
        public void onError(Exception e, String imageTargetUrl) {
            Timber.e(e);
            if(configCallback != null) {
                configCallback.onError("Error building image targets!");
            }
        }

    };

    /**
     * On success, the first returned object is turned into surface object data and loaded on the
     * anchor. With no data, or on an API error, the anchor is detached and the index cleared so a
     * later frame can retry.
     */
    private ThyngTargetObjectApi.TargetObjectListResponseCallback targetObjectApiResponse = new ThyngTargetObjectApi.TargetObjectListResponseCallback() {

        @Override
        public void onSuccess(ThyngTargetObjectApi.TargetObjectListResponse result, int targetImageIndex, Anchor centerAnchor) {
            if (result != null && result.hasTargetObjectData()) {
                List<ThyngTargetObjectData> targetObjectList = result.getSurfaceTargetObject();
                ThyngTargetObjectData targetObjectData = targetObjectList.get(0); //Only the first object is used
                ThyngSurfaceObjectData.SurfaceObjectDataBuilder builder = new ThyngSurfaceObjectData.SurfaceObjectDataBuilder()
                        .setPhotoId(Integer.parseInt(targetObjectData.getPhotoID()))
                        .setPhotoUrl(targetObjectData.getPhotoURL())
                        .setObjectDescription(targetObjectData.getTargetDescription())
                        .setDownloadUrl(targetObjectData.getVideoURL())
                        .setObjectType(ThyngObjectType.valueOf(Integer.parseInt(targetObjectData.getSurfaceObjectType())))
                        .setObjectOn(Integer.parseInt(targetObjectData.getSurfaceObjectOn()))
                        .setObjectLink(targetObjectData.getSurfaceObjectURL())
                        .setTextureUrl(targetObjectData.generateTextureUrl());

                ThyngSurfaceObjectData surfaceObjectData = builder.create();
                loadARObjectForImageTarget(surfaceObjectData, centerAnchor, targetImageIndex);
            } else {
                // Clearing the index lets a later frame try this image again; its anchor leaves
                // the session.
                centerAnchor.detach();
                removeImageTargetFromSceneByIndex(targetImageIndex);
                Timber.e("Object for the Target was not found!");
            }
        }

        @Override
        public void onError(int error, String message, int targetImageIndex) {
            // The error path receives no anchor, so it is read from currentImageTargets by index;
            // it may already be gone.
            Anchor anchor = currentImageTargets.get(targetImageIndex);
            if (anchor != null) {
                anchor.detach();
            }
            removeImageTargetFromSceneByIndex(targetImageIndex);
            Timber.e("Thyng Target Object error! " + error);
        }
    };

    /**
     * Implemented by the caller of getInstance. onComplete follows a successful build, and onError
     * receives a readable message for each failure path.
     */
    public interface AugmentedImageConfigCallback{
        void onComplete(AugmentedImageManager instance);
        void onError(String errorMsg);

    }
}
