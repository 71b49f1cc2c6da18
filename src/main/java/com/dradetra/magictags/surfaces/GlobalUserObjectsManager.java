/*
 * Fetches the records of shared "global" surface objects once from the database and turns each one
 * into an anchored, drawable AR object, plus a label showing its user name. The database callback
 * fills a list and a blocking deque. Each drawObjects call then polls one record, creates an
 * anchor at the identity pose, queues that anchor, and starts an asset task whose
 * preparePendingARObject builds an AR object of the matching type. When mesh preparation reports
 * back through OnARObjectPrepareComplete, the oldest queued anchor is attached and addAnchor adds
 * the object to the render list on the GL thread. Before drawing, setCurrentFrame, setDevicePose
 * and initRenderers must have been called.
 */
package com.dradetra.magictags.surfaces;

import android.content.Context;
import android.opengl.Matrix;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.ThyngAnalyticsManager;
import com.dradetra.magictags.application.ThyngDatabaseManager;
import com.dradetra.magictags.application.ThyngSettingsManager;
import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;
import com.dradetra.magictags.application.data.BaseARObjectManager;
import com.dradetra.magictags.surfaces.mesh.ThyngARColladaObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARGroupedObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARVideoObject;
import com.dradetra.magictags.surfaces.mesh.ThyngComplexMeshObject;
import com.dradetra.magictags.surfaces.mesh.ThyngObjectType;
import com.dradetra.magictags.surfaces.render.ObjectRenderer;
import com.dradetra.magictags.surfaces.render.ThyngTextRenderer;
import com.dradetra.magictags.surfaces.views.ThyngARSurfaceView;
import com.dradetra.magictags.utils.FileHelper;
import com.dradetra.magictags.utils.mesh.Vector3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import timber.log.Timber;

/**
 * Process-wide singleton kept in a static field. Render-list mutations, anchor detaching and
 * media-player restarts are posted to the surface view with queueEvent, so they run on its GL
 * thread rather than on the caller's thread.
 */
public class GlobalUserObjectsManager extends BaseARObjectManager {
    public static final String TAG = GlobalUserObjectsManager.class.getSimpleName();
    private DatabaseReference globalUserObjectsRef;
    /**
     * Concurrent deque because it is filled from the database callback and drained from the draw
     * path, which may run on different threads. The deque is unbounded, so offer never rejects a
     * record.
     */
    protected final BlockingDeque<ThyngSurfaceObjectData> globalUserObjectDataQueue = new LinkedBlockingDeque<>();
    /**
     * Every object the asset task builds goes here, whether or not its mesh has finished
     * preparing. drawObjectLabels reads this set, not the render list, and filters by isPrepared
     * and anchor state.
     */
    protected final Set<ThyngARObject> globalUserARObjects = new HashSet<>();
    /**
     * Ids are removed here once an object's mesh preparation has been started in
     * preparePendingARObject.
     */
    protected final Set<String> pendingGlobalUserARObjectIds = new HashSet<>();
    private ThyngTextRenderer textRenderer;
    /**
     * Stays null until retrieveAllGlobalUserObjects obtains a non-null database reference. It is
     * then filled asynchronously by the listener.
     */
    private List<ThyngSurfaceObjectData> globalUserObjectDataList;

    private Frame currentFrame;
    private Pose devicePose;

    private static GlobalUserObjectsManager instance = null;
    private ThyngSettingsManager settingsManager;

    /**
     * Set by onPause and cleared only after the resume work queued by onResume has run.
     */
    private boolean resumeARObjects;

    /**
     * The fetch starts as soon as the manager is built. Protected, so callers go through
     * getNewInstance to keep a single instance.
     */
    protected GlobalUserObjectsManager(ThyngARSurfaceView surfaceView) {
        currentARSurface = surfaceView;
        settingsManager = AnalyticsApplication.getSettingsManager();
        retrieveAllGlobalUserObjects();
    }

    /**
     * If an instance already exists, the passed surface view is ignored and the old instance is
     * returned. A different surface only takes effect after deleteInstance has cleared the field.
     */
    public static GlobalUserObjectsManager getNewInstance(ThyngARSurfaceView surfaceView) {
        if(instance == null) {
            instance = new GlobalUserObjectsManager(surfaceView);
        }
        return instance;
    } 

    /**
     * Returns null before the first getNewInstance call and after deleteInstance.
     */
    public static GlobalUserObjectsManager getInstance() {
        return instance;
    }

    /**
     * Each prerequisite is checked in turn, and a null at any step silently skips the fetch,
     * leaving the data list null and the queue empty. A single-value listener reads the data once,
     * so records added later are not picked up.
     */
    private void retrieveAllGlobalUserObjects() {
        if(settingsManager != null) {
            ThyngDatabaseManager databaseManager = AnalyticsApplication.getDatabaseManager();
            if(databaseManager != null) {
                globalUserObjectsRef = databaseManager.getAllGlobalUserObjectsReference();
                if(globalUserObjectsRef != null) {
                    globalUserObjectDataList = new ArrayList<>();
                    globalUserObjectsRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            for(DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                ThyngSurfaceObjectData objectData = snapshot.getValue(ThyngSurfaceObjectData.class);
                                // Null snapshot values and records not flagged global are skipped.
                                // A record therefore lands in both the list and the queue, or in
                                // neither.
                                if(objectData != null && objectData.isGlobal()) {
                                    globalUserObjectDataList.add(objectData);
                                    globalUserObjectDataQueue.offer(objectData);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // On a cancelled read nothing is queued, so drawObjects never creates
                            // anchors or tasks for this fetch.
                            Timber.e("Thyng Getting Global User Object Data : " + databaseError.getMessage());
                        }
                    });
                }
            }
        }
    }

    /**
     * Static entry point used by the per-frame loader. When no instance exists, the record is
     * logged and dropped, not retried.
     */
    public static void addARObjectDataToScene(Context context, ThyngSurfaceObjectData surfaceObjectData) {
        if(getInstance() == null) {
            Timber.e("Error GlobalUserObjectsManager instance was null");
        } else {
            getInstance().downloadGlobalUserARObjectAssets(context, surfaceObjectData);
        }
    }

    private void downloadGlobalUserARObjectAssets(Context context, ThyngSurfaceObjectData surfaceObjectData) {
        if(surfaceObjectData != null) {
            // Status goes to PENDING before the task starts, so observers see loading begin even
            // if the task later fails with ERROR_READING.
            setLoadingStatus(LoadingStatus.PENDING);

            // create an async task that loads the object's assets
            LoadUserHostedAssetTask userHostedAssetsTask = new LoadUserHostedAssetTask(context, surfaceObjectData);
            // The task loads assets asynchronously and later calls preparePendingARObject. The
            // asset task is what actually builds the AR object.
            userHostedAssetsTask.execute();
        }
    }

    /**
     * At most one record is consumed per call, so ten fetched records need ten drawn frames to all
     * start loading. Nothing happens until a frame has been supplied through setCurrentFrame.
     */
    private void loadGlobalUserARObjects() {
        if (currentFrame != null && !globalUserObjectDataQueue.isEmpty()) {
            ThyngSurfaceObjectData hostedObjectData = globalUserObjectDataQueue.poll();
            float[] targetPos = {0f, 0f, 0f};
            // Zero translation with quaternion {0,0,0,1} (x, y, z, w), which is the identity
            // rotation. Every global object's anchor therefore starts at the same pose, and the
            // object's own surface-data transformations place it.
            Pose hostedObjectPose = new Pose(targetPos, new float[]{0, 0, 0, 1});
            if(hostedObjectData != null) {
                Anchor hostedObjectAnchor = ThyngARSessionManager.getSession().createAnchor(hostedObjectPose);
                // The anchor is queued before the asset task starts, so it is already waiting when
                // OnARObjectPrepareComplete polls the anchor queue.
                queueAnchor(hostedObjectAnchor);
                addARObjectDataToScene(AnalyticsApplication.getInstance(), hostedObjectData);
            }
        }
    }

    /**
     * Renders the global user AR objects
     *
     * @param camera
     * @param cameraView
     * @param cameraPerspective
     * @param lightIntensity
     */
    public void drawObjects(Camera camera, float[] cameraView, float[] cameraPerspective, float lightIntensity) {
        // This setting gates both loading and drawing. While it is off the queue is not drained,
        // so fetched records wait rather than being lost.
        if(settingsManager.getGlobalHostedContentSetting()) {
            loadGlobalUserARObjects();
            if (isEmpty()) {
                return;
            } else if (hasARObjectReferences()) {
                // draw AR 3D objects
                for (ThyngARObject currentARObject : getARObjectReferences()) {
                    if (currentARObject.isPrepared()) {
                        Anchor thyngAnchor = currentARObject.getSceneAnchor();
                        if (thyngAnchor == null) {
                            Timber.d(currentARObject.hashCode() + " anchor is null!");
                            continue;
                        }

                        // Anchors that are paused or stopped are skipped this frame but stay in
                        // the list, and draw again once tracking resumes.
                        if (thyngAnchor.getTrackingState() != TrackingState.TRACKING) {
                            Timber.d(thyngAnchor.hashCode() + " anchor not tracking. State: " + thyngAnchor.getTrackingState());
                            continue;
                        }

                        // get anchor pose matrix
                        float[] anchorMatrix = new float[16];
                        // Fills a 4x4 column-major model matrix from the anchor pose. It becomes
                        // the object's parent matrix below.
                        thyngAnchor.getPose().toMatrix(anchorMatrix, 0);

                        // set blend parameters
                        if (currentARObject.getNumFaces() > 16) {
                            // Objects with more than 16 faces get Grid blending only when their
                            // texture is a PNG; objects with 16 or fewer faces always get it. For
                            // example, a two-triangle quad always uses Grid.
                            if (currentARObject.getTextureFilePath().toLowerCase().endsWith(".png")) {
                                currentARObject.setBlendMode(ObjectRenderer.BlendMode.Grid);
                            }
                        } else {
                            currentARObject.setBlendMode(ObjectRenderer.BlendMode.Grid);
                        }

                        float[] lightDirMatrixModel = new float[16];
                        // The light direction is derived from the display-oriented camera pose, so
                        // shading follows the device rather than the world.
                        camera.getDisplayOrientedPose().toMatrix(lightDirMatrixModel, 0);

                        // Translates by (0, 1, 0) in the pose's local frame. The clone is the
                        // source array because translateM writes the destination while still
                        // reading the source, and the two must not alias.
                        Matrix.translateM(lightDirMatrixModel, 0, lightDirMatrixModel.clone(), 0, 0, 1, 0);

                        currentARObject.setLigthDirectionMatrix(lightDirMatrixModel);

                        // set our ARObject's model matrices
                        currentARObject.setMeshParentMatrix(anchorMatrix);

                        // draw our object to the screen
                        currentARObject.draw(cameraView, cameraPerspective, lightIntensity);
                    }
                }
            }
        }
    }

    /**
     * Renders the labels of the global user AR objects
     *
     * @param camera
     * @param cameraView
     * @param cameraPerspective
     */
    public void drawObjectLabels(Camera camera, float[] cameraView, float[] cameraPerspective) {
        // draw label text
        if (ThyngSettingsManager.getInstance().getShowHostedContentLabelsSetting() && ThyngSettingsManager.getInstance().getGlobalHostedContentSetting() && globalUserARObjects != null && !globalUserARObjects.isEmpty()) {
            // Labels come from the set of every created global object, not the render list. The
            // checks below are therefore needed to skip objects still loading or unanchored.
            for (ThyngARObject currentARObject : globalUserARObjects) {
                if (currentARObject.isPrepared()) {
                    Anchor thyngAnchor = currentARObject.getSceneAnchor();
                    // Both checks are required because renderARObjectLabels dereferences the
                    // anchor's pose without checking it.
                    if (thyngAnchor != null && thyngAnchor.getTrackingState() == TrackingState.TRACKING) {
                        // draw ARObject label as text
                        renderARObjectLabels(cameraView, cameraPerspective, currentARObject);
                    }
                }
            }
        }
    }

    public Frame getCurrentFrame() {
        return currentFrame;
    }

    public void setCurrentFrame(Frame currentFrame) {
        // loadGlobalUserARObjects does nothing while this is null, so queued records stay queued
        // until a frame is supplied.
        this.currentFrame = currentFrame;
    }

    public Pose getDevicePose() {
        return devicePose;
    }

    public void setDevicePose(Pose devicePose) {
        // Must be set before labels are drawn: renderARObjectLabels reads its rotation quaternion
        // without a null check.
        this.devicePose = devicePose;
    }

    public List<ThyngSurfaceObjectData> getGlobalUserObjectDataList() {
        // Null if the fetch never started. Otherwise it fills asynchronously and may still be
        // empty right after construction.
        return globalUserObjectDataList;
    }

    @Override
    public void reInitializeARObjectReferences() throws Exception {
        if (currentARObject != null) {
            currentARObject.reInitialize();
        }

        if (thyngARObjectList != null && !thyngARObjectList.isEmpty()) {
            for (ThyngARObject thyngARObject : thyngARObjectList) {
                // the current ARObject was already reinitialized above
                if (thyngARObject == currentARObject || thyngARObject == null) {
                    continue;
                }

                thyngARObject.reInitialize();
            }
        }
    }

    /**
     * Clean up any remaining AR objects and resources
     */
    public static void deleteInstance() {
        // Cleanup runs only when a surface is attached, but the static field is cleared in every
        // case. The posted cleanup executes later on the GL thread, after getInstance already
        // returns null.
        if (instance != null && instance.getCurrentARSurface() != null) {
            instance.deleteARObjectReferences(instance.getCurrentARSurface().getContext());
            instance.deleteObservers();
        }
        instance = null;
    }

    @Override
    public void deleteARObjectReferences(Context context) {
        // make sure GL operations are done on the rendering thread and are synchronized to prevent any race conditions
        currentARSurface.queueEvent(new Runnable() {
            @Override
            public synchronized void run() {
                // The local variable shadows the field with the value from getCurrentARObject at
                // the moment the event runs, not when it was queued.
                ThyngARObject currentARObject = getCurrentARObject();

                if (currentARObject != null) {
                    // reset object to default values
                    currentARObject.setMeshPosition(new Vector3(0f, 0f, 0f));

                    // reset shaders to prep for reinitialization
                    currentARObject.setPrepared(false);

                    // reset rotation
                    setObjectMeshRotation(currentARObject);
                }

                // instanceof is false for null, so no separate null check is needed before
                // releasing the player.
                if (currentARObject instanceof ThyngARVideoObject) {
                    // release the video resources
                    ((ThyngARVideoObject) currentARObject).releaseMediaPlayer();
                }

                // reset selected object
                setSelectedARObject(null);

                // remove the current ARObject reference and all anchor references
                if (thyngARObjectList != null && !thyngARObjectList.isEmpty()) {
                    // Anchors are detached and objects marked unprepared before the list is
                    // cleared below, so any other reference to these objects no longer draws them.
                    for (ThyngARObject thyngARObject : thyngARObjectList) {
                        if (thyngARObject instanceof ThyngARVideoObject) {
                            // release the video resources
                            ((ThyngARVideoObject) thyngARObject).releaseMediaPlayer();
                        }

                        // detach all anchors and remove the pending anchor list
                        Anchor thyngAnchor = thyngARObject.getSceneAnchor();
                        if (thyngAnchor != null) {
                            thyngAnchor.detach();
                        }
                        thyngARObject.setSceneAnchor(null);
                        thyngARObject.setPrepared(false);
                    }

                }

                if (anchorQueue != null) {
                    Anchor thyngAnchor;
                    // Drains anchors that were queued but never paired with a prepared object,
                    // detaching each so the session stops tracking it.
                    while ((thyngAnchor = anchorQueue.poll()) != null) {
                        thyngAnchor.detach();
                    }
                }

                // make sure the list of render objects is empty
                thyngARObjectList.clear();
                anchorQueue.clear();
            }
        });
    }

    @Override
    protected void setObjectMeshRotation(ThyngARObject objectToAdd) {
        // COLLADA models get their own default rotation; every other type shares
        // DEFAULT_OBJECT_ROTATION. This matches the base rotations added in
        // preparePendingARObject.
        if (objectToAdd.getObjectType() == ThyngObjectType.COLLADA) {
            // set default rotation for collada model types
            objectToAdd.setMeshRotation(DEFAULT_COLLADA_ROTATION);
        } else {
            // set default rotation for all other model types
            objectToAdd.setMeshRotation(DEFAULT_OBJECT_ROTATION);
        }
    }

    /**
     * Prep any animations/videos to play again later.
     */
    @Override
    public void onPause() {
        // Only video objects need work on pause. The resume flag is set regardless, so onResume
        // always reinitializes players after any pause.
        if (thyngARObjectList != null && !thyngARObjectList.isEmpty()) {
            for (ThyngARObject thyngARObject : thyngARObjectList) {
                if (thyngARObject instanceof ThyngARVideoObject) {
                    ((ThyngARVideoObject) thyngARObject).resetMediaPlayer();
                }
            }
        }
        setResumeARObjects(true);
    }

    @Override
    public void onResume() {
        // Skipped unless onPause ran since the last resume, so a first resume does not start
        // players that were never reset.
        if (mustResumeARObjects()) {
            currentARSurface.queueEvent(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (currentARObject != null) {
                            if (currentARObject instanceof ThyngARVideoObject) {
                                ((ThyngARVideoObject) currentARObject).initializeMediaPlayer();
                            }
                        }

                        if (thyngARObjectList != null && !thyngARObjectList.isEmpty()) {
                            for (ThyngARObject thyngARObject : thyngARObjectList) {
                                // the current ARObject was already handled above
                                if (thyngARObject == currentARObject || thyngARObject == null) {
                                    continue;
                                }

                                if (thyngARObject instanceof ThyngARVideoObject) {
                                    ((ThyngARVideoObject) thyngARObject).initializeMediaPlayer();
                                }
                            }
                        }
                    } catch (Exception e) {
                        Timber.e(e, "Error resuming Thyng object manager");
                    }
                    // Cleared even when the try block failed, so a failed resume is not retried on
                    // the next onResume.
                    setResumeARObjects(false);
                }
            });
        }
    }

    public boolean mustResumeARObjects() {
        return resumeARObjects;
    }

    public void setResumeARObjects(boolean resumeObjects) {
        this.resumeARObjects = resumeObjects;
    }

    /**
     * Clears any cached textures
     * @param context
     */
    @Override
    public void deleteARObjectCache(Context context) {
        FileHelper.deleteFullTextureCache(context);
    }

    @Override
    public void OnARObjectPrepareComplete(ThyngARObject preparedARObject, boolean readComplete) {
        // When readComplete is false nothing happens, and the status stays as the task left it.
        if(readComplete) {
            // mesh properties are prepared now we can update to the loading status to indicate this
            setLoadingStatus(LoadingStatus.PREPARED);
            // Queued anchors are paired with prepared objects in first-in, first-out order. An
            // anchor queued in loadGlobalUserARObjects is therefore attached to the next object that
            // finishes preparing.
            Anchor globalUserObjectAnchor = anchorQueue.poll();
            // Because every anchor in this file is created at the identity pose, pairing an anchor
            // with a different record than the one that queued it does not change where the object
            // is placed.
            if (globalUserObjectAnchor != null) {
                addAnchor(globalUserObjectAnchor, preparedARObject);
            } else if (preparedARObject != null && preparedARObject.getSceneAnchor() == null && preparedARObject.isNewToScene()) {
                // we don't have a queued anchor so we must wait until an anchor is placed
                setLoadingStatus(LoadingStatus.PREPARED_NO_ANCHOR);
            }
        }
    }

    /**
     * Both arguments must be non-null or the call does nothing. The object joins the render list
     * only if reInitialize succeeds. On failure the anchor stays set on the object, but the object
     * is never drawn and the status becomes ERROR_ADDING.
     */
    public void addAnchor(Anchor anchor, ThyngARObject preparedARObject) {
        if (anchor != null && preparedARObject != null) {
            // assign the new anchor to the ARObject
            currentARSurface.queueEvent(new Runnable() {
                @Override
                public synchronized void run() {
                    try {
                        preparedARObject.setSceneAnchor(anchor);

                        if (!preparedARObject.isPrepared()) {
                            preparedARObject.reInitialize();
                        }
                        thyngARObjectList.add(preparedARObject);
                        onARObjectLoadingComplete(preparedARObject);
                    } catch (Exception e) {
                        Timber.e("Error adding Anchor: " + e.getMessage());
                        setLoadingStatus(LoadingStatus.ERROR_ADDING);
                    }
                }
            });
        }
    }

    /**
     * Inner, not static, so it can add to the outer manager's global-object set and read its
     * default rotations.
     */
    public class LoadUserHostedAssetTask extends LoadRemoteThyngAssetTask {
        /**
         * Async task that loads the assets of a user hosted object
         * and prepares the matching AR object.
         *
         * @param context
         * @param hostedObjectData
         */
        public LoadUserHostedAssetTask(Context context, ThyngSurfaceObjectData hostedObjectData) {
            super(context, hostedObjectData);
        }

        @Override
        protected void preparePendingARObject() {
            try {
                ThyngARObject pendingARObject;
                // A null object type makes the switch throw. That is caught by the generic handler
                // below, which reports ERROR_READING.
                ThyngObjectType objectType = getObjectData().getObjectType();
                switch (objectType) {
                    case COLLADA:
                        pendingARObject = new ThyngARColladaObject();
                        pendingARObject.applySurfaceDataTransformations(getObjectData());
                        pendingARObject.setMaterialProperties(0.3f, 3.5f, .1f, 6.0f);
                        pendingARObject.setMeshRotation(Vector3.add(pendingARObject.getMeshRotation(), DEFAULT_COLLADA_ROTATION));
                        // COLLADA models are scaled by 0.02, twenty-five times the 0.0008 factor
                        // used by every other branch.
                        pendingARObject.setMeshScale(Vector3.multiply(pendingARObject.getMeshScale(), 0.02f));
                        break;

                    case LOCAL_IMAGE:
                        pendingARObject = new ThyngARObject();
                        pendingARObject.applySurfaceDataTransformations(getObjectData());
                        pendingARObject.setMaterialProperties(0.3f, 3.5f, .1f, 6.0f);
                        pendingARObject.setMeshRotation(Vector3.add(pendingARObject.getMeshRotation(), DEFAULT_LOCAL_IMAGE_ROTATION));
                        pendingARObject.setMeshScale(Vector3.multiply(pendingARObject.getMeshScale(), 0.0008f));
                        break;

                    case LOCAL_VIDEO:
                        pendingARObject = new ThyngARVideoObject();
                        pendingARObject.applySurfaceDataTransformations(getObjectData());
                        // The video branches pass zero for the first and third material values,
                        // where the other branches pass 0.3 and 0.1.
                        pendingARObject.setMaterialProperties(0, 3.5f, 0, 0);
                        pendingARObject.setMeshRotation(Vector3.add(pendingARObject.getMeshRotation(), DEFAULT_LOCAL_VIDEO_ROTATION));
                        pendingARObject.setMeshScale(Vector3.multiply(pendingARObject.getMeshScale(), 0.0008f));
                        break;

                    case ANIMATION_CLIP:
                        pendingARObject = new ThyngARVideoObject();
                        pendingARObject.applySurfaceDataTransformations(getObjectData());
                        pendingARObject.setMaterialProperties(0, 3.5f, 0, 0);
                        pendingARObject.setMeshRotation(Vector3.add(pendingARObject.getMeshRotation(), DEFAULT_OBJECT_ROTATION));
                        pendingARObject.setMeshScale(Vector3.multiply(pendingARObject.getMeshScale(), 0.0008f));
                        break;

                    default:
                        // A ThyngComplexMeshObject produces a grouped object. Any other mesh,
                        // including a null objFile, gets a plain ThyngARObject.
                        if (objFile instanceof ThyngComplexMeshObject) {
                            // parse the .obj into separate groups based on material name
                            // i.e. body, wheels, rotor, etc
                            pendingARObject = new ThyngARGroupedObject();
                        } else {
                            pendingARObject = new ThyngARObject();
                        }
                        pendingARObject.applySurfaceDataTransformations(getObjectData());
                        pendingARObject.setMaterialProperties(0.3f, 3.5f, .1f, 6.0f);
                        pendingARObject.setMeshRotation(Vector3.add(pendingARObject.getMeshRotation(), DEFAULT_OBJECT_ROTATION));
                        pendingARObject.setMeshScale(Vector3.multiply(pendingARObject.getMeshScale(), 0.0008f));
                        break;
                }

                // The object becomes current and gets its listener before prepareMesh runs, so the
                // preparation callback has a listener to report to.
                setCurrentARObject(pendingARObject);
                pendingARObject.setPreparedARObjectListener(getARObjectPreparedListener());
                pendingARObject.prepareMesh(objFile, objTexturePath);

                // add the prepared object to the hash set to keep track of any created global objects
                globalUserARObjects.add(pendingARObject);
                // The id is removed once the mesh has been handed to prepareMesh, even though
                // preparation may still be in progress.
                pendingGlobalUserARObjectIds.remove(objectData.getId());

                // update tracking info in the analytics manager
                ThyngAnalyticsManager.trackSurfaceObjectReceived(getObjectData().getObjectDescription());

                // file cleanup
                objFile = null;
                // The task's file and data fields are dropped after the analytics call, so they
                // are not reused if this method runs again.
                objTexturePath = null;
                objectData = null;
            } catch (IOException e) {
                Timber.e("Failed to read obj file");
                // A failure before globalUserARObjects.add means the object never gets a label.
                // The pending anchor is cleared and the status becomes ERROR_READING.
                clearPendingAnchor();
                setLoadingStatus(LoadingStatus.ERROR_READING);
            } catch (Exception e) {
                Timber.e(e, "Error reading obj file");
                clearPendingAnchor();
                setLoadingStatus(LoadingStatus.ERROR_READING);
            }
        }
    }

    public void initRenderers(Context context) {
        // Must run before drawObjectLabels, because renderARObjectLabels calls drawText on this
        // field without a null check.
        textRenderer = new ThyngTextRenderer(context);
    }

    /**
     * Updates the object label text and prepares the object label matrices.
     *
     * @param cameraView
     * @param cameraPerspective
     * @param objectToAdd
     */
    private void renderARObjectLabels(float[] cameraView, float[] cameraPerspective, ThyngARObject objectToAdd) {
        // process render matrices for label
        final ThyngSurfaceObjectData surfaceData = objectToAdd.getObjectData();
        // The label shows the record's user name rather than an object description.
        final String objectLabelText = surfaceData.getUserName();

        final float[] modelViewLabelMatrix = new float[16];
        float[] modelLabelMatrix = new float[16];
        Matrix.setIdentityM(modelViewLabelMatrix, 0);

        Vector3 objectPos = objectToAdd.getMeshPosition();
        Vector3 objectScale = objectToAdd.getMeshScale();
        float meshYPos = objectToAdd.getMeshLabelOffset();
        meshYPos = meshYPos * objectScale.getY();
        // The label position is the mesh position plus the anchor's world translation, with the
        // label offset added on y. For example, mesh (0,0,0), anchor (1,0,-2) and offset 0.3 give
        // (1, 0.3, -2).
        float[] anchorPos = objectToAdd.getSceneAnchor().getPose().getTranslation();

        // build the label model matrix from the label position and the device's rotation around the y axis
        float[] translationMatrix = new float[]{objectPos.getX() + anchorPos[0], objectPos.getY() + anchorPos[1] + objectToAdd.getMeshLabelOffset(), objectPos.getZ() + anchorPos[2], 1f};
        // Zeroing the x and z parts of the device quaternion keeps only the rotation about the
        // vertical axis, so the label turns with the device's heading but stays upright. For
        // example, (0.1, 0.7, 0.2, 0.68) becomes (0, 0.7, 0, 0.68).
        float[] rotationMatrix = devicePose.getRotationQuaternion();
        rotationMatrix[0] = 0f;
        rotationMatrix[2] = 0f;
        Pose translationPoseMatrix = new Pose(translationMatrix, rotationMatrix);
        translationPoseMatrix.toMatrix(modelLabelMatrix, 0);
        // Multiplying the identity matrix by the label model matrix yields a copy of it. The clone
        // keeps the source and destination arrays separate.
        Matrix.multiplyMM(modelViewLabelMatrix, 0, modelViewLabelMatrix.clone(), 0, modelLabelMatrix, 0);


        // pass the label information to the text renderer
        textRenderer.drawText(modelViewLabelMatrix, cameraView, cameraPerspective, objectLabelText);
    }
}
