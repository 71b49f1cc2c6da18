/*
 * Keeps an ARCore scene in step with two Firebase child lists: the current user's own hosted
 * objects and the objects of other users, each feeding its own queue of ThyngSurfaceObjectData
 * records. On each drawObjects call, at most one record is taken from each queue; an anchor is
 * created at the session origin and queued, and an asset task downloads and prepares the mesh.
 * OnARObjectPrepareComplete then pairs the prepared mesh with the oldest queued anchor through
 * addAnchor. Hosting works the other way: hostARObject folds the anchor pose and mesh offsets into
 * the record's transform, uploads a local photo or video first where needed, and then writes the
 * record under its id. The sets hostedARObjects, pendinghostedARObjectIds and resolvedARObjectIds
 * stop records that the listeners deliver again from being queued twice. Listeners attach in
 * onResume when a user is logged in and detach in onPause, and the singleton lives from
 * getNewInstance to deleteInstance.
 */
package com.dradetra.magictags.surfaces.hosting;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.Matrix;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.ThyngAccountManager;
import com.dradetra.magictags.application.ThyngAnalyticsManager;
import com.dradetra.magictags.application.ThyngDatabaseManager;
import com.dradetra.magictags.application.ThyngFileSharingManager;
import com.dradetra.magictags.application.ThyngSettingsManager;
import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;
import com.dradetra.magictags.application.data.BaseARObjectManager;
import com.dradetra.magictags.surfaces.ThyngARObjectManager;
import com.dradetra.magictags.surfaces.ThyngARSessionManager;
import com.dradetra.magictags.surfaces.activities.ThyngSurfacesActivity;
import com.dradetra.magictags.surfaces.mesh.ThyngARColladaObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARGroupedObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARVideoObject;
import com.dradetra.magictags.surfaces.mesh.ThyngComplexMeshObject;
import com.dradetra.magictags.surfaces.mesh.ThyngObjectType;
import com.dradetra.magictags.surfaces.render.ObjectRenderer;
import com.dradetra.magictags.surfaces.render.ThyngTextRenderer;
import com.dradetra.magictags.surfaces.utils.ThyngVideoHelper;
import com.dradetra.magictags.surfaces.views.ThyngARSurfaceView;
import com.dradetra.magictags.surfaces.views.ThyngMessageDialog;
import com.dradetra.magictags.utils.FileHelper;
import com.dradetra.magictags.utils.math.Quaternion;
import com.dradetra.magictags.utils.mesh.Vector3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import timber.log.Timber;

/**
 * WorldOSHostedObjectManager manages the hosted and resolved ThyngARObjects of the AR scene
 */
public class WorldOSHostedObjectManager extends BaseARObjectManager {

    public static final String TAG = WorldOSHostedObjectManager.class.getSimpleName();

    //Dialog Strings
    public static final String SHARED_OBJECT_DIALOG_TITLE = "Sharing Object";
    /**
     * The success and failure texts for sharing go to the dialog callback in hostARObject. The
     * texts for unsharing go to the toast callback in deleteHostedARObject and
     * deleteHostedAndDeleteObjectFromObjectManager.
     */
    public static final String UNSHARED_OBJECT_DIALOG_TITLE = "UnSharing Object";
    public static final String SHARED_OBJECT_FAILURE_DIALOG = "Your object failed to be shared.  Please reselect your object and try again.";
    public static final String UNSHARED_OBJECT_FAILURE_DIALOG = "Your object failed to be unshared.  Please reselect your object and try again.";
    public static final String SHARED_OBJECT_SUCCESS_DIALOG = "Your object has just been Shared. Anyone who follows you will now be able to see that object. ";
    public static final String UNSHARED_OBJECT_SUCCESS_DIALOG = "Your object has just been UnShared. Your followers will no longer be able to see this object.";
    public static final String SHARED_ALL_OBJECTS_SUCCESS_DIALOG = "All of your objects have just been Shared. Anyone who follows you will now be able to see those objects. ";
    public static final String UNSHARED_ALL_OBJECTS_SUCCESS_DIALOG = "All of your objects have just been UnShared. Your followers will no longer be able to see any objects.";


    public static final int MAX_SCENE_OBJECT_COUNT = 100;
    /**
     * Singleton slot. getNewInstance fills it and deleteInstance empties it, so getInstance
     * returns null before the first getNewInstance and after a delete.
     */
    private static WorldOSHostedObjectManager instance;
    /**
     * Own records waiting to be loaded. queueUserHostedObjectData offers them and
     * loadUserHostedARObjects polls one per draw call. A thread-safe deque lets the offers and
     * polls come from different threads.
     */
    protected final BlockingDeque<ThyngSurfaceObjectData> userHostedObjectDataQueue = new LinkedBlockingDeque<>();
    /**
     * Other users' records waiting to be resolved. They are offered by queueResolvedObjectData and
     * drained one per draw call by resolveARObjects.
     */
    protected final BlockingDeque<ThyngSurfaceObjectData> resolvedObjectDataQueue = new LinkedBlockingDeque<>();
    /**
     * Ids already queued for resolving. resolvedARObjectUpdateListener checks them so that a
     * record delivered again before its object reaches the scene is not queued a second time. An
     * id is removed when its record is removed.
     */
    protected final List<String> resolvedARObjectIds = new ArrayList<>();
    /**
     * Scene objects that belong to the current user, added once their asset task prepares them or
     * once an upload succeeds. drawObjects skips labels for these objects, and drawObjectLabels
     * draws labels only for them.
     */
    protected final Set<ThyngARObject> hostedARObjects = new HashSet<>();
    /**
     * Ids of own records that are queued, downloading or being written but not yet in
     * hostedARObjects. The hosted listener checks them so that the echo of a local write or a
     * repeated delivery is not queued twice. Asset preparation, a failed write and a successful
     * removal each drop one id. The reference-deletion methods clear them all.
     */
    protected final Set<String> pendinghostedARObjectIds = new HashSet<>();


    /**
     * This class only stores this callback and returns it through the getter and setter.
     */
    private DownloadUserHostedObjectCallback currentUserHostedObjectCallback;
    /**
     * Set by the deleteHostedARObject overloads and read once by that removal's result, which then
     * sets it back to null. A toast therefore goes to the caller of the most recent delete.
     */
    private ThyngSurfacesActivity.DisplayToastCallback displayToastCallback;
    private ThyngMessageDialog.MessageDialogCallback messageDialogCallback;
    /**
     * Created by initRenderers. renderARObjectLabels uses it without a check, so initRenderers has
     * to run before any label is drawn.
     */
    private ThyngTextRenderer textRenderer;
    /**
     * Set from outside each frame. While it is null, neither data queue is drained.
     */
    private Frame currentFrame;
    private Pose devicePose;
    /**
     * Set to true by onPause so that the next onResume reinitialises the video media players. The
     * queued resume step sets it back to false.
     */
    private boolean resumeARObjects;

    //Thyng World OS objects database references
    private ThyngDatabaseManager databaseManager;
    /**
     * Its two content settings decide which of the two listeners
     * attachWorldOSHostedObjectListeners adds.
     */
    private ThyngSettingsManager settingsManager;
    private ThyngFileSharingManager fileSharingManager;
    /**
     * Set by attachWorldOSHostedObjectListeners. Writes and removals of own records go through
     * this reference, so hosting and unsharing do nothing until a logged-in resume has attached
     * it.
     */
    private DatabaseReference worldOSHostARObjectsRef;
    private DatabaseReference worldOSResolveARObjectsRef;

    /**
     * Handles the current user's own records. An id already in hostedARObjects whose object is not
     * flagged hosted gets its transform refreshed in place. Any other case, including an object
     * that is already flagged hosted, is queued for loading unless its id is pending.
     */
    private HostedARObjectUpdateListener hostedARObjectUpdateListener = new HostedARObjectUpdateListener() {

        @Override
        public void onObjectUpdate(ThyngSurfaceObjectData objectData) {
            if (objectData != null) {
                //Look for an already hosted ARObject
                ThyngARObject hostedObject = findHostedARObjectById(objectData.getId());
                if (hostedObject != null &&
                        !hostedObject.isObjectHosted()) {
                    // Applies the stored transform, then adds back the type's default rotation and
                    // scale factor that hostARObject removed. For example, a non-COLLADA stored
                    // scale of 1250 becomes 1250 × 0.0008 = 1.0 in the mesh.
                    hostedObject.applySurfaceDataTransformations(objectData);
                    applyDefaultObjectTransformsByType(hostedObject, hostedObject.getObjectType());
                } else if (!pendinghostedARObjectIds.contains(objectData.getId())) {
                    queueUserHostedObjectData(objectData);
                }
            }
        }

        @Override
        public void onObjectRemove(ThyngSurfaceObjectData objectData) {
            if (objectData != null) {
                Timber.d("Removing hosted object data!!! " + objectData.getObjectName());
                String objectUniqueId = objectData.getId();
                // Only objects that are in hostedARObjects are found here. The object is deleted
                // from the scene by its anchor; removeObjectFromSceneByAnchor does not touch the
                // set itself.
                ThyngARObject hostedObject = findHostedARObjectById(objectUniqueId);
                if (hostedObject != null) {
                    removeObjectFromSceneByAnchor(hostedObject.getSceneAnchor());
                }
            }
        }

        @Override
        public void onError(String error) {
            // Errors are only logged, and nothing is retried.
            Timber.e(error);
        }
    };

    /**
     * Listens to the user's own hosted-object node. Added and changed children both go to
     * onObjectUpdate. Any parse or handling exception is logged and reported through onError, so
     * one bad child does not escape into the Firebase callback.
     */
    private ChildEventListener worldOSHostObjectListener = new ChildEventListener() {

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            try {
                // getValue maps the snapshot onto the data class. A missing value gives null,
                // which onObjectUpdate ignores.
                ThyngSurfaceObjectData hostedObject = dataSnapshot.getValue(ThyngSurfaceObjectData.class);
                hostedARObjectUpdateListener.onObjectUpdate(hostedObject);
            } catch (Exception ex) {
                Timber.e(ex, "Error parsing hosted object!");
                hostedARObjectUpdateListener.onError("Error adding hosted object data!!!");
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            try {
                ThyngSurfaceObjectData hostedObject = dataSnapshot.getValue(ThyngSurfaceObjectData.class);
                hostedARObjectUpdateListener.onObjectUpdate(hostedObject);
            } catch (Exception ex) {
                Timber.e(ex, "Error parsing hosted object!");
                hostedARObjectUpdateListener.onError("Error updating hosted object data!!!");
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            try {
                ThyngSurfaceObjectData hostedObject = dataSnapshot.getValue(ThyngSurfaceObjectData.class);
                hostedARObjectUpdateListener.onObjectRemove(hostedObject);
            } catch (Exception ex) {
                Timber.e(ex, "Error parsing hosted object!");
                hostedARObjectUpdateListener.onError("Error removing hosted object data!!!");
            }
        }

        // Changes in child order are not acted on.
        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        // Cancellation is not acted on, so the listener simply stops receiving events.
        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Handles records from other users. An object already in the scene is updated only if the
     * incoming timestamp is newer or the local one is 0. For example, local 1000 and incoming 1500
     * applies the update, incoming 900 is ignored, and local 0 always applies. A record for an
     * unknown id is queued once.
     */
    private HostedARObjectUpdateListener resolvedARObjectUpdateListener = new HostedARObjectUpdateListener() {

        @Override
        public void onObjectUpdate(ThyngSurfaceObjectData objectData) {
            if (objectData != null) {
                Timber.d("Got hosted object data!!! " + objectData.getObjectName());
                ThyngARObject hostedObject = findResolvedARObjectById(objectData.getId());
                if (hostedObject != null) {
                    ThyngSurfaceObjectData curObjectData = hostedObject.getObjectData();
                    if (curObjectData.getUpdatedTimeStamp() == 0 ||
                            curObjectData.getUpdatedTimeStamp() < objectData.getUpdatedTimeStamp()) {
                        hostedObject.applySurfaceDataTransformations(objectData);
                        applyDefaultObjectTransformsByType(hostedObject, hostedObject.getObjectType());
                    }
                } else if (!resolvedARObjectIds.contains(objectData.getId())) {
                    // Fills in the record's data URLs before it is queued for the asset download.
                    objectData.generateDataUrls();
                    queueResolvedObjectData(objectData);
                }
            }
        }

        @Override
        public void onObjectRemove(ThyngSurfaceObjectData objectData) {
            if (objectData != null) {
                Timber.d("Removing hosted object data!!! " + objectData.getObjectName());
                String objectUniqueId = objectData.getId();
                if (objectUniqueId != null) {
                    // Dropping the id lets a record that is later added again with the same id be
                    // queued once more.
                    resolvedARObjectIds.remove(objectData.getId());
                }
                // The search covers the whole scene list, so the removal also works for objects
                // that are not in hostedARObjects.
                ThyngARObject resolvedObject = findResolvedARObjectById(objectUniqueId);
                if (resolvedObject != null) {
                    removeObjectFromSceneByAnchor(resolvedObject.getSceneAnchor());
                }
            }
        }

        @Override
        public void onError(String error) {
            Timber.e(error);
        }
    };

    /**
     * Listens to the node of other users' hosted objects and routes events the same way as the
     * own-object listener, with its own error messages.
     */
    private ChildEventListener worldOSResolvedObjectListener = new ChildEventListener() {

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            try {
                ThyngSurfaceObjectData hostedObject = dataSnapshot.getValue(ThyngSurfaceObjectData.class);
                resolvedARObjectUpdateListener.onObjectUpdate(hostedObject);
            } catch (Exception ex) {
                Timber.e(ex, "Error parsing resolved object!");
                resolvedARObjectUpdateListener.onError("Error adding resolved object data!!!");
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            try {
                ThyngSurfaceObjectData hostedObject = dataSnapshot.getValue(ThyngSurfaceObjectData.class);
                resolvedARObjectUpdateListener.onObjectUpdate(hostedObject);
            } catch (Exception ex) {
                Timber.e(ex, "Error parsing resolved object!");
                resolvedARObjectUpdateListener.onError("Error updating resolved object data!!!");
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            try {
                ThyngSurfaceObjectData hostedObject = dataSnapshot.getValue(ThyngSurfaceObjectData.class);
                resolvedARObjectUpdateListener.onObjectRemove(hostedObject);
            } catch (Exception ex) {
                Timber.e(ex, "Error parsing resolved object!");
                resolvedARObjectUpdateListener.onError("Error removing resolved object data!!!");
            }
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Creates the manager for the specified AR surface view.
     */
    protected WorldOSHostedObjectManager(ThyngARSurfaceView arSurface) {
        super();
        // A null surface fails at once, because addAnchor and the deletion methods queue work on
        // this surface.
        if (arSurface == null) {
            throw new IllegalArgumentException("AR SurfaceView instance cannot be null!");
        }
        this.currentARSurface = arSurface;
        // The database and settings managers come from the application, and the file-sharing
        // manager comes from its own singleton. Each is fetched once here.
        this.databaseManager = AnalyticsApplication.getDatabaseManager();
        this.settingsManager = AnalyticsApplication.getSettingsManager();
        this.fileSharingManager = ThyngFileSharingManager.getInstance();
    }

    /**
     * Creates the manager only when none exists. Otherwise it returns the existing one and ignores
     * the surface argument, so a new surface needs deleteInstance first.
     */
    public static WorldOSHostedObjectManager getNewInstance(ThyngARSurfaceView arSurface) {
        if (instance == null) {
            instance = new WorldOSHostedObjectManager(arSurface);
        }
        return instance;
    }

    public static WorldOSHostedObjectManager getInstance() {
        return instance;
    }

    /**
     * Queues the scene teardown on the surface and removes the observers. The static slot is
     * cleared at once, while the queued teardown runs later.
     */
    public static void deleteInstance() {
        if (instance != null) {
            instance.deleteARObjectReferences(instance.getCurrentARSurface().getContext());
            instance.deleteObservers();
        }
        instance = null;
    }

    /**
     * Static entry point used by loadUserHostedARObjects. Without an instance it only logs, and
     * the record is lost because it was already polled from its queue.
     */
    public static void addARObjectDataToHost(Context context, ThyngSurfaceObjectData objectData) {
        if (getInstance() != null) {
            getInstance().downloadUserHostedARObjectAssets(context, objectData);
        } else {
            Timber.e("Error ThyngARObjectManager instance was null");
        }
    }

    /**
     * Same routing as addARObjectDataToHost, but it starts the asset task for another user's
     * record.
     */
    public static void addARObjectDataToResolve(Context context, ThyngSurfaceObjectData objectData) {
        if (getInstance() != null) {
            getInstance().resolveWorldOSHostedARObjectAssets(context, objectData);
        } else {
            Timber.e("Error ThyngARObjectManager instance was null");
        }
    }

    /**
     * Adds the anchor that has just been prepared to the list to be rendered in the next render
     * loop of the scene
     */
    public void addAnchor(final Anchor anchor, final ThyngARObject arObject) {
        // A null anchor or object does nothing. Otherwise the work runs on the surface's event
        // queue: the anchor is attached, a mesh that is not prepared is reinitialised, and the
        // object joins thyngARObjectList before completion is signalled. Any exception sets
        // ERROR_ADDING, and the object may not be in the list.
        if (anchor != null
                && arObject != null) {
            currentARSurface.queueEvent(new Runnable() {
                @Override
                public synchronized void run() {
                    //Add object's anchor to ARCore
                    try {
                        //Attach newly genereated anchor object to the mesh object
                        arObject.setSceneAnchor(anchor);
                        if (!arObject.isPrepared()) {
                            arObject.reInitialize();
                        }
                        thyngARObjectList.add(arObject);
                        onARObjectLoadingComplete(arObject);
                    } catch (Exception ex) {
                        Timber.e("Error adding Anchor: " + ex.getMessage());
                        setLoadingStatus(LoadingStatus.ERROR_ADDING);
                    }
                }
            });
        }
    }

    public void removeObjectFromSceneByAnchor(Anchor anchor) {
        if (anchor != null) {
            // The object is looked up by anchor identity and handed to the base deleteARObject.
            // This does not change hostedARObjects or the pending ids.
            ThyngARObject targetARObject = findARObjectByAnchor(anchor);
            deleteARObject(targetARObject);
        }
    }

    @Override
    public void reInitializeARObjectReferences() throws Exception {
        // The current object is reinitialised first and then skipped in the loop, so it is not
        // reinitialised twice. Null entries in the list are skipped.
        if (currentARObject != null) {
            currentARObject.reInitialize();
        }
        if (thyngARObjectList != null && !thyngARObjectList.isEmpty()) {
            for (ThyngARObject arObject : thyngARObjectList) {
                if (arObject != currentARObject) {
                    if (arObject != null) {
                        arObject.reInitialize();
                    }
                }
            }
        }
    }

    @Override
    public void deleteARObjectReferences(Context context) {
        // The context is not used. All work runs on the surface queue so it does not overlap with
        // drawing that happens there. The selected object is reset to the origin, marked
        // unprepared and given its default rotation. Video players are released, every scene and
        // queued anchor is detached, and the object list, hosted set, pending ids and anchor queue
        // are emptied.
        currentARSurface.queueEvent(new Runnable() {
            @Override
            public synchronized void run() {
                ThyngARObject currentObject = getCurrentARObject();
                if (currentObject != null) {
                    currentObject.setMeshPosition(new Vector3(0.0F, 0.0F, 0.0F));
                    currentObject.setPrepared(false);
                    setObjectMeshRotation(currentObject);
                }
                if (currentObject instanceof ThyngARVideoObject) {
                    ((ThyngARVideoObject) currentObject).releaseMediaPlayer();
                }
                setSelectedARObject(null);
                if (thyngARObjectList != null
                        && !thyngARObjectList.isEmpty()) {
                    for (ThyngARObject thyngARObject : thyngARObjectList) {
                        if (thyngARObject instanceof ThyngARVideoObject) {
                            ((ThyngARVideoObject) thyngARObject).releaseMediaPlayer();
                        }
                        // Detaching removes the anchor from ARCore tracking, and setting it to
                        // null keeps drawObjects from using it.
                        Anchor anchor = thyngARObject.getSceneAnchor();
                        if (anchor != null) {
                            anchor.detach();
                        }
                        thyngARObject.setSceneAnchor(null);
                        thyngARObject.setPrepared(false);
                    }
                }
                if (hostedARObjects != null
                        && !hostedARObjects.isEmpty()) {
                    hostedARObjects.clear();
                }
                if (anchorQueue != null) {
                    // The count is read once, so the loop polls exactly the anchors that were
                    // queued at this point.
                    int queuedAnchorCount = anchorQueue.size();
                    for (int i = 0; i < queuedAnchorCount; i++) {
                        Anchor anchor = anchorQueue.poll();
                        if (anchor != null) {
                            anchor.detach();
                        }
                    }
                }
                // With the hosted set and pending ids empty, listener events delivered after a
                // later attach queue every own record again.
                thyngARObjectList.clear();
                pendinghostedARObjectIds.clear();
                anchorQueue.clear();
            }
        });
    }

    /**
     * COLLADA meshes get DEFAULT_COLLADA_ROTATION, and every other type gets
     * DEFAULT_OBJECT_ROTATION.
     */
    @Override
    protected void setObjectMeshRotation(ThyngARObject objectToAdd) {
        //Collada objects get their own default rotation
        if (objectToAdd.getObjectType() == ThyngObjectType.COLLADA) {
            objectToAdd.setMeshRotation(BaseARObjectManager.DEFAULT_COLLADA_ROTATION);
        } else {
            objectToAdd.setMeshRotation(BaseARObjectManager.DEFAULT_OBJECT_ROTATION);
        }
    }

    @Override
    public void onPause() {
        // Every video object in the scene has its media player reset. The resume flag set below
        // makes onResume initialise them again.
        if (thyngARObjectList != null
                && !thyngARObjectList.isEmpty()) {
            for (ThyngARObject arObject : thyngARObjectList) {
                if (arObject instanceof ThyngARVideoObject) {
                    ((ThyngARVideoObject) arObject).resetMediaPlayer();
                }
            }
        }
        if (databaseManager != null) {
            // Detaching stops events while paused. onResume attaches again, and Firebase then
            // delivers onChildAdded for every existing child, which the id sets filter.
            detachWorldOSHostedObjectListeners();
        }
        setResumeARObjects(true);  //Ensure media players are initialized
    }

    @Override
    public void onResume() {
        // Player initialisation runs on the surface queue. The current object is handled first and
        // then skipped in the loop.
        if (mustResumeARObjects()) {
            currentARSurface.queueEvent(new Runnable() {
                @Override
                public void run() {
                    try {
                        //Reset current ARObject
                        if (currentARObject != null
                                && currentARObject instanceof ThyngARVideoObject) {
                            ((ThyngARVideoObject) currentARObject).initializeMediaPlayer();
                        }
                        //Reset all ARObjects
                        if (thyngARObjectList != null
                                && !thyngARObjectList.isEmpty()) {
                            for (ThyngARObject arObject : thyngARObjectList) {
                                if (arObject != currentARObject) {
                                    if (arObject != null
                                            && arObject instanceof ThyngARVideoObject) {
                                        ((ThyngARVideoObject) arObject).initializeMediaPlayer();
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Timber.e(ex, "Error resuming Thyng object manager");
                    }
                    // This line sits outside the try, so the flag is cleared even when
                    // initialisation throws.
                    setResumeARObjects(false);
                }
            });
        }
        // Listeners attach only for a logged-in user with a database manager. onResume and onPause
        // each run their own step, and every resume calls attach again.
        ThyngAccountManager accountManager = ThyngAccountManager.getInstance();
        if (databaseManager != null
                && accountManager != null
                && accountManager.isLoggedIn()) {
            String currentUserId = accountManager.getCurrentUserGuid();
            attachWorldOSHostedObjectListeners(currentUserId);
        }
    }

    /**
     * Pairing is by arrival order: the oldest queued anchor goes to whichever object finishes
     * preparing. A false isPrepared does nothing at all.
     */
    @Override
    public void OnARObjectPrepareComplete(ThyngARObject arObject, boolean isPrepared) {
        if (isPrepared) {
            setLoadingStatus(LoadingStatus.PREPARED);
            Anchor newAnchor = anchorQueue.poll();
            if (newAnchor != null) {
                addAnchor(newAnchor, arObject);
            } else {
                // With no anchor waiting, a new object that has no anchor yet is reported as
                // PREPARED_NO_ANCHOR and is not added to the scene.
                if (arObject != null
                        && arObject.getSceneAnchor() == null
                        && arObject.isNewToScene()) {
                    setLoadingStatus(LoadingStatus.PREPARED_NO_ANCHOR); //Not adding to scene since anchor is null
                }
            }
        }
    }

    @Override
    public void setSelectedARObject(ThyngARObject selectedARObject, boolean showHighlight) {
        // Only objects whose record userId matches the current user reach the base selection.
        // Other users' objects, objects without data and null all leave the selection unchanged.
        if (selectedARObject != null
                && selectedARObject.getObjectData() != null) {
            ThyngSurfaceObjectData objectData = selectedARObject.getObjectData();
            if (objectData.getUserId() != null
                    && objectData.getUserId().equals(ThyngAccountManager.getInstance().getCurrentUserGuid())) {
                super.setSelectedARObject(selectedARObject, showHighlight);
            }
        }
    }

    public boolean mustResumeARObjects() {
        return resumeARObjects;
    }

    public void setResumeARObjects(boolean resumeARObjects) {
        this.resumeARObjects = resumeARObjects;
    }

    @Override
    public void deleteARObjectCache(Context context) {
        // Only the texture cache through FileHelper is deleted; scene objects stay in place.
        FileHelper.deleteFullTextureCache(context);
    }

    public Frame getCurrentFrame() {
        return currentFrame;
    }

    /**
     * The render loop supplies this value. loadUserHostedARObjects and resolveARObjects check it.
     */
    public void setCurrentFrame(Frame currentFrame) {
        this.currentFrame = currentFrame;
    }

    public Pose getDevicePose() {
        return devicePose;
    }

    /**
     * renderARObjectLabels reads this pose for label rotation, so it has to be set before labels
     * are drawn.
     */
    public void setDevicePose(Pose devicePose) {
        this.devicePose = devicePose;
    }

    /**
     * Draining the queues comes first, so new work starts even on frames with no objects. Then
     * every prepared object with a tracking anchor is drawn with its anchor pose as the parent
     * matrix. Objects that are unprepared, have no anchor or are not tracking are skipped for this
     * frame.
     */
    public void drawObjects(Camera camera,
                            float[] viewmtx,
                            float[] projmtx,
                            float lightIntensity) {
        // One matrix is reused: toMatrix overwrites all 16 values for each object before it is
        // read.
        float[] modelMatrix = new float[16];
        loadUserHostedARObjects();
        resolveARObjects();
        if (isEmpty()) {
            return;
        }
        boolean hostedContentLabelsOn = ThyngSettingsManager.getInstance().getShowHostedContentLabelsSetting();
        for (ThyngARObject arObject : getARObjectReferences()) {
            if (arObject.isPrepared()) {
                Anchor anchor = arObject.getSceneAnchor();
                if (anchor == null) {
                    Timber.d(arObject.hashCode() + " anchor is null!");
                    continue;
                } else if (anchor.getTrackingState() == TrackingState.TRACKING) {
                    anchor.getPose().toMatrix(modelMatrix, 0);
                } else {
                    Timber.d(anchor.hashCode() + " anchor not tracking. State: " + anchor.getTrackingState());
                    continue;
                }
                // Objects with more than 16 faces get Grid blending only when the texture path
                // ends in .png, in any case. Objects with 16 faces or fewer always get it. For
                // example, 12 faces gives Grid, 500 faces with "a.PNG" gives Grid, and 500 faces
                // with "a.jpg" keeps the current mode.
                if (arObject.getNumFaces() > 16) {
                    if (arObject.getTextureFilePath().toLowerCase().endsWith(".png")) {
                        arObject.setBlendMode(ObjectRenderer.BlendMode.Grid);
                    }
                } else {
                    arObject.setBlendMode(ObjectRenderer.BlendMode.Grid);
                }
                //Setup light direction matrix
                float[] lightDirectionMatrix = new float[16];
                // The light direction matrix is the display-oriented camera pose moved one unit
                // along its own Y axis. translateM writes the moved copy from the clone back into
                // lightDirectionMatrix.
                camera.getDisplayOrientedPose().toMatrix(lightDirectionMatrix, 0);
                float[] lightDirectionAxisY = lightDirectionMatrix.clone();
                Matrix.translateM(lightDirectionMatrix, 0, lightDirectionAxisY, 0, 0.0F, 1.00F, 0.0F);
                arObject.setLigthDirectionMatrix(lightDirectionMatrix);
                // The anchor pose becomes the parent, so the mesh position, rotation and scale act
                // relative to the anchor.
                arObject.setMeshParentMatrix(modelMatrix);
                arObject.draw(viewmtx, projmtx, lightIntensity);
                // Labels here are only for objects outside hostedARObjects, which are other users'
                // objects. Own objects are labelled by drawObjectLabels.
                if (hostedContentLabelsOn && !hostedARObjects.contains(arObject)) {
                    renderARObjectLabels(viewmtx, projmtx, arObject);
                }
            }
        }
    }

    public void drawObjectLabels(Camera camera,
                                 float[] viewmtx,
                                 float[] projmtx) {
        // Labels are drawn only for own hosted objects, and only when the label setting is on and
        // the anchor is tracking. The camera argument is not read.
        if (ThyngSettingsManager.getInstance().getShowHostedContentLabelsSetting() &&
                hostedARObjects != null &&
                !hostedARObjects.isEmpty()) {
            for (ThyngARObject arObject : hostedARObjects) {
                if (arObject.isPrepared()) {
                    Anchor anchor = arObject.getSceneAnchor();
                    if (anchor != null &&
                            anchor.getTrackingState() == TrackingState.TRACKING) {
                        renderARObjectLabels(viewmtx, projmtx, arObject);
                    }
                }
            }
        }
    }

    public void attachWorldOSHostedObjectListeners(String currentUserId) {
        // An empty or null user id attaches nothing. Both references are stored even when the
        // settings leave a listener off, so detach and the write paths can still use them.
        // Exceptions are only logged.
        if (!TextUtils.isEmpty(currentUserId)) {
            try {
                worldOSHostARObjectsRef = databaseManager.getUserHostedObjectsReference(currentUserId);
                worldOSResolveARObjectsRef = databaseManager.getWorldOSHostedObjectsReference(currentUserId);
                if (worldOSHostARObjectsRef != null
                        && settingsManager.getMyHostedContentSetting()) {
                    worldOSHostARObjectsRef.addChildEventListener(worldOSHostObjectListener);
                }
                if (worldOSResolveARObjectsRef != null
                        && settingsManager.getOtherUsersHostedContentSetting()) {
                    worldOSResolveARObjectsRef.addChildEventListener(worldOSResolvedObjectListener);
                }
            } catch (Exception ex) {
                Timber.e("Error adding World OS object listeners!!!");
            }
        }
    }

    public void detachWorldOSHostedObjectListeners() {
        try {
            // Each listener is removed from the reference it was attached to, if that reference
            // exists. Removing a listener that was never added is harmless in Firebase.
            if (worldOSHostARObjectsRef != null) {
                worldOSHostARObjectsRef.removeEventListener(worldOSHostObjectListener);
            }
            if (worldOSResolveARObjectsRef != null) {
                worldOSResolveARObjectsRef.removeEventListener(worldOSResolvedObjectListener);
            }
        } catch (Exception ex) {
            Timber.e("Error removing World OS listeners from DB!!!");
        }
    }

    /**
     * Returns the anchor's translation in world space, or the no-argument Vector3 when the object
     * or its anchor is missing.
     */
    private Vector3 extractAnchorPosition(final ThyngARObject arObject) {
        Vector3 anchorPosVec;
        if (arObject != null
                && arObject.getSceneAnchor() != null) {
            Anchor objectAnchor = arObject.getSceneAnchor();
            float[] pos = objectAnchor.getPose().getTranslation();
            anchorPosVec = new Vector3(pos[0], pos[1], pos[2]);
        } else {
            anchorPosVec = new Vector3();
        }
        return anchorPosVec;
    }

    /**
     * Converts the anchor's rotation quaternion to Euler angles through Quaternion.toEulerAngles,
     * with the same fallback to the no-argument Vector3.
     */
    private Vector3 extractAnchorRotation(final ThyngARObject arObject) {
        Vector3 anchorRotVec;
        if (arObject != null
                && arObject.getSceneAnchor() != null) {
            Anchor objectAnchor = arObject.getSceneAnchor();
            float[] quaternion = objectAnchor.getPose().getRotationQuaternion();
            Quaternion rot = new Quaternion(quaternion);
            anchorRotVec = rot.toEulerAngles();
        } else {
            anchorRotVec = new Vector3();
        }
        return anchorRotVec;
    }

    /**
     * Stores a world-space transform in the record. Position is mesh position plus anchor
     * translation, and rotation is mesh rotation plus anchor Euler angles, added component by
     * component. The type's default rotation is then removed and the scale divided by its factor,
     * the reverse of applyDefaultObjectTransformsByType. For example, a non-COLLADA mesh scale of
     * 0.0008 is stored as 1.0, and a COLLADA scale of 0.02 is also stored as 1.0.
     */
    public void hostARObject(final ThyngARObject arObject,
                             final ThyngMessageDialog.MessageDialogCallback messageDialogCallback) {
        ThyngSurfaceObjectData objectData = arObject.getObjectData();
        final ThyngObjectType objectType = arObject.getObjectType();
        ThyngSurfaceObjectData.Transform objectTransform = objectData.getTransform();

        // Records without a transform get a new one attached, so the setters below always have a
        // target.
        if (objectTransform == null) {
            objectTransform = new ThyngSurfaceObjectData.Transform();
            objectData.setTransform(objectTransform);
        }

        Vector3 anchorPos = extractAnchorPosition(arObject);
        Vector3 anchorRot = extractAnchorRotation(arObject);

        final Vector3 hostedObjectPosition = Vector3.add(arObject.getMeshPosition(), anchorPos);
        final Vector3 hostedObjectRotation = Vector3.add(arObject.getMeshRotation(), anchorRot);

        objectTransform.setPositionVector(hostedObjectPosition);

        switch (objectType) {
            case COLLADA:
                objectTransform.setRotationVector(Vector3.subtract(hostedObjectRotation, BaseARObjectManager.DEFAULT_COLLADA_ROTATION));
                objectTransform.setScaleVector(Vector3.divide(arObject.getMeshScale(), 0.02F));
                break;
            default:
                objectTransform.setRotationVector(Vector3.subtract(hostedObjectRotation, BaseARObjectManager.DEFAULT_OBJECT_ROTATION));
                objectTransform.setScaleVector(Vector3.divide(arObject.getMeshScale(), 0.0008F));
                break;
        }

        // The record is stamped with the current account's id and name. The same id becomes the
        // owner key for the write and for the selection check in setSelectedARObject.
        String userId = ThyngAccountManager.getInstance().getCurrentUserGuid();
        objectData.setUserId(userId);
        objectData.setUserName(ThyngAccountManager.getInstance().getCurrentUserName());

        // An empty name falls back to the description. For uploaded media, the description is
        // later set to the file name.
        if (TextUtils.isEmpty(objectData.getObjectName())) {
            objectData.setObjectName(objectData.getObjectDescription());
        }

        HostARObjectCompleteListener arObjectHostedCompleteListener = new HostARObjectCompleteListener() {
            @Override
            public void onSuccess(ThyngSurfaceObjectData objectData) {
                Timber.d("World OS object uploaded!!!");
                //Replace the scene anchor, the mesh now carries the hosted position and rotation
                if (!hostedARObjects.contains(arObject)) {
                    Anchor currentAnchor = arObject.getSceneAnchor();
                    //Create an anchor at the origin with identity rotation
                    float[] updatedPos = new float[]{0.0F, 0.0F, 0.0F};
                    float[] quaternion = new float[]{0.0F, 0.0F, 0.0F, 1.0F};
                    Anchor updatedAnchor = ThyngARSessionManager.getSession().createAnchor(new Pose(updatedPos, quaternion));
                    arObject.setMeshPosition(hostedObjectPosition);
                    arObject.setMeshRotation(hostedObjectRotation);
                    arObject.setSceneAnchor(updatedAnchor);
                    currentAnchor.detach();
                }
                hostedARObjects.add(arObject);
                setLoadingStatus(LoadingStatus.UPLOADED);
                //Update UI
                if (messageDialogCallback != null) {
                    messageDialogCallback.onShowSuccessDialog(SHARED_OBJECT_DIALOG_TITLE, SHARED_OBJECT_SUCCESS_DIALOG);
                }
            }

            @Override
            public void onFailure(String error) {
                Timber.e("World OS object upload failed!!! " + error);
                //Mark the object as not hosted
                arObject.setObjectHosted(false);
                if (messageDialogCallback != null) {
                    messageDialogCallback.onShowFailureDialog(SHARED_OBJECT_DIALOG_TITLE, SHARED_OBJECT_FAILURE_DIALOG);
                }
            }
        };

        // Local images and videos may first need their media uploaded. Every other type is written
        // straight to the database.
        if (ThyngObjectType.LOCAL_IMAGE.equals(objectType)) {
            hostLocalPhotoData(userId, objectData, arObjectHostedCompleteListener);
        } else if (ThyngObjectType.LOCAL_VIDEO.equals(objectType)) {
            hostLocalVideoData(userId, objectData, arObjectHostedCompleteListener);
        } else {
            hostARObjectData(userId, objectData, arObjectHostedCompleteListener);
        }
    }

    public void deleteHostedARObject(ThyngSurfacesActivity.DisplayToastCallback displayToastCallback, final ThyngARObject arObject) {
        // Stores the toast target for this removal's result, then removes with no completion
        // listener.
        this.displayToastCallback = displayToastCallback;
        deleteHostedARObject(arObject, null);
    }

    public void deleteHostedARObject(ThyngARObject arObject) {
        // Clearing the toast target keeps a removal without a toast from reporting to the callback
        // of an earlier call.
        this.displayToastCallback = null;
        deleteHostedARObject(arObject, null);
    }

    public void deleteHostedARObject(final ThyngARObject arObject, final HostARObjectCompleteListener hostARObjectCompleteListener) {
        if (arObject != null
                && arObject.getObjectData() != null) {
            ThyngSurfaceObjectData objectData = arObject.getObjectData();
            String userId = objectData.getUserId();
            // Records without an owner are logged and left alone. Objects that are null or have no
            // data are skipped silently.
            if (userId == null) {
                Timber.e("Unable to remove. User ID was empty for hosted World OS object!!!");
            } else {
                removeHostedARObjectData(userId, objectData, new HostARObjectCompleteListener() {
                    @Override
                    public void onSuccess(ThyngSurfaceObjectData objectData) {
                        Timber.d("World OS object removed!!!");
                        if (hostARObjectCompleteListener != null) {
                            // The caller's listener runs before the record's identity fields are
                            // cleared, so it still sees the id and owner.
                            hostARObjectCompleteListener.onSuccess(objectData);
                        }
                        if (objectData != null) {
                            // Clearing the id makes a later hostARObject write this object under a
                            // new key instead of the removed one. The object stays in the scene.
                            objectData.setUserId(null);
                            objectData.setUserName(null);
                            objectData.setId(null);
                        }
                        if (containsHostedARObject(arObject)) {
                            hostedARObjects.remove(arObject);
                        }

                        //Update UI
                        if (displayToastCallback != null) {
                            displayToastCallback.onShowToast(UNSHARED_OBJECT_SUCCESS_DIALOG);
                        }
                        // Cleared after use, so a toast is shown only once per removal request.
                        displayToastCallback = null;
                    }

                    @Override
                    public void onFailure(String error) {
                        Timber.e("World OS object remove failed!!! " + error);
                        //Update UI
                        if (displayToastCallback != null) {
                            displayToastCallback.onShowToast(UNSHARED_OBJECT_FAILURE_DIALOG);
                        }
                        displayToastCallback = null;
                    }
                });
            }
        }
    }

    public void deleteSelectedHostedARObject(final Set<ThyngSurfaceObjectData> markedForDeletionSet,
                                             final HostARObjectCompleteListener hostARObjectCompleteListener) {
        if (markedForDeletionSet != null
                && !markedForDeletionSet.isEmpty()) {
            // All marked records are deleted in one database update. Only success reaches the
            // given listener; a failure is only logged.
            removeSelectedHostedARObjectData(markedForDeletionSet, new HostARObjectCompleteListener() {
                @Override
                public void onSuccess(ThyngSurfaceObjectData objectData) {
                    Timber.d("World OS selected objects were removed!!!");
                    ThyngARObjectManager thyngObjectManager = ThyngARObjectManager.getInstance();
                    ThyngARObject arObject;
                    for (ThyngSurfaceObjectData surfaceObjectData : markedForDeletionSet) {
                        // The scene object is looked up before setId(null) below, because the
                        // lookup needs a non-null id.
                        arObject = getThyngARObjectFromSurfaceObjectData(surfaceObjectData);
                        if (containsHostedARObject(arObject)) {
                            hostedARObjects.remove(arObject);
                        }
                        if (thyngObjectManager != null &&
                                thyngObjectManager.containsARObject(arObject)) {
                            // The object is also removed from ThyngARObjectManager when that
                            // manager holds it.
                            thyngObjectManager.deleteARObject(arObject);
                        }
                        surfaceObjectData.setUserId(null);
                        surfaceObjectData.setUserName(null);
                        surfaceObjectData.setId(null);
                    }
                    if (hostARObjectCompleteListener != null) {
                        // The listener gets null, not a single record, because the success covers
                        // the whole set.
                        hostARObjectCompleteListener.onSuccess(null);
                    }
                }

                @Override
                public void onFailure(String error) {
                    Timber.e("World OS selected objects remove failed!!! " + error);
                }
            });
        }
    }

    public void queueUserHostedObjectData(final ThyngSurfaceObjectData objectData) {
        // The id is marked pending before the offer, so a repeat event that arrives before the
        // download finishes is dropped. A record without an id is still queued.
        if (objectData.getId() != null) {
            pendinghostedARObjectIds.add(objectData.getId());
        }
        userHostedObjectDataQueue.offer(objectData);
    }

    public void queueResolvedObjectData(final ThyngSurfaceObjectData objectData) {
        // The id is recorded in the same step as the offer, so the resolved listener sees it as
        // queued from now on.
        resolvedObjectDataQueue.offer(objectData);
        resolvedARObjectIds.add(objectData.getId());
    }

    /**
     * This is HashSet membership, so it follows the equals and hashCode of ThyngARObject. An
     * object without data always gives false.
     */
    public boolean containsHostedARObject(final ThyngARObject arObject) {
        boolean result = false;
        if (arObject != null
                && arObject.getObjectData() != null
                && !hostedARObjects.isEmpty()) {
            result = hostedARObjects.contains(arObject);
        }
        return result;
    }

    /**
     * Unlike containsHostedARObject, this is also true while the object's id is pending, which
     * covers the time between queueing and preparation.
     */
    public boolean hasHostedARObjectReference(final ThyngARObject arObject) {
        boolean result = false;
        if (arObject != null
                && arObject.getObjectData() != null) {
            ThyngSurfaceObjectData arObjectData = arObject.getObjectData();
            result = (hostedARObjects.contains(arObject)
                    || pendinghostedARObjectIds.contains(arObjectData.getId()));
        }
        return result;
    }

    public boolean hasHostedObjectsInScene() {
        return hostedARObjects != null
                && !hostedARObjects.isEmpty();
    }

    /**
     * Callers get a copy, so changes to the list do not affect the set.
     */
    public List<ThyngARObject> getHostedARObjectReferences() {
        return new ArrayList<>(hostedARObjects);
    }

    /**
     * Matches by ThyngSurfaceObjectData.equals against each hosted object's data. The record must
     * have a non-null id, or the result is false.
     */
    public boolean containsHostedARObjectData(ThyngSurfaceObjectData arObjectData) {
        boolean result = false;
        if (arObjectData != null
                && arObjectData.getId() != null
                && !hostedARObjects.isEmpty()) {
            ThyngARObject hostedARObject;
            ThyngSurfaceObjectData hostedData;
            for (Iterator<ThyngARObject> iterator = hostedARObjects.iterator(); iterator.hasNext(); ) {
                hostedARObject = iterator.next();
                hostedData = hostedARObject.getObjectData();
                if (arObjectData.equals(hostedData)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the hosted object whose data equals the given record, or null when nothing matches
     * or the id is null.
     */
    public ThyngARObject getThyngARObjectFromSurfaceObjectData(ThyngSurfaceObjectData surfaceObjectData) {
        ThyngARObject targetObject = null;
        if (surfaceObjectData != null
                && surfaceObjectData.getId() != null
                && !hostedARObjects.isEmpty()) {
            ThyngARObject hostedARObject;
            ThyngSurfaceObjectData hostedObjectData;
            for (Iterator<ThyngARObject> iterator = hostedARObjects.iterator(); iterator.hasNext(); ) {
                hostedARObject = iterator.next();
                hostedObjectData = hostedARObject.getObjectData();
                if (surfaceObjectData.equals(hostedObjectData)) {
                    targetObject = hostedARObject;
                    break;
                }
            }
        }
        return targetObject;
    }

    /**
     * Searches only hostedARObjects by record id and returns the first match or null.
     */
    public ThyngARObject findHostedARObjectById(String objectUniqueId) {
        ThyngARObject targetARObject = null;
        if (objectUniqueId != null
                && !hostedARObjects.isEmpty()) {
            ThyngSurfaceObjectData arData;
            for (Iterator<ThyngARObject> iterator = hostedARObjects.iterator(); iterator.hasNext(); ) {
                ThyngARObject arObject = iterator.next();
                arData = arObject.getObjectData();
                if (arData != null &&
                        objectUniqueId.equals(arData.getId())) {
                    targetARObject = arObject;
                    break;
                }
            }
        }
        return targetARObject;
    }

    /**
     * Searches the full scene list, so own objects already in the scene match as well.
     */
    public ThyngARObject findResolvedARObjectById(String objectUniqueId) {
        ThyngARObject targetARObject = null;
        if (objectUniqueId != null
                && hasARObjectReferences()) {
            ThyngSurfaceObjectData arData;
            for (Iterator<ThyngARObject> iterator = thyngARObjectList.iterator(); iterator.hasNext(); ) {
                ThyngARObject arObject = iterator.next();
                arData = arObject.getObjectData();
                if (arData != null &&
                        objectUniqueId.equals(arData.getId())) {
                    targetARObject = arObject;
                    break;
                }
            }
        }
        return targetARObject;
    }

    public DownloadUserHostedObjectCallback getCurrentUserHostedObjectCallback() {
        return currentUserHostedObjectCallback;
    }

    public void setCurrentUserHostedObjectCallback(DownloadUserHostedObjectCallback currentUserHostedObjectCallback) {
        this.currentUserHostedObjectCallback = currentUserHostedObjectCallback;
    }

    /**
     * Sets PENDING and starts an asset task. The task's preparePendingARObject later builds the
     * object and adds it to hostedARObjects.
     */
    private void downloadUserHostedARObjectAssets(Context context, ThyngSurfaceObjectData objectData) {
        if (objectData != null) {
            setLoadingStatus(LoadingStatus.PENDING);
            LoadUserHostedAssetTask userHostedAssetsTask = new LoadUserHostedAssetTask(context, objectData);
            userHostedAssetsTask.execute();
        }
    }

    /**
     * Same start as for own records, but the task leaves hostedARObjects and the pending ids
     * untouched.
     */
    private void resolveWorldOSHostedARObjectAssets(Context context, ThyngSurfaceObjectData objectData) {
        if (objectData != null) {
            setLoadingStatus(LoadingStatus.PENDING);
            ResolveWorldOSHostedAssetTask resolveThyngAssetsTask = new ResolveWorldOSHostedAssetTask(context, objectData);
            resolveThyngAssetsTask.execute();
        }
    }

    /**
     * Takes one record per call and only once a frame exists. It queues an anchor at the session
     * origin with identity rotation before starting the download, so the anchor waits for
     * OnARObjectPrepareComplete. The record's stored world position then becomes the mesh offset
     * from that origin anchor.
     */
    private void loadUserHostedARObjects() {
        //Queue pending mesh object to load on GL thread
        if (currentFrame != null
                && !userHostedObjectDataQueue.isEmpty()) {
            // Create a new anchor at the origin for the hosted object.
            ThyngSurfaceObjectData hostedObjectData = userHostedObjectDataQueue.poll();
            float[] position = {0.0F, 0.0F, 0.0F};
            float[] rotation = {0.0F, 0.0F, 0.0F, 1.0F};
            Pose hostedObjectPose = new Pose(position, rotation);
            // The deque refuses null offers, so null here only means another poll emptied the
            // queue first.
            if (hostedObjectData != null) {
                Anchor hostedObjectAnchor = ThyngARSessionManager.getSession().createAnchor(hostedObjectPose);
                queueAnchor(hostedObjectAnchor);
                addARObjectDataToHost(AnalyticsApplication.getInstance(), hostedObjectData);
            }
        }
    }

    /**
     * Same per-call step as loadUserHostedARObjects, applied to other users' records.
     */
    private void resolveARObjects() {
        //Queue pending mesh object to load on GL thread
        if (currentFrame != null
                && !resolvedObjectDataQueue.isEmpty()) {
            // Create a new anchor at the origin for the resolved object.
            ThyngSurfaceObjectData hostedObjectData = resolvedObjectDataQueue.poll();
            float[] position = {0.0F, 0.0F, 0.0F};
            float[] rotation = {0.0F, 0.0F, 0.0F, 1.0F};
            Pose hostedObjectPose = new Pose(position, rotation);
            if (hostedObjectData != null) {
                Anchor hostedObjectAnchor = ThyngARSessionManager.getSession().createAnchor(hostedObjectPose);
                queueAnchor(hostedObjectAnchor);
                addARObjectDataToResolve(AnalyticsApplication.getInstance(), hostedObjectData);
            }
        }
    }

    private void hostARObjectData(final String userId,
                                  final ThyngSurfaceObjectData objectData,
                                  final HostARObjectCompleteListener uploadCallback) {
        // Without a login, a database manager, a non-empty user id and an attached reference,
        // nothing is written and no callback fires.
        if (ThyngAccountManager.getInstance().isLoggedIn() &&
                databaseManager != null &&
                !TextUtils.isEmpty(userId) &&
                worldOSHostARObjectsRef != null) {
            String objectId;
            if (objectData.getId() != null) {
                objectId = objectData.getId();
            } else {
                // push().getKey() makes a new unique key on the client without writing. The key is
                // marked pending first, so the listener echo of this write is not queued as a
                // download.
                objectId = worldOSHostARObjectsRef.push().getKey();
                pendinghostedARObjectIds.add(objectId);
                objectData.setId(objectId);
            }
            // The write time becomes the record's timestamp. The resolved listener on other
            // devices compares against it to apply newer versions only.
            objectData.setUpdatedTimeStamp(System.currentTimeMillis());
            final String pushId = objectId;
            // setValue replaces the whole child, so fields missing from objectData are removed
            // from the stored record.
            worldOSHostARObjectsRef.child(pushId).setValue(objectData).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (uploadCallback != null) {
                        uploadCallback.onSuccess(objectData);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception ex) {
                    if (uploadCallback != null) {
                        uploadCallback.onFailure(ex.getMessage());
                    }
                    // A failed write frees the pending id, so a later delivery of that id can be
                    // queued again.
                    if (pendinghostedARObjectIds.contains(pushId)) {
                        pendinghostedARObjectIds.remove(pushId);
                    }
                }
            });
        }
    }

    private void hostLocalPhotoData(final String userId,
                                    final ThyngSurfaceObjectData objectData,
                                    final HostARObjectCompleteListener uploadCallback) {
        if (ThyngAccountManager.getInstance().isLoggedIn() &&
                databaseManager != null &&
                fileSharingManager != null &&
                objectData != null &&
                !TextUtils.isEmpty(userId)) {
            // A texture URL starting with "http" is already remote and is written directly. A
            // record that has an id is being hosted again, and it also skips the upload.
            if (objectData.getTextureUrl() != null &&
                    objectData.getTextureUrl().startsWith("http")) {
                hostARObjectData(userId, objectData, uploadCallback);
            } else if (objectData.getId() != null) {
                //Attempting to re-host, we already have a texture URL
                hostARObjectData(userId, objectData, uploadCallback);
            } else {
                //Upload photo to server and store link
                setLoadingStatus(LoadingStatus.UPLOADING);
                // After the photo upload, the returned URL is used as texture, download and photo
                // URL, and the uploaded file name becomes the description.
                ThyngFileSharingManager.UploadedFileCallback photoUploadCallback = new ThyngFileSharingManager.UploadedFileCallback() {
                    @Override
                    public void onSuccess(String fileName, String mediaUrl) {
                        objectData.setTextureUrl(mediaUrl);
                        objectData.setDownloadUrl(mediaUrl);
                        objectData.setPhotoUrl(mediaUrl);
                        objectData.setObjectDescription(fileName);
                        hostARObjectData(userId, objectData, uploadCallback);
                    }

                    @Override
                    public void onFailure(String error) {
                        // Upload failure is reported only through the loading status;
                        // uploadCallback is not called.
                        setLoadingStatus(LoadingStatus.ERROR_HOSTING);
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                    }
                };
                fileSharingManager.uploadPhotoForHosting(objectData.getTextureUrl(), photoUploadCallback);
            }
        }
    }

    private void hostLocalVideoData(final String userId,
                                    final ThyngSurfaceObjectData objectData,
                                    final HostARObjectCompleteListener uploadCallback) {
        if (ThyngAccountManager.getInstance().isLoggedIn() &&
                databaseManager != null &&
                fileSharingManager != null &&
                objectData != null &&
                !TextUtils.isEmpty(userId)) {
            // The checks follow the same order as for photos: a remote URL or an existing id goes
            // straight to the database write.
            if (objectData.getTextureUrl() != null &&
                    objectData.getTextureUrl().startsWith("http")) {
                //Looks like we already have an http texture URL
                hostARObjectData(userId, objectData, uploadCallback);
            } else if (objectData.getId() != null) {
                //Re-hosting, already have the video file and thumbnail
                hostARObjectData(userId, objectData, uploadCallback);
            } else {
                //Upload file to server and store link
                setLoadingStatus(LoadingStatus.UPLOADING);
                // The local path is captured before the texture URL is replaced with the remote
                // one, so the thumbnail is made from the local file.
                final String videoPath = objectData.getTextureUrl();
                // Files of 0 MB or of 100 MB and more stop here with ERROR_UPLOAD_FILE_SIZE, and
                // nothing is uploaded.
                if (!isVideoFileValid(videoPath)) {
                    //Video file empty or too big, notify user
                    setLoadingStatus(LoadingStatus.ERROR_UPLOAD_FILE_SIZE);
                } else {
                    //Upload video file thumbnail to server and store link
                    ThyngFileSharingManager.UploadedFileCallback thumbnailUploadCallback = new ThyngFileSharingManager.UploadedFileCallback() {
                        @Override
                        public void onSuccess(String fileName, String mediaUrl) {
                            // On success the thumbnail URL becomes the photo URL. On failure the
                            // record is still written, only without a photo URL.
                            objectData.setPhotoUrl(mediaUrl);
                            hostARObjectData(userId, objectData, uploadCallback);
                        }

                        @Override
                        public void onFailure(String error) {
                            hostARObjectData(userId, objectData, uploadCallback);
                        }

                        @Override
                        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                        }
                    };

                    //Upload video file to server and store link
                    ThyngFileSharingManager.UploadedFileCallback videoUploadCallback = new ThyngFileSharingManager.UploadedFileCallback() {
                        @Override
                        public void onSuccess(String fileName, String mediaUrl) {
                            // The remote video URL becomes the texture and download URL, and the
                            // file name becomes the description.
                            objectData.setTextureUrl(mediaUrl);
                            objectData.setDownloadUrl(mediaUrl);
                            objectData.setObjectDescription(fileName);
                            // The thumbnail name is the video name with ".mp4" replaced, so
                            // "clip.mp4" becomes "clip.png". A name without ".mp4" stays
                            // unchanged.
                            String thumbnailFileName = fileName.replace(".mp4", ".png");

                            //Un-Like photos, we have to generate thumbnail from video
                            Bitmap thumbNailBitmap = ThyngVideoHelper.generateThumbnailFromVideoFile(videoPath);
                            // When no thumbnail can be generated, the record is written at once
                            // without a photo URL.
                            if (thumbNailBitmap == null) {
                                //Ignore video thumbnail, we will still host without one
                                hostARObjectData(userId, objectData, uploadCallback);
                            } else {
                                // The bitmap goes to the folder name given here, and
                                // thumbnailUploadCallback then finishes the database write.
                                fileSharingManager.uploadRawBitmapToServer(thumbNailBitmap,
                                        thumbnailFileName,
                                        "thyngsocialvideos",
                                        thumbnailUploadCallback);
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            setLoadingStatus(LoadingStatus.ERROR_HOSTING);
                        }

                        @Override
                        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                        }
                    };
                    // The upload reads from the local path, the same path held in videoPath.
                    fileSharingManager.uploadVideoForHosting(objectData.getTextureUrl(), videoUploadCallback);
                }
            }
        }
    }

    private void removeHostedARObjectData(final String userId,
                                          final ThyngSurfaceObjectData objectData,
                                          final HostARObjectCompleteListener uploadCallback) {
        // Without an owner, an id or an attached reference, nothing is removed and no callback
        // fires.
        if (userId != null &&
                objectData != null &&
                objectData.getId() != null &&
                worldOSHostARObjectsRef != null) {
            final String pushId = objectData.getId();
            worldOSHostARObjectsRef.child(pushId).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (uploadCallback != null) {
                        uploadCallback.onSuccess(objectData);
                    }
                    // The pending id is released after the listener runs, so a removed record can
                    // be queued again if it reappears.
                    if (pendinghostedARObjectIds.contains(pushId)) {
                        pendinghostedARObjectIds.remove(pushId);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception ex) {
                    if (uploadCallback != null) {
                        uploadCallback.onFailure(ex.getMessage());
                    }
                }
            });
        }
    }

    private void removeSelectedHostedARObjectData(final Set<ThyngSurfaceObjectData> markedForDeletionSet,
                                                  final HostARObjectCompleteListener uploadCallback) {
        if (markedForDeletionSet != null &&
                !markedForDeletionSet.isEmpty() &&
                worldOSHostARObjectsRef != null) {
            // A Firebase update whose values are null deletes those children in a single write.
            // Records without an id are left out of the map.
            Map<String, Object> childrenToDeleteMap = new HashMap<String, Object>();
            for (ThyngSurfaceObjectData surfaceObjectData : markedForDeletionSet) {
                if (surfaceObjectData.getId() != null) {
                    childrenToDeleteMap.put(surfaceObjectData.getId(), null);
                }
            }
            worldOSHostARObjectsRef.updateChildren(childrenToDeleteMap).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    for (ThyngSurfaceObjectData surfaceObjectData : markedForDeletionSet) {
                        final String pushId = surfaceObjectData.getId();
                        // Only the pending ids are released here. Scene and set cleanup is left to
                        // the caller's listener.
                        if (pendinghostedARObjectIds.contains(pushId)) {
                            pendinghostedARObjectIds.remove(pushId);
                        }
                    }
                    if (uploadCallback != null) {
                        uploadCallback.onSuccess(null);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception ex) {
                    if (uploadCallback != null) {
                        uploadCallback.onFailure(ex.getMessage());
                    }
                }
            });
        }
    }

    public void deleteHostedARObjectReferences(Context context) {
        // On the surface queue, a removal is requested for every own hosted object, and queued
        // anchors are detached. Each object leaves hostedARObjects only later, when its removal
        // succeeds. Scene objects stay in place.
        currentARSurface.queueEvent(new Runnable() {
            @Override
            public synchronized void run() {
                if (hostedARObjects != null
                        && !hostedARObjects.isEmpty()) {
                    for (ThyngARObject hostedARObject : hostedARObjects) {
                        // These removals use the overload without a toast, so the shared toast
                        // target is cleared.
                        deleteHostedARObject(hostedARObject);
                    }
                }
                if (anchorQueue != null) {
                    int queuedAnchorCount = anchorQueue.size();
                    for (int i = 0; i < queuedAnchorCount; i++) {
                        Anchor anchor = anchorQueue.poll();
                        if (anchor != null) {
                            anchor.detach();
                        }
                    }
                }
                anchorQueue.clear();
                pendinghostedARObjectIds.clear();
            }
        });
    }

    /**
     * Same clearing as deleteHostedARObjectReferences, but with the toast shown as soon as the
     * removals are requested, before any result arrives.
     */
    public void deleteHostedAndDeleteObjectFromObjectManager(Context context, final ThyngSurfacesActivity.DisplayToastCallback displayToastCallback) {
        ThyngARObjectManager.getInstance();

        currentARSurface.queueEvent(new Runnable() {
            @Override
            public synchronized void run() {
                if (hostedARObjects != null
                        && !hostedARObjects.isEmpty()) {
                    for (ThyngARObject hostedARObject : hostedARObjects) {
                        deleteHostedARObject(hostedARObject);
                    }
                }
                if (anchorQueue != null) {
                    int queuedAnchorCount = anchorQueue.size();
                    for (int i = 0; i < queuedAnchorCount; i++) {
                        Anchor anchor = anchorQueue.poll();
                        if (anchor != null) {
                            anchor.detach();
                        }
                    }
                }

                if (displayToastCallback != null) {
                    displayToastCallback.onShowToast(UNSHARED_ALL_OBJECTS_SUCCESS_DIALOG);
                }

                anchorQueue.clear();
                pendinghostedARObjectIds.clear();
            }
        });
    }

    /**
     * Returns null, not an empty list, when nothing is hosted. Hosted objects without data are
     * skipped.
     */
    public List<ThyngSurfaceObjectData> getHostedObjectDataList() {
        List<ThyngSurfaceObjectData> hostedObjectDataList = null;
        List<ThyngSurfaceObjectData> hostedObjectDataNewList;
        if (hostedARObjects != null
                && !hostedARObjects.isEmpty()) {
            hostedObjectDataNewList = new ArrayList<>();
            ThyngSurfaceObjectData surfaceObjectData;
            for (ThyngARObject hostedARObject : hostedARObjects) {
                surfaceObjectData = hostedARObject.getObjectData();
                if (surfaceObjectData != null) {
                    hostedObjectDataNewList.add(surfaceObjectData);
                }
            }
            hostedObjectDataList = hostedObjectDataNewList;
        }
        return hostedObjectDataList;
    }

    /**
     * Initializes the ThyngARObject's text renderer.
     */
    public void initRenderers(Context context) {
        textRenderer = new ThyngTextRenderer(context);
    }

    /**
     * The label text is the owner's name. It is placed at anchor translation plus mesh position,
     * raised by the unscaled label offset on Y. It takes the device rotation with the quaternion's
     * x and z parts set to zero, keeping only the y and w parts. For example, (0.1, 0.7, 0.2,
     * 0.68) becomes (0, 0.7, 0, 0.68).
     */
    private void renderARObjectLabels(float[] viewMatrix,
                                      float[] projectionMatrix,
                                      final ThyngARObject arObject) {
        ThyngSurfaceObjectData arObjectData = arObject.getObjectData();
        String arObjectLabel = arObjectData.getUserName();

        // Build Label Model Matrix.
        final float[] labelModelMatrix = new float[16];
        final float[] displayMatrix = new float[16];
        Matrix.setIdentityM(labelModelMatrix, 0);
        Pose cameraPose = devicePose;
        float[] quaternion;

        Vector3 pos = arObject.getMeshPosition();
        Vector3 scale = arObject.getMeshScale();
        float scaledLabelOffset = arObject.getMeshLabelOffset() * scale.getY();

        float[] anchorPos = arObject.getSceneAnchor().getPose().getTranslation();
        float[] translation = new float[]{pos.getX() + anchorPos[0], pos.getY() + anchorPos[1] + arObject.getMeshLabelOffset(), pos.getZ() + anchorPos[2], 1.0F};
        quaternion = cameraPose.getRotationQuaternion();
        quaternion[0] = 0.0F;
        quaternion[2] = 0.0F;
        cameraPose = new Pose(translation, quaternion);
        cameraPose.toMatrix(displayMatrix, 0);
        // Multiplying the identity by displayMatrix leaves the label model equal to the pose
        // matrix built above.
        Matrix.multiplyMM(labelModelMatrix, 0, labelModelMatrix.clone(), 0, displayMatrix, 0);
        textRenderer.drawText(labelModelMatrix, viewMatrix, projectionMatrix, arObjectLabel);
    }

    /**
     * Reverses hostARObject's normalisation on the mesh. COLLADA adds its default rotation and
     * scales by 0.02, and every other type adds DEFAULT_OBJECT_ROTATION and scales by 0.0008. For
     * example, a stored scale of 50 becomes 1.0 for COLLADA.
     */
    private void applyDefaultObjectTransformsByType(ThyngARObject arObject, ThyngObjectType objectType) {
        switch (objectType) {
            case COLLADA:
                arObject.setMeshRotation(Vector3.add(arObject.getMeshRotation(), BaseARObjectManager.DEFAULT_COLLADA_ROTATION));
                arObject.setMeshScale(Vector3.multiply(arObject.getMeshScale(), 0.02F));
                break;
            default:
                arObject.setMeshRotation(Vector3.add(arObject.getMeshRotation(), BaseARObjectManager.DEFAULT_OBJECT_ROTATION));
                arObject.setMeshScale(Vector3.multiply(arObject.getMeshScale(), 0.0008F));
                break;
        }
    }

    private boolean isVideoFileValid(String videoFilePath) {
        // The size is in whole megabytes from FileHelper. For example, 0 fails, 50 passes and 100
        // fails.
        long maxFileSize = 100;
        long fileSize = FileHelper.getFileSizeInMegs(videoFilePath);
        return (fileSize < maxFileSize) && (fileSize > 0);
    }

    /**
     * Builds one of the user's own objects from a downloaded record. The objFile, objTexturePath
     * and objectData fields come from the base task. Once the object is added to hostedARObjects,
     * its id is no longer pending.
     */
    public class LoadUserHostedAssetTask extends LoadRemoteThyngAssetTask {

        public LoadUserHostedAssetTask(Context context, ThyngSurfaceObjectData hostedObjectData) {
            super(context, hostedObjectData);
        }

        @Override
        protected void preparePendingARObject() {
            try {
                // Determine the object type.
                final ThyngObjectType objectType = getObjectData().getObjectType();

                // Build the AR object for the object type.
                ThyngARObject recentARObject;
                // The object class and the default rotation and scale follow the record type.
                // LOCAL_VIDEO and LOCAL_IMAGE get their own default rotations here, while
                // hostARObject and applyDefaultObjectTransformsByType use the generic one for
                // every non-COLLADA type.
                switch (objectType) {
                    case COLLADA:
                        recentARObject = new ThyngARColladaObject();
                        recentARObject.applySurfaceDataTransformations(getObjectData());
                        recentARObject.setMaterialProperties(0.3f, 3.5f, 0.1f, 6.0f);
                        recentARObject.setMeshRotation(Vector3.add(recentARObject.getMeshRotation(), BaseARObjectManager.DEFAULT_COLLADA_ROTATION));
                        recentARObject.setMeshScale(Vector3.multiply(recentARObject.getMeshScale(), 0.02F));
                        break;

                    case ANIMATION_CLIP:
                        recentARObject = new ThyngARVideoObject();
                        recentARObject.applySurfaceDataTransformations(getObjectData());
                        recentARObject.setMaterialProperties(0.0f, 3.5f, 0.0f, 0.0f);
                        recentARObject.setMeshRotation(Vector3.add(recentARObject.getMeshRotation(), BaseARObjectManager.DEFAULT_OBJECT_ROTATION));
                        recentARObject.setMeshScale(Vector3.multiply(recentARObject.getMeshScale(), 0.0008F));
                        break;

                    case LOCAL_VIDEO:
                        recentARObject = new ThyngARVideoObject();
                        recentARObject.applySurfaceDataTransformations(getObjectData());
                        recentARObject.setMaterialProperties(0.0f, 3.5f, 0.0f, 0.0f);
                        recentARObject.setMeshRotation(Vector3.add(recentARObject.getMeshRotation(), BaseARObjectManager.DEFAULT_LOCAL_VIDEO_ROTATION));
                        recentARObject.setMeshScale(Vector3.multiply(recentARObject.getMeshScale(), 0.0008F));
                        break;
                    case LOCAL_IMAGE:
                        recentARObject = new ThyngARObject();
                        recentARObject.applySurfaceDataTransformations(getObjectData());
                        recentARObject.setMaterialProperties(0.3f, 3.5f, 0.1f, 6.0f);
                        recentARObject.setMeshRotation(Vector3.add(recentARObject.getMeshRotation(), BaseARObjectManager.DEFAULT_LOCAL_IMAGE_ROTATION));
                        recentARObject.setMeshScale(Vector3.multiply(recentARObject.getMeshScale(), 0.0008F));
                        break;
                    default:
                        // A mesh parsed as ThyngComplexMeshObject gets a grouped object, and
                        // anything else gets a plain ThyngARObject.
                        if (objFile instanceof ThyngComplexMeshObject) {
                            recentARObject = new ThyngARGroupedObject();
                        } else {
                            recentARObject = new ThyngARObject();
                        }
                        recentARObject.applySurfaceDataTransformations(getObjectData());
                        recentARObject.setMaterialProperties(0.3f, 3.5f, 0.1f, 6.0f);
                        recentARObject.setMeshRotation(Vector3.add(recentARObject.getMeshRotation(), BaseARObjectManager.DEFAULT_OBJECT_ROTATION));
                        recentARObject.setMeshScale(Vector3.multiply(recentARObject.getMeshScale(), 0.0008F));
                        break;
                }

                setCurrentARObject(recentARObject);
                recentARObject.setPreparedARObjectListener(getARObjectPreparedListener());
                // prepareMesh reports back through the prepared listener, which leads to
                // OnARObjectPrepareComplete and its anchor pairing.
                recentARObject.prepareMesh(objFile, objTexturePath);
                hostedARObjects.add(recentARObject);
                // The id is read from the objectData field before that field is set to null two
                // lines below.
                pendinghostedARObjectIds.remove(objectData.getId());
                ThyngAnalyticsManager.trackSurfaceObjectReceived(getObjectData().getObjectDescription());
                // Clearing the fields releases the mesh, texture path and record held by the task.
                objFile = null;
                objTexturePath = null;
                objectData = null;
            } catch (IOException ex) {
                Timber.e("Failed to read obj file");
                // On failure the id stays pending, and the anchor is cleared through
                // clearPendingAnchor before ERROR_READING is set.
                clearPendingAnchor();
                setLoadingStatus(LoadingStatus.ERROR_READING);
            } catch (Exception ex) {
                Timber.e(ex, "Error reading obj file");
                clearPendingAnchor();
                setLoadingStatus(LoadingStatus.ERROR_READING);
            }
        }

    }

    /**
     * Builds an object from another user's record the same way. It does not add the object to
     * hostedARObjects or change the pending ids, so drawObjects gives it a label and
     * setSelectedARObject refuses it.
     */
    public class ResolveWorldOSHostedAssetTask extends LoadRemoteThyngAssetTask {

        public ResolveWorldOSHostedAssetTask(Context context, ThyngSurfaceObjectData hostedObjectData) {
            super(context, hostedObjectData);
        }

        @Override
        protected void preparePendingARObject() {
            try {
                // Determine the object type.
                final ThyngObjectType objectType = getObjectData().getObjectType();

                // Build the AR object for the object type.
                ThyngARObject recentARObject;
                // The type choices match LoadUserHostedAssetTask, including the separate
                // LOCAL_VIDEO and LOCAL_IMAGE default rotations.
                switch (objectType) {
                    case COLLADA:
                        recentARObject = new ThyngARColladaObject();
                        recentARObject.applySurfaceDataTransformations(getObjectData());
                        recentARObject.setMaterialProperties(0.3f, 3.5f, 0.1f, 6.0f);
                        recentARObject.setMeshRotation(Vector3.add(recentARObject.getMeshRotation(), BaseARObjectManager.DEFAULT_COLLADA_ROTATION));
                        recentARObject.setMeshScale(Vector3.multiply(recentARObject.getMeshScale(), 0.02F));
                        break;

                    case ANIMATION_CLIP:
                        recentARObject = new ThyngARVideoObject();
                        recentARObject.applySurfaceDataTransformations(getObjectData());
                        recentARObject.setMaterialProperties(0.0f, 3.5f, 0.0f, 0.0f);
                        recentARObject.setMeshRotation(Vector3.add(recentARObject.getMeshRotation(), BaseARObjectManager.DEFAULT_OBJECT_ROTATION));
                        recentARObject.setMeshScale(Vector3.multiply(recentARObject.getMeshScale(), 0.0008F));
                        break;

                    case LOCAL_VIDEO:
                        recentARObject = new ThyngARVideoObject();
                        recentARObject.applySurfaceDataTransformations(getObjectData());
                        recentARObject.setMaterialProperties(0.0f, 3.5f, 0.0f, 0.0f);
                        recentARObject.setMeshRotation(Vector3.add(recentARObject.getMeshRotation(), BaseARObjectManager.DEFAULT_LOCAL_VIDEO_ROTATION));
                        recentARObject.setMeshScale(Vector3.multiply(recentARObject.getMeshScale(), 0.0008F));
                        break;

                    case LOCAL_IMAGE:
                        recentARObject = new ThyngARObject();
                        recentARObject.applySurfaceDataTransformations(getObjectData());
                        recentARObject.setMaterialProperties(0.3f, 3.5f, 0.1f, 6.0f);
                        recentARObject.setMeshRotation(Vector3.add(recentARObject.getMeshRotation(), BaseARObjectManager.DEFAULT_LOCAL_IMAGE_ROTATION));
                        recentARObject.setMeshScale(Vector3.multiply(recentARObject.getMeshScale(), 0.0008F));
                        break;
                    default:
                        if (objFile instanceof ThyngComplexMeshObject) {
                            recentARObject = new ThyngARGroupedObject();
                        } else {
                            recentARObject = new ThyngARObject();
                        }
                        recentARObject.applySurfaceDataTransformations(getObjectData());
                        recentARObject.setMaterialProperties(0.3f, 3.5f, 0.1f, 6.0f);
                        recentARObject.setMeshRotation(Vector3.add(recentARObject.getMeshRotation(), BaseARObjectManager.DEFAULT_OBJECT_ROTATION));
                        recentARObject.setMeshScale(Vector3.multiply(recentARObject.getMeshScale(), 0.0008F));
                        break;
                }

                setCurrentARObject(recentARObject);
                recentARObject.setPreparedARObjectListener(getARObjectPreparedListener());
                // Preparation completes through the same listener, so other users' objects take
                // anchors from the same queue as own objects.
                recentARObject.prepareMesh(objFile, objTexturePath);
                ThyngAnalyticsManager.trackSurfaceObjectReceived(getObjectData().getObjectDescription());
                objFile = null;
                objTexturePath = null;
                objectData = null;
            } catch (IOException ex) {
                Timber.e("Failed to read obj file");
                // As in the own-object task, the pending anchor is cleared before the error status
                // is set. The id stays in resolvedARObjectIds, so the same record is not queued
                // again.
                clearPendingAnchor();
                setLoadingStatus(LoadingStatus.ERROR_READING);
            } catch (Exception ex) {
                Timber.e(ex, "Error reading obj file");
                clearPendingAnchor();
                setLoadingStatus(LoadingStatus.ERROR_READING);
            }
        }

    }
}
