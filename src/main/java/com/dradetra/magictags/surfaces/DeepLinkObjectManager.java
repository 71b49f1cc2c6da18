/*
 * Manages AR objects that another user shared through a deep link, and creates, stores and deletes
 * those links in the user's database record. A link is honoured only when its referring URL
 * matches the sessionUrl saved for that user. The matching hosted object records are then queued,
 * and each drawObjects call takes one record, creates an origin anchor for it and starts an asset
 * download task. When that task's mesh reports it is prepared, the oldest queued anchor is
 * attached to it on the surface's event queue and the object joins the drawn list. One shared
 * instance lives in a static field, created by getNewInstance and cleared by deleteInstance.
 */
package com.dradetra.magictags.surfaces;

import android.content.Context;
import android.opengl.Matrix;
import android.text.TextUtils;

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
import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;
import com.dradetra.magictags.application.data.BaseARObjectManager;
import com.dradetra.magictags.application.data.SessionReplays;
import com.dradetra.magictags.application.data.Users;
import com.dradetra.magictags.surfaces.activities.ThyngSurfacesActivity;
import com.dradetra.magictags.surfaces.mesh.ThyngARColladaObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARGroupedObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARObject;
import com.dradetra.magictags.surfaces.mesh.ThyngARVideoObject;
import com.dradetra.magictags.surfaces.mesh.ThyngComplexMeshObject;
import com.dradetra.magictags.surfaces.mesh.ThyngObjectType;
import com.dradetra.magictags.surfaces.render.ObjectRenderer;
import com.dradetra.magictags.surfaces.views.ThyngARSurfaceView;
import com.dradetra.magictags.utils.FileHelper;
import com.dradetra.magictags.utils.mesh.Vector3;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.LinkProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import timber.log.Timber;

/**
 * Shared-instance manager. Most state below is written by database callbacks and read through
 * drawObjects, which receives the camera and the view and projection matrices.
 */
public class DeepLinkObjectManager extends BaseARObjectManager
{
	public static final String TAG = DeepLinkObjectManager.class.getSimpleName();

	public static final String DEEP_LINK_INTENT_KEY = "deep_link";

	public static final String DEEP_LINK_INTENT_KEY_FOR_USERID = "deep_link_intent_key_for_userid";

	public static final String DEEP_LINK_INTENT_KEY_FOR_LINK = "deep_link_intent_key_for_link";

	/**
	 * Values for the page parameter: createUsersDeepLink writes surfaces and
	 * createSessionReplaysDeepLink writes videos.
	 */
	public static final String DEEP_LINK_VALUE_SURFACES = "surfaces";

	public static final String DEEP_LINK_VALUE_TARGETS = "targets";

	public static final String DEEP_LINK_VALUE_REPLAYS = "videos";

	public static final String DEEP_LINK_KEY_PAGE = "page";

	public static final String DEEP_LINK_KEY_VIDEO_REPLAY = "video_post";

	public static final String DEEP_LINK_KEY_SESSION = "session";

	public static final String DEEP_LINK_KEY_REFERRING_LINK = "~referring_link";

	private static final String DEEP_LINK_CREATED_MSG = "Link has been created and saved to your clipboard!";

	private static final String DEEP_LINK_DELETED_MSG = "Link has been deleted!";

	private static final String INVALID_DEEP_LINK_URL_USED = "Deep Link Has Either been Deleted or Has Expired";

	private static final String DEEP_LINK_WORLD_OBJECT_TITLE = "Session Deep Link";

	private static final String DEEP_LINK_WORLD_OBJECT_DESCRIPTION = "Surface World Objects";

	private static final String DEEP_LINK_SESSION_REPLAYS_TITLE = "Session Replays Link";

	private static final String DEEP_LINK_SESSION_REPLAYS_DESCRIPTION = "Session Replays Video";

	/**
	 * Single shared instance; null until getNewInstance runs, and null again after deleteInstance.
	 */
	private static DeepLinkObjectManager instance = null;

	private String deepLinkUserID;

	/**
	 * URL of the link being opened. It must equal the user's stored sessionUrl, ignoring case,
	 * before any objects are fetched.
	 */
	private String deepLinkReferringLink;

	/**
	 * Local mirror of the user's sessionUrl, kept in step by userHasSessionLinkCreated,
	 * saveDeepLinkToUsersTable and deleteDeepLinkFromUsersTable.
	 */
	private String deepLinkSessionUrl;

	/**
	 * Reused by whichever query ran last; each retrieve method overwrites it before adding its
	 * listener.
	 */
	private DatabaseReference deepLinkObjectsRef;

	/**
	 * Hosted object records waiting for an anchor. It is filled by the hosted-objects callback and
	 * drained one item per drawObjects call; a blocking deque tolerates those two sides running on
	 * different threads.
	 */
	protected final BlockingDeque<ThyngSurfaceObjectData> deepLinkObjectDataQueue = new LinkedBlockingDeque<>();
	/**
	 * Every object built by LoadUserHostedAssetTask is added here.
	 */
	protected final Set<ThyngARObject> deepLinkARObjects = new HashSet<>();
	protected final Set<String> pendingDeepLinkARObjectIds = new HashSet<>();

	/**
	 * Holds the same records as the queue but is never drained; null until the shared objects are
	 * fetched.
	 */
	private List<ThyngSurfaceObjectData> deepLinkObjectDataList;

	/**
	 * Must be set through setCurrentFrame before drawObjects will start loading any queued record.
	 */
	private Frame currentFrame;

	/**
	 * Set by onPause and cleared once the work queued by onResume has run.
	 */
	private boolean resumeARObjects;

	private Pose devicePose;

	/**
	 * Follows deepLinkSessionUrl: true exactly when a non-empty URL was last read or saved.
	 */
	private boolean deepLinkUrlHasBeenCreated = false;

	/**
	 * Creates the shared instance on the first call. Later calls return that same instance
	 * unchanged, and the surfaceView argument has no effect.
	 */
	public static DeepLinkObjectManager getNewInstance(ThyngARSurfaceView surfaceView)
	{
		if (instance == null)
		{
			instance = new DeepLinkObjectManager(surfaceView);
		}

		return instance;
	}

	/**
	 * May return null before getNewInstance or after deleteInstance; addARObjectDataToScene checks
	 * for that case.
	 */
	public static DeepLinkObjectManager getInstance()
	{
		return instance;
	}


	/**
	 * The surface is stored in currentARSurface, whose queueEvent later runs the anchor, resume
	 * and cleanup work.
	 */
	protected DeepLinkObjectManager(ThyngARSurfaceView surfaceView)
	{
		currentARSurface = surfaceView;
	}

	/**
	 * Results of the asynchronous database queries are delivered through these methods rather than
	 * returned.
	 */
	public interface DeepLinkCallBack
	{
		public void onDisplayMsg(String infoMsg);
		public void onDisplayErrorMsg(String infoMsg);
		public void onUserHasWorldObjects(boolean hasWorldObjects);
		public void onUserHasSessionLinkCreated(boolean sessionLinkCreated);
		public void onVideoReplay(SessionReplays videoReplay);
	}

	/**
	 * Reports whether the user's hosted-objects node has at least one child; a failed read also
	 * reports false. With an empty uid or a null callback nothing is queried and the callback is
	 * never called.
	 */
	public void userHasWorldObjects(final String uid, final DeepLinkCallBack deepLinkCallBack)
	{
		if(!TextUtils.isEmpty(uid) && deepLinkCallBack != null)
		{
			ThyngDatabaseManager databaseManager = AnalyticsApplication.getDatabaseManager();
			DatabaseReference hostedObjectsRef = databaseManager.getUserHostedObjectsReference(uid);
			hostedObjectsRef.addListenerForSingleValueEvent(new ValueEventListener() {

				@Override
				public void onDataChange(DataSnapshot snapshot)
				{
					if(snapshot.getChildrenCount() > 0)
					{
						deepLinkCallBack.onUserHasWorldObjects(true);
					}
					else
					{
						deepLinkCallBack.onUserHasWorldObjects(false);
					}
				}

				@Override
				public void onCancelled(DatabaseError databaseError)
				{
					Timber.e("Thyng Getting Deep Link Object Data for " + uid + " : " + databaseError.getMessage());

					deepLinkCallBack.onUserHasWorldObjects(false);
				}
			});
		}
	}

	/**
	 * Reads the user record and mirrors its sessionUrl into the cached link state; a missing
	 * record or an empty sessionUrl counts as no link. Unlike userHasWorldObjects, the callback
	 * may be null here, and the cached state is still updated.
	 */
	public void userHasSessionLinkCreated(final String uid, final DeepLinkCallBack deepLinkCallBack)
	{
		if(!TextUtils.isEmpty(uid))
		{
			ThyngDatabaseManager databaseManager = AnalyticsApplication.getDatabaseManager();
			DatabaseReference userDataRef = databaseManager.getUserDataByUidRef(uid);
			userDataRef.addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot)
				{
					Users userData = dataSnapshot.getValue(Users.class);

					if(userData != null && !TextUtils.isEmpty(userData.sessionUrl))
					{
						if(deepLinkCallBack != null) deepLinkCallBack.onUserHasSessionLinkCreated(true);

						deepLinkUrlHasBeenCreated = true;
						deepLinkSessionUrl = userData.sessionUrl;
					}
					else
					{
						if(deepLinkCallBack != null) deepLinkCallBack.onUserHasSessionLinkCreated(false);

						deepLinkUrlHasBeenCreated = false;
						deepLinkSessionUrl = null;
					}
				}

				@Override
				public void onCancelled(DatabaseError databaseError)
				{
					Timber.e("Thyng Getting User Data Failed : " + databaseError.getMessage() + " : " + databaseError.getDetails());

					if(deepLinkCallBack != null) deepLinkCallBack.onUserHasSessionLinkCreated(false);
				}
			});
		}
	}

	/**
	 * Builds a short link whose control parameters carry page=surfaces and the uid under session;
	 * returns null for an empty uid. A fresh random canonical id is used on each call, so two
	 * calls for the same user produce separate link objects.
	 */
	public String createUsersDeepLink(String uid)
	{
		if (TextUtils.isEmpty(uid)) return null;

		String canonicalID = UUID.randomUUID().toString();

		BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
				.setCanonicalIdentifier(canonicalID)
				.setTitle(DEEP_LINK_WORLD_OBJECT_TITLE)
				.setContentDescription(DEEP_LINK_WORLD_OBJECT_DESCRIPTION);

		LinkProperties linkProperties = new LinkProperties();
		linkProperties.addControlParameter(DEEP_LINK_KEY_PAGE, DEEP_LINK_VALUE_SURFACES);
		linkProperties.addControlParameter(DEEP_LINK_KEY_SESSION, uid);

		// Synchronous Branch call: the URL is returned directly instead of through a callback, so
		// the caller waits for it.
		return branchUniversalObject.getShortUrl(AnalyticsApplication.getInstance(), linkProperties);
	}

	/**
	 * Works like createUsersDeepLink, but the page parameter is videos and the replay id travels
	 * under video_post.
	 */
	public String createSessionReplaysDeepLink(String replayUid)
	{
		if (TextUtils.isEmpty(replayUid)) return null;

		String canonicalID = UUID.randomUUID().toString();

		BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
				.setCanonicalIdentifier(canonicalID)
				.setTitle(DEEP_LINK_SESSION_REPLAYS_TITLE)
				.setContentDescription(DEEP_LINK_SESSION_REPLAYS_DESCRIPTION);

		LinkProperties linkProperties = new LinkProperties();
		linkProperties.addControlParameter(DEEP_LINK_KEY_PAGE, DEEP_LINK_VALUE_REPLAYS);
		linkProperties.addControlParameter(DEEP_LINK_KEY_VIDEO_REPLAY, replayUid);

		return branchUniversalObject.getShortUrl(AnalyticsApplication.getInstance(), linkProperties);
	}

	/**
	 * Writes the URL to the user's sessionUrl entry and updates the cached state at once, without
	 * waiting for the write to complete. The toast callback is dereferenced, so it must be
	 * non-null whenever both strings are non-empty.
	 */
	public void saveDeepLinkToUsersTable(String uid, String deepLinkUrl, final ThyngSurfacesActivity.DisplayToastCallback displayToastCallback)
	{
		if(!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(deepLinkUrl))
		{
			ThyngDatabaseManager databaseManager = AnalyticsApplication.getDatabaseManager();
			DatabaseReference sessionUrlRef = databaseManager.updateUsersSessionUrlReference(uid);
			sessionUrlRef.setValue(deepLinkUrl);

			deepLinkUrlHasBeenCreated = true;
			deepLinkSessionUrl = deepLinkUrl;

			displayToastCallback.onShowToast(DEEP_LINK_CREATED_MSG);
		}
	}

	/**
	 * Clears the user's stored URL and the cached state. As with saving, the toast is shown before
	 * the database write is confirmed, and the callback must be non-null for a non-empty uid.
	 */
	public void deleteDeepLinkFromUsersTable(String uid, final ThyngSurfacesActivity.DisplayToastCallback displayToastCallback)
	{
		if(!TextUtils.isEmpty(uid))
		{
			ThyngDatabaseManager databaseManager = AnalyticsApplication.getDatabaseManager();
			DatabaseReference sessionUrlRef = databaseManager.updateUsersSessionUrlReference(uid);
			// setting to null is like removeValue()
			sessionUrlRef.setValue(null);

			deepLinkUrlHasBeenCreated = false;
			deepLinkSessionUrl = null;
			displayToastCallback.onShowToast(DEEP_LINK_DELETED_MSG);
		}
	}

	/**
	 * Fetches one session replay by id and hands it to the callback; the value is null when no
	 * record exists at that path. On cancellation only a log line is written, and the callback is
	 * not called.
	 */
	public void retrieveDeepLinkVideoReplay(String videoId, final DeepLinkCallBack deepLinkCallBack)
	{
		ThyngDatabaseManager databaseManager = AnalyticsApplication.getDatabaseManager();

		deepLinkObjectsRef = databaseManager.getSessionReplayReferenceForID(videoId);
		deepLinkObjectsRef.addListenerForSingleValueEvent(new ValueEventListener()
		{
			@Override
			public void onDataChange(DataSnapshot snapshot)
			{
				SessionReplays videoReplay = snapshot.getValue(SessionReplays.class);

				deepLinkCallBack.onVideoReplay(videoReplay);
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				Timber.e("Thyng Getting Video Replay Failed : " + databaseError.getMessage() + " : " + databaseError.getDetails());
			}
		});
	}

	/**
	 * First step in opening a shared-objects link. It stores the user id and referring URL, then
	 * checks the URL against the user's stored sessionUrl. A link the user has since deleted or
	 * replaced fails that check and produces the invalid-link message instead of loading anything.
	 */
	public void retrieveDeepLinkUserSharedObjects( String deepLinkUid, String urlSession, final DeepLinkCallBack deepLinkCallBack)
	{
		deepLinkUserID = deepLinkUid;
		deepLinkReferringLink = urlSession;

		ThyngDatabaseManager databaseManager = AnalyticsApplication.getDatabaseManager();

		deepLinkObjectsRef = databaseManager.getUserDataByUidRef(deepLinkUserID);
		deepLinkObjectsRef.addListenerForSingleValueEvent(new ValueEventListener()
		{
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				Users userData = snapshot.getValue(Users.class);

				// A stored URL and a referring link that differ only in letter case still match. A
				// null sessionUrl or a null referring link never matches.
				if(null != userData && null != userData.sessionUrl && null != deepLinkReferringLink && deepLinkReferringLink.equalsIgnoreCase(userData.sessionUrl))
				{
					retrieveDeepLinkUserSharedObjects();
				}
				else
				{
					deepLinkCallBack.onDisplayErrorMsg(INVALID_DEEP_LINK_URL_USED);
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				Timber.e("Thyng Getting User Data Failed : " + databaseError.getMessage() + " : " + databaseError.getDetails());
			}
		});
	}

	/**
	 * Second step: reads every hosted object of deepLinkUserID, adding each record to a fresh list
	 * and to the queue that drawObjects drains. Nothing is placed in the scene here.
	 */
	private void retrieveDeepLinkUserSharedObjects()
	{
		ThyngDatabaseManager databaseManager = AnalyticsApplication.getDatabaseManager();
		deepLinkObjectsRef = databaseManager.getUserHostedObjectsReference(deepLinkUserID);

		// A new list is made on each call, so getDeepLinkObjectDataList reflects only the latest
		// fetch. The queue is not cleared, so it keeps any records still waiting from earlier
		// fetches.
		deepLinkObjectDataList = new ArrayList<>();

		deepLinkObjectsRef.addListenerForSingleValueEvent(new ValueEventListener() {

			@Override
			public void onDataChange(DataSnapshot dataSnapshot)
			{
				for(DataSnapshot dataSnapshotChild : dataSnapshot.getChildren())
				{
					ThyngSurfaceObjectData hostedObjectData = dataSnapshotChild.getValue(ThyngSurfaceObjectData.class);
					deepLinkObjectDataList.add(hostedObjectData);
					deepLinkObjectDataQueue.offer(hostedObjectData);
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				Timber.e("Thyng Getting Deep Link Object Data for " + deepLinkUserID + " : " + databaseError.getMessage());
			}
		});
	}

	/**
	 * Static entry used by loadDeepLinkARObjects. With no shared instance, the record is logged
	 * and dropped.
	 */
	public static void addARObjectDataToScene(Context context, ThyngSurfaceObjectData objectData)
	{
		if(null == getInstance())
		{
			Timber.e("Error DeepLinkObjectManager instance was null");
		}
		else
		{
			getInstance().downloadDeepLinkARObjectAssets(context, objectData);
		}
	}

	/**
	 * Marks loading as pending and starts an asynchronous asset task; the mesh itself is built
	 * later in LoadUserHostedAssetTask.preparePendingARObject.
	 */
	private void downloadDeepLinkARObjectAssets(Context context, ThyngSurfaceObjectData objectData)
	{
		if(objectData == null) return;

		setLoadingStatus(LoadingStatus.PENDING);

		LoadUserHostedAssetTask loadHostedAssetsTaskTask = new LoadUserHostedAssetTask(context, objectData);
		loadHostedAssetsTaskTask.execute();
	}

	// Takes one pending deep link object per call and anchors it in the scene
	private void loadDeepLinkARObjects()
	{
		// Until setCurrentFrame has supplied a frame, queued records keep waiting.
		if(null == currentFrame) return;
		if(null == deepLinkObjectDataQueue || deepLinkObjectDataQueue.isEmpty()) return;

		// Only one record is taken per call, so N shared objects need at least N drawObjects calls
		// before all of them have started loading.
		ThyngSurfaceObjectData hostedObjectData = deepLinkObjectDataQueue.poll();

		// World position is fixed at the origin with identity rotation
		float[] translation = {0, 0, 0};
		float[] rotation = {0, 0, 0, 1};
		Pose hostedObjectPose = new Pose(translation, rotation);

		if(null == hostedObjectData) return;

		// The anchor is created before its asset is downloaded and waits in the anchor queue.
		// OnARObjectPrepareComplete pairs it with the next mesh that finishes preparing, in queue
		// order.
		Anchor hostedObjectAnchor = ThyngARSessionManager.getSession().createAnchor(hostedObjectPose);

		queueAnchor(hostedObjectAnchor);

		addARObjectDataToScene(AnalyticsApplication.getInstance(), hostedObjectData);
	}

	/**
	 * Per-frame entry point. It first starts loading at most one queued record, then draws each
	 * prepared object whose anchor exists and is tracking. For each drawn object, the anchor pose
	 * becomes the parent matrix and a matrix derived from the camera is passed as the light
	 * direction.
	 */
	public void drawObjects(Camera camera, float[] viewMatrix, float[] projectionMatrix, float lightIntensity)
	{
		loadDeepLinkARObjects();

		if(this.isEmpty()) return;

		if(!this.hasARObjectReferences()) return;

		for(ThyngARObject arObject : this.getARObjectReferences())
		{
			// Unprepared objects, objects without an anchor, and anchors not in the TRACKING state
			// are skipped for this frame but stay in the collection.
			if(!arObject.isPrepared()) continue;

			Anchor anchor = arObject.getSceneAnchor();

			if(anchor == null)
			{
				Timber.d(arObject.hashCode() + " anchor is null!");
				continue;
			}

			if(anchor.getTrackingState() != TrackingState.TRACKING)
			{
				Timber.d(anchor.hashCode() + " anchor not tracking. State: " + anchor.getTrackingState());
				continue;
			}

			// Get the current pose of an Anchor in world space. The Anchor pose is updated
			// during calls to session.update() as ARCore refines its estimate of the world.
			float[] modelMatrix = new float[16];
			anchor.getPose().toMatrix(modelMatrix, 0);

			// Both branches set Grid, except that a mesh with more than 16 faces whose texture
			// path does not end in .png keeps whatever blend mode it already has.
			if(arObject.getNumFaces() > 16)
			{
				if(arObject.getTextureFilePath().toLowerCase().endsWith(".png")) arObject.setBlendMode(ObjectRenderer.BlendMode.Grid);
			}
			else
			{
				// default blend mode Grid
				arObject.setBlendMode(ObjectRenderer.BlendMode.Grid);
			}

			// Compute light dir matrix
			float[] displayOrientedPose_matrix = new float[16];
			camera.getDisplayOrientedPose().toMatrix(displayOrientedPose_matrix, 0);
			// Starts from the camera's display-oriented pose, so the light direction follows the
			// device's view. translateM multiplies the translation onto the right of the matrix,
			// which moves the copy one unit along its own y axis. A separate clone is passed as
			// the source so that the input and output arrays differ.
			float[] lightDirMatrix = displayOrientedPose_matrix.clone();
			// Up
			Matrix.translateM(lightDirMatrix, 0, lightDirMatrix.clone(), 0, 0, 1, 0);

			arObject.setLigthDirectionMatrix(lightDirMatrix);
			// The anchor's current pose, which ARCore refines as tracking updates, is passed as
			// the mesh's parent matrix.
			arObject.setMeshParentMatrix(modelMatrix);

			arObject.draw(viewMatrix, projectionMatrix, lightIntensity);
		}
	}

	public Frame getCurrentFrame()
	{
		return currentFrame;
	}

	public void setCurrentFrame(Frame currentFrame)
	{
		this.currentFrame = currentFrame;
	}

	public Pose getDevicePose()
	{
		return devicePose;
	}

	public void setDevicePose(Pose devicePose)
	{
		this.devicePose = devicePose;
	}

	/**
	 * Null until retrieveDeepLinkUserSharedObjects has passed the link check. The list returned is
	 * the live one that the database callback fills.
	 */
	public List<ThyngSurfaceObjectData> getDeepLinkObjectDataList()
	{
		return deepLinkObjectDataList;
	}

	/**
	 * Overwrites the link that the ownership check compares. The check reads this field when its
	 * database callback runs, so a later call here can change the outcome.
	 */
	public void setDeepLinkReferringLink(String referringLink)
	{
		deepLinkReferringLink = referringLink;
	}

	public String getDeepLinkReferringLink()
	{
		return deepLinkReferringLink;
	}

	public boolean getDeepLinkUrlHasBeenCreated()
	{
		return deepLinkUrlHasBeenCreated;
	}

	public String getDeepLinkSessionUrl()
	{
		return deepLinkSessionUrl;
	}

	/**
	 * The current object is reinitialized first and then skipped in the loop, so it is
	 * reinitialized only once even when it is also in thyngARObjectList. Null entries are skipped,
	 * and any exception from reInitialize stops the loop and reaches the caller.
	 */
	@Override
	public void reInitializeARObjectReferences() throws Exception
	{
		if (currentARObject != null)
		{
			currentARObject.reInitialize();
		}

		if (thyngARObjectList == null || thyngARObjectList.isEmpty()) return;

		for (ThyngARObject arObject : thyngARObjectList)
		{
			if (arObject == currentARObject || arObject == null) continue;

			arObject.reInitialize();
		}
	}

	/**
	 * Cleanup starts only when the instance still has a surface, but the instance field is cleared
	 * in every case. deleteARObjectReferences only queues its work, so anchors are detached after
	 * this method returns, by the queued event on the old instance.
	 */
	public static void deleteInstance()
	{
		if (instance != null && instance.getCurrentARSurface() != null)
		{
			instance.deleteARObjectReferences(instance.getCurrentARSurface().getContext());
			instance.deleteObservers();
		}

		instance = null;
	}

	/**
	 * Runs on the surface's event queue. It resets and deselects the current object, releases
	 * video players, detaches every object's anchor and every still-queued anchor, then empties
	 * both collections. Objects whose anchors were detached are also marked unprepared, so
	 * drawObjects would skip them.
	 */
	@Override
	public void deleteARObjectReferences(Context context)
	{
		currentARSurface.queueEvent(new Runnable() {
			@Override
			public synchronized void run() {
				ThyngARObject currentObject = getCurrentARObject();

				if (currentObject != null) {
					currentObject.setMeshPosition(new Vector3(0, 0, 0));
					currentObject.setPrepared(false);
					setObjectMeshRotation(currentObject);
				}
				if (currentObject instanceof ThyngARVideoObject)
					((ThyngARVideoObject) currentObject).releaseMediaPlayer();

				setSelectedARObject(null);

				if (thyngARObjectList != null && !thyngARObjectList.isEmpty()) {
					for (ThyngARObject object : thyngARObjectList) {
						if (object instanceof ThyngARVideoObject)
							((ThyngARVideoObject) object).releaseMediaPlayer();

						Anchor anchor = object.getSceneAnchor();
						if (anchor != null) anchor.detach();
						object.setSceneAnchor(null);
						object.setPrepared(false);
					}
				}

				if (anchorQueue != null) {
					// The size is read once, so the loop polls exactly the anchors present when it
					// starts.
					int queuedAnchors = anchorQueue.size();
					for (int i = 0; i < queuedAnchors; i++) {
						Anchor anchor = anchorQueue.poll();
						if (anchor != null) anchor.detach();
					}
				}

				thyngARObjectList.clear();
				anchorQueue.clear();
			}
		});
	}

	/**
	 * COLLADA objects use their own default rotation; every other type uses the general object
	 * rotation.
	 */
	@Override
	protected void setObjectMeshRotation(ThyngARObject objectToAdd)
	{
		// Set correct object rotation
		ThyngObjectType objectType = objectToAdd.getObjectType();

		if (objectType == ThyngObjectType.COLLADA)
		{
			objectToAdd.setMeshRotation(BaseARObjectManager.DEFAULT_COLLADA_ROTATION);
		}
		else
		{
			objectToAdd.setMeshRotation(BaseARObjectManager.DEFAULT_OBJECT_ROTATION);
		}
	}

	/**
	 * Video players are reset and the resume flag is set, so the next onResume reinitializes them.
	 */
	@Override
	public void onPause()
	{
		if (thyngARObjectList != null && !thyngARObjectList.isEmpty())
		{
			for (ThyngARObject object : thyngARObjectList)
			{
				if (object instanceof ThyngARVideoObject)
				{
					((ThyngARVideoObject) object).resetMediaPlayer();
				}
			}
		}

		setResumeARObjects(true);
	}

	/**
	 * Does nothing unless onPause has run since the last resume. Media players are reinitialized
	 * on the surface's event queue; an exception is logged, and the flag is still cleared
	 * afterwards.
	 */
	@Override
	public void onResume()
	{
		if (mustResumeARObjects())
		{
			currentARSurface.queueEvent(new Runnable() {
				public void run()
				{
					try
					{
						if (currentARObject != null && currentARObject instanceof ThyngARVideoObject)
						{
							((ThyngARVideoObject) currentARObject).initializeMediaPlayer();
						}

						if (thyngARObjectList != null && !thyngARObjectList.isEmpty())
						{
							for (ThyngARObject object : thyngARObjectList)
							{
								// The current object was handled above, so it is skipped here to
								// avoid initializing its player twice.
								if (object != currentARObject && object != null && object instanceof ThyngARVideoObject)
								{
									((ThyngARVideoObject) object).initializeMediaPlayer();
								}
							}
						}
					}
					catch (Exception e)
					{
						Timber.e(e, "Error resuming Thyng object manager");
					}

					setResumeARObjects(false);
				}
			});
		}
	}

	public boolean mustResumeARObjects()
	{
		return resumeARObjects;
	}

	public void setResumeARObjects(boolean resume)
	{
		resumeARObjects = resume;
	}

	/**
	 * Deletes the whole texture cache through FileHelper rather than only the deep-link assets.
	 */
	@Override
	public void deleteARObjectCache(Context context)
	{
		FileHelper.deleteFullTextureCache(context);
	}

	/**
	 * Called when a mesh finishes preparing. The oldest waiting anchor, if any, is attached to it,
	 * so anchors and meshes pair in first-in, first-out order. A failed preparation, with prepared
	 * false, leaves the anchor queue untouched.
	 */
	@Override
	public void OnARObjectPrepareComplete(ThyngARObject arObject, boolean prepared)
	{
		if (prepared)
		{
            setLoadingStatus(LoadingStatus.PREPARED);

			// Check if anchors are pending on the mesh being prepared
			Anchor newAnchor = anchorQueue.poll();
			if (newAnchor != null)
			{
				// Attach the pending anchor to the prepared mesh
				addAnchor(newAnchor, arObject);
			}
			else if (arObject != null && arObject.getSceneAnchor() == null && arObject.isNewToScene())
			{
				// With no waiting anchor, a new object that still lacks an anchor is reported as
				// prepared without one.
				setLoadingStatus(LoadingStatus.PREPARED_NO_ANCHOR);
			}
		}
	}

	/**
	 * Does nothing if either argument is null. On the surface's event queue it sets the anchor,
	 * reinitializes an unprepared object, and adds the object to thyngARObjectList before the
	 * loading-complete callback. Any exception sets ERROR_ADDING.
	 */
	public void addAnchor(Anchor anchor, ThyngARObject arObject)
	{
		if (anchor == null || arObject == null) return;

		currentARSurface.queueEvent(new Runnable() {
			@Override
			public synchronized void run()
			{
				try
				{
					// Assign the anchor to the current object
					arObject.setSceneAnchor(anchor);
					if (!arObject.isPrepared())
					{
						// Reset the object if it has not fully prepared to re-init the state of the object
						arObject.reInitialize();
					}

					// Add the object to the collection
					thyngARObjectList.add(arObject);

					onARObjectLoadingComplete(arObject);
				}
				catch (Exception e)
				{
					Timber.e("Error adding Anchor: " + e.getMessage());
                    setLoadingStatus(LoadingStatus.ERROR_ADDING);
				}
			}
		});
	}

	/**
	 * Asset task for one shared object record. It reads objFile and objTexturePath, and it reads
	 * the record through getObjectData().
	 */
	public class LoadUserHostedAssetTask extends LoadRemoteThyngAssetTask
	{
		public LoadUserHostedAssetTask(Context context, ThyngSurfaceObjectData objectData)
		{
			super(context, objectData);
		}

		/**
		 * Builds the object class chosen by the record's type, applies the record's placement,
		 * then adds type-specific material, rotation and scale. Video and animation types get a
		 * video object; the default case picks a grouped object when objFile is a complex mesh.
		 */
		@Override
        protected void preparePendingARObject()
		{
			try
			{
				ThyngARObject recentARObject;
				ThyngObjectType objectType = getObjectData().getObjectType();

				switch (objectType)
				{
					case LOCAL_VIDEO:
						recentARObject = new ThyngARVideoObject();

						// Set data transformation to properly place this object in the AR world
						recentARObject.applySurfaceDataTransformations(getObjectData());

						recentARObject.setMaterialProperties(0.0f, 3.5f, 0.0f, 0.0f);
						recentARObject.setMeshRotation(Vector3.add(recentARObject.getMeshRotation(), BaseARObjectManager.DEFAULT_LOCAL_VIDEO_ROTATION));
						// Each scale factor multiplies the scale already set from the record:
						// 0.0008 for most types and 0.02 for COLLADA, which is 25 times larger.
						recentARObject.setMeshScale(Vector3.multiply(recentARObject.getMeshScale(), 0.0008f));
						break;
					case LOCAL_IMAGE:
						recentARObject = new ThyngARObject();

						// Set data transformation to properly place this object in the AR world
						recentARObject.applySurfaceDataTransformations(getObjectData());

						recentARObject.setMaterialProperties(0.3f, 3.5f, 0.1f, 6.0f);
						recentARObject.setMeshRotation(Vector3.add(recentARObject.getMeshRotation(), BaseARObjectManager.DEFAULT_LOCAL_IMAGE_ROTATION));
						recentARObject.setMeshScale(Vector3.multiply(recentARObject.getMeshScale(), 0.0008f));
						break;
					case COLLADA:
						recentARObject = new ThyngARColladaObject();

						// Set data transformation to properly place this object in the AR world
						recentARObject.applySurfaceDataTransformations(getObjectData());

						recentARObject.setMaterialProperties(0.3f, 3.5f, 0.1f, 6.0f);
						recentARObject.setMeshRotation(Vector3.add(recentARObject.getMeshRotation(), BaseARObjectManager.DEFAULT_COLLADA_ROTATION));
						recentARObject.setMeshScale(Vector3.multiply(recentARObject.getMeshScale(), 0.02f));
						break;
					case ANIMATION_CLIP:
						recentARObject = new ThyngARVideoObject();

						// Set data transformation to properly place this object in the AR world
						recentARObject.applySurfaceDataTransformations(getObjectData());

						recentARObject.setMaterialProperties(0.0f, 3.5f, 0.0f, 0.0f);
						// Animation clips use a video object but take the general object rotation
						// rather than the local video one.
						recentARObject.setMeshRotation(Vector3.add(recentARObject.getMeshRotation(), BaseARObjectManager.DEFAULT_OBJECT_ROTATION));
						recentARObject.setMeshScale(Vector3.multiply(recentARObject.getMeshScale(), 0.0008f));
						break;
					default:
						if (objFile instanceof ThyngComplexMeshObject)
							recentARObject = new ThyngARGroupedObject();
						else
							recentARObject = new ThyngARObject();

						// Set data transformation to properly place this object in the AR world
						recentARObject.applySurfaceDataTransformations(getObjectData());

						recentARObject.setMaterialProperties(0.3f, 3.5f, 0.1f, 6.0f);
						recentARObject.setMeshRotation(Vector3.add(recentARObject.getMeshRotation(), BaseARObjectManager.DEFAULT_OBJECT_ROTATION));
						recentARObject.setMeshScale(Vector3.multiply(recentARObject.getMeshScale(), 0.0008f));
						break;
				}

				// The object becomes current and gets its listener before prepareMesh runs, so the
				// preparation result can be reported back to this manager.
				setCurrentARObject(recentARObject);
                recentARObject.setPreparedARObjectListener(getARObjectPreparedListener());
				recentARObject.prepareMesh(objFile, objTexturePath);

				// The object is recorded and its id is removed from the pending set as soon as
				// preparation starts, not when it completes.
				deepLinkARObjects.add(recentARObject);
				pendingDeepLinkARObjectIds.remove(objectData.getId());

				ThyngAnalyticsManager.trackSurfaceObjectReceived(getObjectData().getObjectDescription());

				// Clear references to help GC
				objFile = null;
				objTexturePath = null;
				objectData = null;
			}
			catch (IOException e)
			{
				// clearPendingAnchor runs and the status becomes ERROR_READING. The IOException
				// case and the general case differ only in their log message.
				Timber.e("Failed to read obj file");

                clearPendingAnchor();
                setLoadingStatus(LoadingStatus.ERROR_READING);
			}
			catch (Exception e)
			{
				Timber.e(e, "Error reading obj file");

                clearPendingAnchor();
                setLoadingStatus(LoadingStatus.ERROR_READING);
			}
		}
	}

}
