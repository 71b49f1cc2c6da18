/*
 * Places AR objects on a GL surface through one shared manager. Remote object data goes to the
 * base class download path. A local file gets generated object data and a task that loads a square
 * mesh in the background, then prepares it on the surface's render thread through queueEvent. The
 * object list, currentARObject and the resume flag are shared across lifecycle calls: onPause
 * resets media players and sets the flag, and onResume recreates them on the render thread and
 * clears it. getNewInstance must run before the static add methods, otherwise those only log.
 */
package com.dradetra.magictags.surfaces;

import android.content.Context;

import com.google.ar.core.Anchor;
import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;
import com.dradetra.magictags.application.data.BaseARObjectManager;
import com.dradetra.magictags.surfaces.mesh.ThyngARObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARVideoObject;
import com.dradetra.magictags.surfaces.mesh.ThyngObjectType;
import com.dradetra.magictags.surfaces.mesh.media.ThyngARObjectMedia;
import com.dradetra.magictags.surfaces.views.ThyngARSurfaceView;
import com.dradetra.magictags.surfaces.views.ThyngLoadLocalContentDialog;
import com.dradetra.magictags.utils.FileHelper;
import com.dradetra.magictags.utils.mesh.Vector3;

import java.io.IOException;

import timber.log.Timber;

public class ThyngARObjectManager extends BaseARObjectManager {

    private static ThyngARObjectManager instance;

    public final static String TAG = ThyngARObjectManager.class.getSimpleName();

    /**
     * Returns the existing instance whenever one exists and ignores surfaceView, so a new surface
     * only takes effect after deleteInstance has cleared the static reference.
     */
    public static ThyngARObjectManager getNewInstance(ThyngARSurfaceView surfaceView) {
        if (instance == null) {
            instance = new ThyngARObjectManager(surfaceView);
        }

        return instance;
    }

    /**
     * Retrieves a previously created ThyngARObjectManager instance, or null if none exists.
     */
    public static ThyngARObjectManager getInstance() {
        return instance;
    }

    /**
     * Deletes the single static referenced instance of {@link ThyngARObjectManager}.
     */
    public static void deleteInstance() {
        // The cleanup in deleteARObjectReferences is only queued on the surface, so it runs after
        // the reference is set to null below; the queued runnable keeps the old manager alive
        // until then.
        if (instance != null) {
            instance.deleteARObjectReferences(instance.getCurrentARSurface().getContext());
            instance.deleteObservers();
        }

        instance = null;
    }

    /**
     * Adds an AR object by downloading its remote assets.
     */
    public static void addARObjectData(Context context, ThyngSurfaceObjectData surfaceObjectData) {
        // Without an instance the data is dropped after logging, and nothing is queued for later.
        if (getInstance() == null) {
            Timber.e("Error ThyngARObjectManager instance was null");
        } else {
            getInstance().downloadRemoteARObjectAssets(context, surfaceObjectData);
        }
    }


    public static void addARLocalObjectData(Context context, String absoluteFilePath, ThyngLoadLocalContentDialog.ImportType itemType) {
        ThyngSurfaceObjectData thyngSurfaceObjectData;
        ThyngSurfaceObjectData.SurfaceObjectDataBuilder surfaceObjectDataBuilder = new ThyngSurfaceObjectData.SurfaceObjectDataBuilder();
        // The URL, link and id fields get fixed values; the real media location travels separately
        // as absoluteFilePath and replaces the texture URL in doInBackground.
        surfaceObjectDataBuilder.setDownloadUrl("http://www.local-media.example")
                .setObjectDescription("Local media loaded from device")
                .setObjectLink(null)
                .setObjectOn(new Integer(1))
                .setTextureUrl("http://www.local-media.example")
                .setPhotoUrl("http://www.local-media.example")
                .setPhotoId(new Integer(2));

        // Any import type other than VIDEO, including null, is treated as LOCAL_IMAGE.
        if (itemType == ThyngLoadLocalContentDialog.ImportType.VIDEO) {
            surfaceObjectDataBuilder.setObjectType(ThyngObjectType.LOCAL_VIDEO);
            surfaceObjectDataBuilder.setObjectName("Local Video");

        } else {
            surfaceObjectDataBuilder.setObjectType(ThyngObjectType.LOCAL_IMAGE);
            surfaceObjectDataBuilder.setObjectName("Local Image");

        }

        thyngSurfaceObjectData = surfaceObjectDataBuilder.create();

        // The object data is built even when no instance exists and is then discarded.
        if (getInstance() == null) {
            Timber.e("Error ThyngARObjectManager addARLocalObjectData(): ThyngARObjectManager instance was null");
        } else {
            getInstance().loadLocalARObjectAssets(context, absoluteFilePath, thyngSurfaceObjectData);
        }
    }


    /**
     * Rejects a null surface because deleteARObjectReferences and onResume call
     * currentARSurface.queueEvent without checking it.
     */
    protected ThyngARObjectManager(ThyngARSurfaceView surfaceView) {
        if (surfaceView == null) {
            throw new IllegalArgumentException("AR SurfaceView instance cannot be null!");
        }

        currentARSurface = surfaceView;
    }

    /**
     * A null anchor is ignored; otherwise the object found for the anchor goes straight to
     * deleteARObject.
     */
    public void removeObjectFromSceneByAnchor(Anchor anchor) {
        if (anchor != null) {
            ThyngARObject objectToRemove = findARObjectByAnchor(anchor);
            deleteARObject(objectToRemove);
        }
    }

    @Override
    public void reInitializeARObjectReferences() throws Exception {
        // The current object is reinitialized first and skipped in the loop, so an object that is
        // both current and listed is not reinitialized twice; an exception stops the loop and
        // propagates.
        if (currentARObject != null) {
            currentARObject.reInitialize();
        }

        if (thyngARObjectList != null && !thyngARObjectList.isEmpty()) {
            for (ThyngARObject arObject : thyngARObjectList) {
                if (arObject != currentARObject && arObject != null) {
                    arObject.reInitialize();
                }
            }
        }
    }

    @Override
    public void deleteARObjectReferences(final Context context) {
        // All teardown runs on the surface's render thread, so it happens after this method
        // returns and in order with other queued GL work.
        currentARSurface.queueEvent(new Runnable() {
            @Override
            public synchronized void run() {
                // Reset current ARObject
                ThyngARObject currentObject = getCurrentARObject();
                if (currentObject != null) {
                    // The current object is returned to the origin, marked unprepared and given
                    // its type's default rotation so it can be placed again.
                    currentObject.setMeshPosition(new Vector3(0, 0, 0));
                    currentObject.setPrepared(false);
                    setObjectMeshRotation(currentObject);
                }

                // Released separately because the current object need not be in thyngARObjectList.
                if (currentObject instanceof ThyngARObjectMedia) {
                    ThyngARObjectMedia mediaObject = (ThyngARObjectMedia) currentObject;
                    mediaObject.releaseMediaPlayer();
                }

                setSelectedARObject(null);

                // Release media players and detach anchors of all ARObjects
                if (thyngARObjectList != null && !thyngARObjectList.isEmpty()) {
                    for (ThyngARObject arObject : thyngARObjectList) {
                        if (arObject instanceof ThyngARObjectMedia) {
                            ThyngARObjectMedia mediaObject = (ThyngARObjectMedia) arObject;
                            mediaObject.releaseMediaPlayer();
                        }

                        Anchor arAnchor = arObject.getSceneAnchor();
                        if (arAnchor != null) {
                            arAnchor.detach();
                        }

                        arObject.setSceneAnchor(null);
                        arObject.setPrepared(false);
                    }
                }

                // Polls exactly the size taken at the start and detaches each anchor before the
                // queue and list are cleared below.
                if (anchorQueue != null) {
                    int queuedAnchors = anchorQueue.size();
                    for (int i = 0; i < queuedAnchors; i++) {
                        Anchor staleAnchor = anchorQueue.poll();
                        if (staleAnchor != null) {
                            staleAnchor.detach();
                        }
                    }
                }

                thyngARObjectList.clear();
                anchorQueue.clear();
            }
        });
    }

    @Override
    protected void setObjectMeshRotation(ThyngARObject objectToAdd) {
        // Rotation is picked by object type: LOCAL_IMAGE, LOCAL_VIDEO and COLLADA each have their
        // own default, and every other type, including null, gets DEFAULT_OBJECT_ROTATION. A null
        // object is ignored.
        if (objectToAdd != null) {
            if (objectToAdd.getObjectType() == ThyngObjectType.LOCAL_IMAGE) {
                objectToAdd.setMeshRotation(DEFAULT_LOCAL_IMAGE_ROTATION);
            } else if (objectToAdd.getObjectType() == ThyngObjectType.LOCAL_VIDEO) {
                objectToAdd.setMeshRotation(DEFAULT_LOCAL_VIDEO_ROTATION);
            } else if (objectToAdd.getObjectType() == ThyngObjectType.COLLADA) {
                objectToAdd.setMeshRotation(DEFAULT_COLLADA_ROTATION);
            } else {
                objectToAdd.setMeshRotation(DEFAULT_OBJECT_ROTATION);
            }
        }
    }

    private void loadLocalARObjectAssets(Context context, String absoluteFilePath, ThyngSurfaceObjectData objectData) {
        // Any null argument returns silently, leaving the loading status and the current object
        // unchanged.
        if (context == null || absoluteFilePath == null || objectData == null) {
            return;
        }

        ThyngARObject mediaObject = null;
        // A local video needs ThyngARVideoObject for playback; every other type gets a plain
        // ThyngARObject.
        switch (objectData.getObjectType()) {
            case LOCAL_VIDEO:
                mediaObject = new ThyngARVideoObject();
                mediaObject.setMeshRotation(BaseARObjectManager.DEFAULT_LOCAL_VIDEO_ROTATION);
                break;
            case LOCAL_IMAGE:
            default:
                mediaObject = new ThyngARObject();
                mediaObject.setMeshRotation(BaseARObjectManager.DEFAULT_LOCAL_IMAGE_ROTATION);
                break;
        }

        // Fixed scale and origin position for local media before it is placed.
        mediaObject.setMeshScale(0.0008f);
        mediaObject.setMeshPosition(new Vector3(0.0f, 0.0f, 0.0f));
        mediaObject.setObjectData(objectData);
        // Becomes both current and selected; preparePendingARObject later reads it back through
        // getCurrentARObject.
        setCurrentARObject(mediaObject);
        setSelectedARObject(mediaObject);

        // Reset loading state to start
        setLoadingStatus(BaseARObjectManager.LoadingStatus.PENDING);

        // doInBackground picks the mesh and texture path, and onPostExecute then queues mesh
        // preparation on the render thread.
        LoadRendererLocalThyngAssetTask loadAssetsTask = new LoadRendererLocalThyngAssetTask(context, objectData, absoluteFilePath);
        loadAssetsTask.execute();
    }

    @Override
    public void onPause() {
        // Try to cleanly release MediaPlayer related resources
        if (thyngARObjectList != null && !thyngARObjectList.isEmpty()) {
            // Only media objects in the list are reset; a current object that is not in the list
            // keeps its player.
            for (ThyngARObject thyngARObject : thyngARObjectList) {
                if (thyngARObject instanceof ThyngARObjectMedia) {
                    ThyngARObjectMedia mediaObject = (ThyngARObjectMedia) thyngARObject;
                    mediaObject.resetMediaPlayer();
                }
            }
        }

        // Must recreate MediaPlayers upon resume.
        setResumeARObjects(true);
    }

    @Override
    public void onResume() {
        // Does nothing unless onPause set the flag. The flag is cleared inside the runnable after
        // the work, even when initialization threw, because the catch swallows the exception.
        if (mustResumeARObjects()) {
            currentARSurface.queueEvent(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The current object is handled first and excluded from the loop, so its
                        // player is not initialized twice.
                        if (currentARObject != null && currentARObject instanceof ThyngARObjectMedia) {
                            ((ThyngARObjectMedia) currentARObject).initializeMediaPlayer();
                        }

                        if (thyngARObjectList != null && !thyngARObjectList.isEmpty()) {
                            for (ThyngARObject thyngARObject : thyngARObjectList) {
                                if ((thyngARObject != currentARObject) && (thyngARObject != null) && thyngARObject instanceof ThyngARObjectMedia) {
                                    ((ThyngARObjectMedia) thyngARObject).initializeMediaPlayer();
                                }
                            }
                        }


                    } catch (Exception e) {
                        Timber.e(e, "Error resuming Thyng object manager");
                    }

                    setResumeARObjects(false);
                }
            });
        }
    }

    public boolean mustResumeARObjects() {
        return resumeARObjects;
    }

    public void setResumeARObjects(boolean resumeObjects) {
        resumeARObjects = resumeObjects;
    }

    @Override
    public void deleteARObjectCache(Context context) {
        // Clears the whole texture cache through FileHelper, whatever objects are loaded.
        FileHelper.deleteFullTextureCache(context);
    }

    /**
     * Starts false, so onResume before any onPause queues nothing; onPause sets it and the queued
     * resume clears it.
     */
    private boolean resumeARObjects;

    /**
     * Loads the local file off the main thread and finishes preparation on the GL thread, using
     * the objFile, objTexturePath and objectData fields inherited from the base task.
     */
    private class LoadRendererLocalThyngAssetTask extends ThyngAssetLoaderTask {
        private String absoluteFilePath;

        public LoadRendererLocalThyngAssetTask(Context context, ThyngSurfaceObjectData surfaceObjectData, String filePath) {
            super(context, surfaceObjectData);
            absoluteFilePath = filePath;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ThyngSurfaceObjectData surfaceObjectData = getObjectData();
            try {
                ThyngObjectType objectType = surfaceObjectData.getObjectType();
                // Both branches load the same square OBJ from assets and use the local file as
                // texture; the type is stamped onto the OBJ file so mesh preparation can tell
                // video from image.
                switch (objectType) {
                    case LOCAL_VIDEO:
                        // Must update the ThyngSurfaceObjectData to the absoluteFilePath video file loaded locally
                        objFile = FileHelper.fetchOBJFileFromAssets(context, "thyng_square.obj");
                        objFile.setObjectType(objectType);
                        objTexturePath = absoluteFilePath;
                        break;

                    case LOCAL_IMAGE:
                    default:
                        objFile = FileHelper.fetchOBJFileFromAssets(context, "thyng_square.obj");
                        objFile.setObjectType(objectType);
                        objTexturePath = absoluteFilePath;
                        break;
                }

                // The object data now points at the local file instead of the fixed URL set in
                // addARLocalObjectData.
                surfaceObjectData.setTextureUrl(objTexturePath);

                // On failure the pending anchor is cleared and the status becomes ERROR_LOADING,
                // but onPostExecute still queues preparation.
                setLoadingStatus(BaseARObjectManager.LoadingStatus.LOADED);
            } catch (Exception e) {
                Timber.e(e, "Manager failed loading local Thyng assets!");
                clearPendingAnchor();
                setLoadingStatus(BaseARObjectManager.LoadingStatus.ERROR_LOADING);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // With no surface, the status goes back to IDLE before the exception is thrown.
            if (currentARSurface == null) {
                setLoadingStatus(BaseARObjectManager.LoadingStatus.IDLE);
                throw new NullPointerException("AR GLSurfaceView cannot be null!");
            }

            // Requires OpenGL context to be run from within queued event.
            currentARSurface.queueEvent(new Runnable() {
                @Override
                public synchronized void run() {
                    setLoadingStatus(BaseARObjectManager.LoadingStatus.PREPARING);
                    preparePendingARObject();
                }
            });
        }

        @Override
        protected void preparePendingARObject() {
            try {
                ThyngARObject recentARObject = getCurrentARObject();
                // The enclosing manager is registered as listener, so it receives the prepared
                // callback for the object.
                recentARObject.setPreparedARObjectListener(ThyngARObjectManager.this);
                recentARObject.setObjectData(getObjectData());
                ThyngObjectType objectType = getObjectData().getObjectType();
                // Both types build the mesh the same way and differ only in the material
                // properties passed.
                switch (objectType) {
                    case LOCAL_VIDEO:
                        recentARObject.prepareMesh(objFile, objTexturePath);
                        recentARObject.setMaterialProperties(0.0f, 3.5f, 0.0f, 0.0f);
                        break;

                    case LOCAL_IMAGE:
                    default:
                        recentARObject.prepareMesh(objFile, objTexturePath);
                        recentARObject.setMaterialProperties(0.3f, 3.5f, 0.1f, 6.0f);
                        break;
                }

                // The task fields are released only after a successful prepare; on failure they
                // are left as they are.
                objFile = null;
                objTexturePath = null;
                objectData = null;
            } catch (IOException e) {
                Timber.e("Failed to read obj file");
                clearPendingAnchor();
                setLoadingStatus(BaseARObjectManager.LoadingStatus.ERROR_READING);
            } catch (Exception e) {
                Timber.e(e, "Error reading obj file");
                clearPendingAnchor();
                setLoadingStatus(BaseARObjectManager.LoadingStatus.ERROR_READING);
            }
        }
    }
}
