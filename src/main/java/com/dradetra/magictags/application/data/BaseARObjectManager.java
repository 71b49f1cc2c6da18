/*
 * Loads one AR scene object's assets, prepares its mesh on the render thread, and places it in the
 * scene when an anchor is available. A LoadRemoteThyngAssetTask fetches the mesh, texture and
 * media files on a background thread. It then queues preparePendingARObject on the surface's
 * render thread. That method builds the object, makes it current and selected, and starts
 * prepareMesh. Completion arrives in OnARObjectPrepareComplete, which takes the oldest queued
 * anchor and calls addAnchor to put the object into thyngARObjectList. Every loadingStatus change
 * is pushed to Observers, and currentARSurface must be set before a load finishes or an anchor is
 * added.
 */
package com.dradetra.magictags.application.data;

import android.content.Context;
import android.os.AsyncTask;

import com.google.ar.core.Anchor;
import com.dradetra.magictags.application.ThyngAnalyticsManager;
import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;
import com.dradetra.magictags.surfaces.ThyngARSessionManager;
import com.dradetra.magictags.surfaces.mesh.ThyngARColladaObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARGroupedObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARVideoObject;
import com.dradetra.magictags.surfaces.mesh.ThyngColladaMeshObject;
import com.dradetra.magictags.surfaces.mesh.ThyngComplexMeshObject;
import com.dradetra.magictags.surfaces.mesh.ThyngMeshAnimatedObject;
import com.dradetra.magictags.surfaces.mesh.ThyngMeshObject;
import com.dradetra.magictags.surfaces.mesh.ThyngObjectType;
import com.dradetra.magictags.surfaces.mesh.media.ThyngARObjectMedia;
import com.dradetra.magictags.surfaces.utils.ThyngVideoHelper;
import com.dradetra.magictags.surfaces.views.ThyngARSurfaceView;
import com.dradetra.magictags.utils.FileHelper;
import com.dradetra.magictags.utils.io.LoaderTask;
import com.dradetra.magictags.utils.mesh.Vector3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.ArrayBlockingQueue;

import timber.log.Timber;

/**
 * Subclasses supply lifecycle handling, persistence and cache removal through the abstract
 * methods; this class owns the shared scene list, selection, anchor queue and load status.
 */
public abstract class BaseARObjectManager extends Observable implements ThyngMeshObject.ARObjectPrepareCompleteListener {
    public static final float DEFAULT_COLLADA_SCALE_FACTOR = 0.02f;
    public static final float DEFAULT_OBJECT_SCALE_FACTOR = .0008f;
    public static final Vector3 DEFAULT_OBJECT_ROTATION = new Vector3(-90f, 0, 0);
    public static final Vector3 DEFAULT_COLLADA_ROTATION = new Vector3(-90f, 0, 0);
    public static final Vector3 DEFAULT_LOCAL_IMAGE_ROTATION = new Vector3(-90f, 0, 0);
    public static final Vector3 DEFAULT_LOCAL_VIDEO_ROTATION = new Vector3(-90f, 0, 0);
    /**
     * Asset file name of the generic mesh that LOCAL_VIDEO and LOCAL_IMAGE objects are drawn on;
     * their picture or video is applied as its texture.
     */
    public static final String OBJ_FILE_FOR_LOCAL_IMPORTS = "thyng_square.obj";

    /**
     * Called from setSelectedARObject on every selection change, including when the selection is
     * cleared to null.
     */
    public interface ARObjectSelectionListener {
        void onARObjectSelected(ThyngARObject selectedObject);
    }

    /**
     * Load lifecycle states; isAbleToLoadObjects treats EMPTY, IDLE, PREPARED and
     * PREPARED_NO_ANCHOR as free to start a new load, and every other state as busy or failed.
     */
    public enum LoadingStatus {
        IDLE, EMPTY, PENDING, UPLOADING, LOADING, PREPARING, PREPARED, PREPARED_NO_ANCHOR, LOADED, UPLOADED,
        ERROR_READING, ERROR_LOADING, ERROR_ADDING, ERROR_UPLOAD_FILE_SIZE, ERROR_HOSTING
    }

    // max object limit
    public static final int MAX_SCENE_OBJECT_COUNT = 100;

    //ThyngAR Object Reference List
    protected List<ThyngARObject> thyngARObjectList = new ArrayList<>();

    //Active / Selected Object Reference Info
    protected ThyngARObject currentARObject;
    /**
     * Can differ from currentARObject: when addAnchor places a clone, the clone is selected while
     * currentARObject stays the template used for further clones.
     */
    protected ThyngARObject selectedARObject;
    /**
     * Its queueEvent runs Runnables on the GL render thread, where mesh preparation, placement and
     * deletion all happen; it must be non-null before onPostExecute, addAnchor or deleteARObject
     * run.
     */
    protected ThyngARSurfaceView currentARSurface;
    protected ARObjectSelectionListener objectSelectionListener;

    //Pending anchors and loading state
    protected final ArrayBlockingQueue<Anchor> anchorQueue = new ArrayBlockingQueue<>(10);
    /**
     * Starts as EMPTY; changes should go through setLoadingStatus so observers are told.
     */
    protected LoadingStatus loadingStatus = LoadingStatus.EMPTY;

    /**
     * Holds the state of one load: doInBackground fills objFile, objTexturePath and objMediaPath,
     * and preparePendingARObject later consumes them on the render thread.
     */
    public abstract class ThyngAssetLoaderTask extends AsyncTask<Void, Void, Void> {
        protected Context context;
        protected ThyngSurfaceObjectData objectData;
        /**
         * Loaded mesh handed to prepareMesh; it stays null after a failed load, which stops
         * onPostExecute from preparing anything.
         */
        protected ThyngMeshObject objFile;
        protected String objTexturePath;
        protected String objMediaPath;

        public ThyngAssetLoaderTask(Context context, ThyngSurfaceObjectData objectData) {
            this.context = context;
            this.objectData = objectData;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            //user override
        }

        protected void preparePendingARObject() {
            //user override
        }

        public Context getContext() {
            return context;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public ThyngSurfaceObjectData getObjectData() {
            return objectData;
        }

        public void setObjectData(ThyngSurfaceObjectData objectData) {
            this.objectData = objectData;
        }

        public ThyngMeshObject getObjFile() {
            return objFile;
        }

        public void setObjFile(ThyngMeshObject objFile) {
            this.objFile = objFile;
        }

        public String getObjTexturePath() {
            return objTexturePath;
        }

        public void setObjTexturePath(String objTexturePath) {
            this.objTexturePath = objTexturePath;
        }

        public String getObjMediaPath() {
            return objMediaPath;
        }

        public void setObjMediaPath(String objMediaPath) {
            this.objMediaPath = objMediaPath;
        }
    }

    /**
     * Concrete loader that picks the mesh source and texture caching by the object type in
     * objectData.
     */
    public class LoadRemoteThyngAssetTask extends ThyngAssetLoaderTask {

        public LoadRemoteThyngAssetTask(Context context, ThyngSurfaceObjectData objectData) {
            super(context, objectData);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the background thread, so observers receive this LOADING notification off
            // the main thread.
            setLoadingStatus(LoadingStatus.LOADING);
            final ThyngSurfaceObjectData surfaceObjectData = getObjectData();
            try {
                ThyngObjectType objectType = surfaceObjectData.getObjectType();
                // Each branch sets objFile and objTexturePath. COLLADA sets objFile later, inside
                // the loader callback, not in this switch.
                switch (objectType) {
                    // Animation clips use a downloaded mesh with a video cached as its texture.
                    case ANIMATION_CLIP:
                        //fetch obj file for video clips
                        objFile = FileHelper.fetchOBJFileFromUrl(context, surfaceObjectData.getDownloadUrl());
                        objFile.setObjectType(objectType);

                        //assume remote content as video url
                        objTexturePath = ThyngVideoHelper.cacheVideoTextureFromUrl(context, surfaceObjectData.getTextureUrl());
                        break;
                    // onPostExecute skips COLLADA objects, so for this type preparation starts
                    // only from onBuildComplete, and no PREPARING status is set.
                    case COLLADA:
                        //fetch collada file
                        FileHelper.fetchColladaFileFromUrl(context, surfaceObjectData.getDownloadUrl(), new LoaderTask.LoaderTaskCallback() {
                            @Override
                            public void onLoadError(Exception e) {
                                Timber.e(e, "Error loading Collada file!");
                                setLoadingStatus(LoadingStatus.ERROR_LOADING);
                            }

                            @Override
                            public void onLoadComplete(List<ThyngMeshObject> data) {
                                //cache texture map
                                objTexturePath = FileHelper.cacheTextureMapFromUrl(context, surfaceObjectData.getTextureUrl());
                            }

                            // Keeps only animated meshes. If none remain or no surface is
                            // attached, the status becomes ERROR_LOADING and nothing is queued for
                            // preparation.
                            @Override
                            public void onBuildComplete(List<ThyngMeshObject> meshObjectData) {
                                try {
                                    //filter just animated objects
                                    ThyngColladaMeshObject colladaMultiMesh = new ThyngColladaMeshObject();
                                    for (ThyngMeshObject meshData : meshObjectData) {
                                        if (meshData instanceof ThyngMeshAnimatedObject) {
                                            colladaMultiMesh.addMeshObjectToGroup((ThyngMeshAnimatedObject) meshData);
                                        }
                                    }
                                    // On success the status moves to LOADED and
                                    // preparePendingARObject is queued on the render thread.
                                    if (currentARSurface != null && colladaMultiMesh.hasMeshObjectGroups()) {
                                        objFile = colladaMultiMesh;
                                        objFile.setObjectType(ThyngObjectType.COLLADA);
                                        setLoadingStatus(LoadingStatus.LOADED);
                                        currentARSurface.queueEvent(new Runnable() {
                                            public synchronized void run() {
                                                preparePendingARObject();
                                            }
                                        });
                                    } else {
                                        setLoadingStatus(LoadingStatus.ERROR_LOADING);
                                    }
                                } catch (Exception e) {
                                    // A build failure discards the oldest pending anchor, so a tap
                                    // made for this object is not reused for a later one.
                                    Timber.e(e, "Manager failed loading remote Thyng Collada asset!");
                                    clearPendingAnchor();
                                    setLoadingStatus(LoadingStatus.ERROR_LOADING);
                                }
                            }
                        });

                        //cache animation audio file
                        objMediaPath = FileHelper.cacheMediaFileFromUrl(context, surfaceObjectData.getAudioUrl());
                        break;
                    // Imported local videos skip the download URL and use the bundled square mesh
                    // from the app assets.
                    case LOCAL_VIDEO:
                        //fetch generic reference obj file for imported local videos
                        objFile = FileHelper.fetchOBJFileFromAssets(context, OBJ_FILE_FOR_LOCAL_IMPORTS);
                        objFile.setObjectType(objectType);

                        //cache local video file
                        objTexturePath = ThyngVideoHelper.cacheVideoTextureFromUrl(context, surfaceObjectData.getTextureUrl() );
                        break;
                    // Imported local images use the same bundled square mesh with the picture
                    // cached as its texture.
                    case LOCAL_IMAGE:
                        //fetch generic reference obj file for imported local images
                        objFile = FileHelper.fetchOBJFileFromAssets(context, OBJ_FILE_FOR_LOCAL_IMPORTS);
                        objFile.setObjectType(objectType);

                        //cache local image file
                        objTexturePath = FileHelper.cacheTextureMapFromUrl(context, surfaceObjectData.getTextureUrl() );
                        break;
                    // Every other type downloads its own mesh and texture.
                    default:
                        //fetch obj file
                        objFile = FileHelper.fetchOBJFileFromUrl(context, surfaceObjectData.getDownloadUrl());
                        objFile.setObjectType(objectType);

                        //cache texture
                        objTexturePath = FileHelper.cacheTextureMapFromUrl(context, surfaceObjectData.getTextureUrl());
                        break;
                }

            } catch (Exception e) {
                // Any fetch failure nulls objFile, which stops onPostExecute from preparing. It
                // also detaches the oldest queued anchor and reports ERROR_LOADING.
                Timber.e(e, "Manager failed loading remote Thyng assets!");
                objFile = null;
                clearPendingAnchor();
                setLoadingStatus(LoadingStatus.ERROR_LOADING);
            }
            return null;
        }

        /*
            Requires the surface view attached to the object manager; if it is not available,
            a fatal error is thrown.
         */
        @Override
        protected void onPostExecute(Void param) {
            // Runs on the main thread after doInBackground. With no surface, the status is reset
            // to IDLE before the exception is thrown, so observers see the load end.
            if (currentARSurface == null) {
                setLoadingStatus(LoadingStatus.IDLE);
                throw new NullPointerException("AR GLSurfaceView cannot be null!");
            }
            // Preparation must run on the render thread because prepareMesh builds GL resources.
            currentARSurface.queueEvent(new Runnable() {
                public synchronized void run() {
                    //continues to prepare only for non-collada objects whose files loaded
                    //collada object need to load until file is parsed
                    if (!ThyngObjectType.COLLADA.equals(getObjectData().getObjectType()) && objFile != null) {
                        // PREPARING is set only on this path.
                        setLoadingStatus(LoadingStatus.PREPARING);
                        preparePendingARObject();
                    }
                }
            });
        }

        /**
         * Builds the scene object for the loaded mesh, makes it both current and selected, and
         * starts mesh preparation. The listener from getARObjectPreparedListener then receives the
         * result, and with the default listener an anchor is attached.
         */
        @Override
        protected void preparePendingARObject() {
            try {
                //create Thyng Mesh ARObject templates based on Mesh Build
                ThyngARObject recentARObject;
                //styles object based on object type
                ThyngObjectType objectType = getObjectData().getObjectType();
                // Type decides the object class, material values and scale. COLLADA uses
                // DEFAULT_COLLADA_SCALE_FACTOR (0.02), while the other types use
                // DEFAULT_OBJECT_SCALE_FACTOR (0.0008).
                switch(objectType) {
                    case ANIMATION_CLIP:
                        recentARObject = new ThyngARVideoObject();
                        recentARObject.setMaterialProperties(.0f, 3.5f, .0f, .0f);
                        recentARObject.setMeshScale(DEFAULT_OBJECT_SCALE_FACTOR);
                        break;
                    // COLLADA objects also receive the cached audio path fetched alongside the
                    // model.
                    case COLLADA:
                        recentARObject = new ThyngARColladaObject();
                        recentARObject.setMaterialProperties(0.3f, 3.5f, 0.1f, 6.0f);
                        recentARObject.setMeshScale(DEFAULT_COLLADA_SCALE_FACTOR);

                        //pass cached media file path attached to the animation
                        ((ThyngARColladaObject)recentARObject).setMediaFilePath(objMediaPath);
                        break;
                    case LOCAL_IMAGE:
                    case LOCAL_VIDEO:
                    default:
                        // A complex mesh made of several parts gets a grouped object, and a single
                        // mesh gets a plain one.
                        if (objFile instanceof ThyngComplexMeshObject) {
                            recentARObject = new ThyngARGroupedObject();
                        } else {
                            recentARObject = new ThyngARObject();
                        }

                        recentARObject.setMaterialProperties(0.3f, 3.5f, 0.1f, 6.0f);
                        recentARObject.setMeshScale(DEFAULT_OBJECT_SCALE_FACTOR);
                        break;
                }
                setObjectMeshRotation(recentARObject);
                recentARObject.setMeshPosition(new Vector3(0f, 0f, 0f));
                recentARObject.setObjectData(getObjectData());
                // Selecting without a highlight still notifies the selection listener with the new
                // object.
                setCurrentARObject(recentARObject);
                setSelectedARObject(recentARObject);

                //prepare mesh and add as ready
                recentARObject.setPreparedARObjectListener(getARObjectPreparedListener());
                recentARObject.prepareMesh(objFile, objTexturePath);

                //log analytics
                ThyngAnalyticsManager.trackSurfaceObjectReceived(getObjectData().getObjectDescription());

                //release object data
                objFile = null;
                // Clears the task's references once the object owns the data; getObjectData
                // returns null after this point.
                objTexturePath = null;
                objectData = null;

            } catch (IOException e) {
                // Read or build failures detach the oldest pending anchor and report
                // ERROR_READING.
                Timber.e("Failed to read obj file");
                clearPendingAnchor();
                setLoadingStatus(LoadingStatus.ERROR_READING);
            } catch (Exception e) {
                Timber.e(e, "Error reading obj file");
                clearPendingAnchor();
                setLoadingStatus(LoadingStatus.ERROR_READING);
            }
        }
    }

    public boolean hasObjectsInScene() {
        return hasARObjectReferences();
    }

    public boolean hasARObjectReferences() {
        return thyngARObjectList != null && !thyngARObjectList.isEmpty();
    }

    /**
     * Returns the live list, so callers see later additions and removals.
     */
    public List<ThyngARObject> getARObjectReferences() {
        return thyngARObjectList;
    }

    /**
     * Sorts a copy so the stored list keeps insertion order, which addAnchor eviction and
     * deleteLastObjectAdded rely on.
     */
    public List<ThyngARObject> getDepthSortedARObjectReferences() {
        final ArrayList<ThyngARObject> drawList = new ArrayList<>();
        drawList.addAll(getARObjectReferences());
        // sort by Z-order for draws and filters
        Collections.sort(drawList, new ThyngARObject.ZSorter());
        return drawList;
    }

    /**
     * Matches by reference identity on the anchor; returns null for a null anchor, an empty scene
     * or no match.
     */
    public ThyngARObject findARObjectByAnchor(Anchor anchor) {
        if (anchor != null && hasARObjectReferences()) {
            for (ThyngARObject object : thyngARObjectList) {
                if (anchor == object.getSceneAnchor()) {
                    return object;
                }
            }
        }
        return null;
    }

    public boolean containsARObject(ThyngARObject object) {
        return (object != null && thyngARObjectList != null && thyngARObjectList.contains(object));
    }

    /**
     * For example, with all 10 slots full, the oldest anchor is dropped without being detached and
     * the new one is added, so add does not throw for lack of space.
     */
    public void queueAnchor(Anchor anchor) {
        // if queue is at capacity, drop the oldest anchor, then add to queue.
        if (anchorQueue.remainingCapacity() < 1) {
            anchorQueue.poll();
        }
        anchorQueue.add(anchor);
    }

    /**
     * Removes and detaches only the head of the queue; load and prepare failures use this to
     * discard the tap that was waiting for the failed object.
     */
    public void clearPendingAnchor() {
        Anchor anchor = anchorQueue.poll();
        if (anchor != null) {
            anchor.detach();
        }
    }

    public boolean isEmpty() {
        return LoadingStatus.EMPTY.equals(loadingStatus);
    }

    public boolean isLoading() {
        return LoadingStatus.LOADING.equals(loadingStatus);
    }

    public boolean isAbleToLoadObjects() {
        return (LoadingStatus.EMPTY.equals(loadingStatus)
                || LoadingStatus.IDLE.equals(loadingStatus)
                || LoadingStatus.PREPARED.equals(loadingStatus)
                || LoadingStatus.PREPARED_NO_ANCHOR.equals(loadingStatus));
    }

    public LoadingStatus getLoadingStatus() {
        return loadingStatus;
    }

    /**
     * setChanged is required because Observable notifies only when its changed flag is set.
     * Observers run on the calling thread with the new status as the argument, and any exception
     * they throw is logged and swallowed.
     */
    public void setLoadingStatus(LoadingStatus loadingStatus) {
        this.loadingStatus = loadingStatus;
        try {
            setChanged();
            notifyObservers(this.loadingStatus);
        } catch (Exception e) {
            Timber.e("setLoadingStatus() exception");
        }
    }

    public ThyngARObject getCurrentARObject() {
        return currentARObject;
    }

    public void setCurrentARObject(ThyngARObject currentARObject) {
        this.currentARObject = currentARObject;
    }

    public ThyngARObject getSelectedARObject() {
        return selectedARObject;
    }

    public void setSelectedARObject(ThyngARObject object) {
        setSelectedARObject(object, false);
    }

    /**
     * A highlight call needs a non-null object. The listener is informed on every call, even for
     * null.
     */
    public void setSelectedARObject(ThyngARObject object, boolean highlight) {
        this.selectedARObject = object;

        // show selection highlight
        if (highlight) {
            object.activateSelectionHighlight();
        }
        if (objectSelectionListener != null) {
            objectSelectionListener.onARObjectSelected(object);
        }
    }

    public void setObjectSelectionListener(ARObjectSelectionListener listener) {
        objectSelectionListener = listener;
    }

    public ThyngARSurfaceView getCurrentARSurface() {
        return currentARSurface;
    }

    public void setCurrentARSurface(ThyngARSurfaceView currentARSurface) {
        this.currentARSurface = currentARSurface;
    }

    /**
     * Keys are object hash codes. Objects that are not media, or whose hash code has no entry,
     * keep their current position.
     */
    public void restoreVideoPosition(HashMap<Integer, Integer> videoSeekPositionMap) {
        // restore saved seek positions of media objects, keyed by object hash code
        for (ThyngARObject thyngARObject : thyngARObjectList) {
            if (thyngARObject instanceof ThyngARObjectMedia && videoSeekPositionMap.containsKey(thyngARObject.hashCode())) {
                int seekPosition= videoSeekPositionMap.get(thyngARObject.hashCode());
                ((ThyngARObjectMedia)thyngARObject).setSeekPosition(seekPosition);
            }
        }
    }

    /**
     * Null data is ignored. Otherwise the status becomes PENDING before the task starts, and the
     * task itself sets LOADING once it runs.
     */
    protected void downloadRemoteARObjectAssets(Context context, ThyngSurfaceObjectData surfaceObjectData) {
        if (surfaceObjectData != null) {
            setLoadingStatus(LoadingStatus.PENDING);
            LoadRemoteThyngAssetTask loadRemoteAssetsTask = new LoadRemoteThyngAssetTask(context, surfaceObjectData);
            loadRemoteAssetsTask.execute();
        }
    }

    /**
     * Receives the template object, not the clone, when addAnchor places a clone.
     */
    protected void onARObjectLoadingComplete(ThyngARObject arObject) {
        //user override
    }

    /**
     * Subclasses can override this to route prepare completion away from
     * OnARObjectPrepareComplete.
     */
    protected ThyngMeshObject.ARObjectPrepareCompleteListener getARObjectPreparedListener() {
        return this;
    }

    /**
     * A false ready flag is ignored. When ready, the oldest queued anchor is placed. If none is
     * queued, an unanchored object new to the scene leaves the status at PREPARED_NO_ANCHOR.
     */
    public void OnARObjectPrepareComplete(final ThyngARObject arObject, final boolean ready) {
        if (ready) {
            setLoadingStatus(LoadingStatus.PREPARED);
            final Anchor anchor = anchorQueue.poll();
            if (anchor != null) {
                addAnchor(anchor);
            } else if (arObject != null && arObject.getSceneAnchor() == null && arObject.isNewToScene()) {
                setLoadingStatus(LoadingStatus.PREPARED_NO_ANCHOR);
            }
        }
    }

    /**
     * Null anchors are ignored. All list changes happen in the queued Runnable on the render
     * thread.
     */
    public void addAnchor(final Anchor anchor) {
        if (anchor != null) {
            currentARSurface.queueEvent(new Runnable() {
                public synchronized void run() {
                    // At 100 objects, the first one added is evicted and its anchor detached
                    // before the add. For example, a size of 100 drops to 99 and returns to 100
                    // afterward.
                    if (thyngARObjectList.size() >= MAX_SCENE_OBJECT_COUNT) {
                        //pop off oldest object in queue
                        final ThyngARObject oldestObject = thyngARObjectList.get(0);
                        final Anchor wipeAnchor = oldestObject.getSceneAnchor();
                        wipeAnchor.detach();
                        thyngARObjectList.remove(oldestObject);
                    }

                    //get current object and add
                    final ThyngARObject recentObject = getCurrentARObject();
                    if (recentObject != null) {
                        // If the template is already in the scene, the same content is being
                        // placed again, so a clone with its own data copy is added instead of the
                        // template.
                        if (thyngARObjectList.contains(recentObject)) {
                            // clone object instance to queue
                            final ThyngARObject objectToAdd = recentObject.cloneInstance();
                            try {
                                //add anchor to scene
                                final ThyngSurfaceObjectData recentObjectData = recentObject.getObjectData();
                                // A fresh session anchor is created at the tapped pose, and the
                                // tap anchor is detached because it is not kept.
                                objectToAdd.setSceneAnchor(ThyngARSessionManager.getSession().createAnchor(anchor.getPose()));
                                anchor.detach();

                                //re-position mesh to origin
                                objectToAdd.setMeshPosition(new Vector3(0f, 0f, 0f));

                                //track separate object data instance
                                objectToAdd.setObjectData(recentObjectData.cloneData());

                                //correct rotation for Collada objects
                                setObjectMeshRotation(objectToAdd);

                                // The clone becomes selected while currentARObject stays the
                                // template, so the next placement clones again.
                                setSelectedARObject(objectToAdd);
                                thyngARObjectList.add(objectToAdd);

                                onARObjectLoadingComplete(recentObject);
                            } catch (Exception e) {
                                // Failures are reported as ERROR_ADDING, and the object is not
                                // added.
                                Timber.e("Error adding Anchor: " + e.getMessage());
                                setLoadingStatus(LoadingStatus.ERROR_ADDING);
                            }
                        } else {
                            // First placement puts the template itself into the scene using the
                            // given anchor.
                            try {
                                //add anchor to scene
                                recentObject.setSceneAnchor(anchor);

                                //re-position mesh to origin
                                recentObject.setMeshPosition(new Vector3(0f, 0f, 0f));

                                //reinitialize content if not yet prepared
                                if (!recentObject.isPrepared()) {
                                    // An unprepared COLLADA object restarts from seek position 0
                                    // before it is re-initialized. A prepared one is
                                    // re-initialized only to restart its player.
                                    if (recentObject instanceof ThyngARColladaObject) {
                                        //start from beginning
                                        ((ThyngARObjectMedia) recentObject).setSeekPosition(0);
                                    }
                                    // reinitialize animation clip and prepare textures if new
                                    recentObject.reInitialize();
                                } else if (recentObject instanceof ThyngARColladaObject) {
                                    // restart object player
                                    recentObject.reInitialize();
                                }
                                thyngARObjectList.add(recentObject);
                                onARObjectLoadingComplete(recentObject);
                            } catch (Exception e) {
                                Timber.e(e,"Error adding Anchor: " + e.getMessage());
                                setLoadingStatus(LoadingStatus.ERROR_ADDING);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs on the render thread so the object's GL resources are released while the context is
     * current. It detaches the anchor, releases any media player, cleans up the object and removes
     * it from the list.
     */
    public void deleteARObject(final ThyngARObject targetARObject) {
        if (targetARObject != null) {
            //queue on render thread to successfully release context
            getCurrentARSurface().queueEvent(new Runnable() {
                public synchronized void run() {
                    Anchor anchor = targetARObject.getSceneAnchor();
                    if (anchor != null) {
                        anchor.detach();
                    }

                    //release any media playback services
                    if (targetARObject instanceof ThyngARObjectMedia) {
                        ((ThyngARObjectMedia)targetARObject).releaseMediaPlayer();
                    }

                    //clear data, mark object as unprepared and clean up native assets
                    targetARObject.setSceneAnchor(null);
                    targetARObject.setPrepared(false);
                    targetARObject.cleanUp();

                    if (thyngARObjectList != null && !thyngARObjectList.isEmpty()) {
                        thyngARObjectList.remove(targetARObject);
                    }
                    // Once the scene is empty, selection is cleared and queued anchors are dropped
                    // from the queue. Otherwise the last object in insertion order becomes
                    // selected.
                    if (thyngARObjectList.isEmpty()) {
                        setSelectedARObject(null);
                        anchorQueue.clear();
                    } else {
                        //select most recent object in the list after deleting
                        setSelectedARObject(thyngARObjectList.get(thyngARObjectList.size() - 1));
                    }
                }
            });
        }
    }

    /**
     * Deletes the selected object if there is one, otherwise the last one added. Selection is
     * cleared at once, before the queued delete runs.
     */
    public void deleteLastObjectAdded() {
        if (hasObjectsInScene()) {
            final ThyngARObject selectedThyngARObject = getSelectedARObject();
            if (selectedThyngARObject != null) {
                setSelectedARObject(null);
                deleteARObject(selectedThyngARObject);
            } else {
                //use default behavior and delete last object added
                ThyngARObject thyngARObject = thyngARObjectList.get(thyngARObjectList.size() - 1);
                deleteARObject(thyngARObject);
            }
        }
    }

    /**
     * Lifecycle and persistence hooks that each subclass provides.
     */
    public abstract void onResume();
    public abstract void onPause();
    public abstract void reInitializeARObjectReferences() throws Exception;
    public abstract void deleteARObjectReferences(Context context);
    public abstract void deleteARObjectCache(Context context);

    /**
     * COLLADA objects get DEFAULT_COLLADA_ROTATION, and every other type gets
     * DEFAULT_OBJECT_ROTATION.
     */
    protected void setObjectMeshRotation(ThyngARObject arObject) {
        //correct rotation for Collada objects
        if (arObject.getObjectType() == ThyngObjectType.COLLADA) {
            arObject.setMeshRotation(DEFAULT_COLLADA_ROTATION);
        } else {
            arObject.setMeshRotation(DEFAULT_OBJECT_ROTATION);
        }
    }
}
