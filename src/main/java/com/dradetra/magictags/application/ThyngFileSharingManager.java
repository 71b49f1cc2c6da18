/*
 * Uploads local photos, videos and in-memory bitmaps to S3 buckets with public-read access and
 * reports the resulting public URL through UploadedFileCallback. Posted videos take a longer path:
 * after the video upload completes, a thumbnail is generated and uploaded, a session-replay record
 * is written to the Firebase database, and only then is the caller told of success. Session
 * replays are read back newest first by ordering on a negated timestamp. A single shared instance
 * holds the Context set by initFileSharingService, which must run before any upload because every
 * TransferUtility is built from that context, and a result list that is reused across fetches.
 */
package com.dradetra.magictags.application;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dradetra.magictags.application.api.ThyngServerUrls;
import com.dradetra.magictags.application.data.SessionReplays;
import com.dradetra.magictags.surfaces.DeepLinkObjectManager;
import com.dradetra.magictags.surfaces.utils.ThyngVideoHelper;
import com.dradetra.magictags.utils.FileHelper;
import com.dradetra.magictags.utils.StringEncryption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ThyngFileSharingManager {

    /**
     * Used both for video thumbnails and for hosted photos, which uploadPhotoForHosting saves as
     * PNG under this suffix.
     */
    public static final String THUMBNAIL_EXTENSION_TYPE = ".png";
    public static final String VIDEO_EXTENSION_TYPE = ".mp4";

    public static final String POSTED_VIDEOS_BUCKET = "thyngpostedvideos";
    public static final String HOSTING_VIDEOS_BUCKET = "thyngsocialvideos";
    public static final String HOSTING_PHOTOS_BUCKET = "thyngsocialphotos";

    public static final int DEFAULT_MAX_VIDEO_SIZE = 100;
    /**
     * Passed as the size bound when a hosted photo is cached before upload.
     */
    public static final int DEFAULT_MAX_IMAGE_DIMENSION = 1024;

    /**
     * Public object URLs are built as this base, then the bucket, then a slash, then the object
     * key.
     */
    private static final String AWS_BASE_URL = ThyngServerUrls.resolve("https://s3.amazonaws.com/");
    private static final String SESSION_REPLAY_TREE_NAME = "session_replays";
    /**
     * createSessionReplayEntry writes only to this pending tree, while getAllSessionReplays reads
     * only the SESSION_REPLAY_TREE_NAME tree.
     */
    private static final String PENDING_SESSION_REPLAY_TREE_NAME = "session_replays_pending";

    private Context context;
    private static ThyngFileSharingManager instance = null;
    /**
     * The same list object is cleared and refilled on every query result and handed to the
     * callback, so a later fetch changes a list given out earlier.
     */
    private List<SessionReplays> sessionReplayList = new ArrayList<>();
    /**
     * Sorting ascending on this negated value yields the newest records first.
     */
    private static final String NEG_TIMESTAMP_FIELD_NAME = "neg_timestamp";

    public static final int RETRIEVE_RECORD_AMOUNT = 50;

    private ThyngFileSharingManager () {}

    /**
     * Created on first call; its context stays null until initFileSharingService is called.
     */
    public static ThyngFileSharingManager getInstance() {
        if (instance == null) {
            instance = new ThyngFileSharingManager ();
        }
        return instance;
    }

    /**
     * Initializes the shared AWSMobileClient whose configuration and credentials every upload
     * builder reads.
     */
    public void initFileSharingService(Context context) {
        this.context = context;
        AWSMobileClient.getInstance().initialize(context).execute();
    }

    /**
     * The object key is videoFileName as given, with no hashing, so the caller controls the final
     * URL.
     */
    public void uploadSharedVideoPost(String videoFileName, String videoFileNameAndPath, UploadedFileCallback uploadedFileCallback) {
        TransferUtility transferUtility;
        TransferObserver uploadObserver;

        try {
            transferUtility = TransferUtility.builder()
                    .context(context)
                    .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                    .s3Client(new AmazonS3Client(AWSMobileClient.getInstance().getCredentialsProvider()))
                    .build();

            // IllegalArgumentException from building the utility or starting the upload is
            // reported through onFailure and ends the call.
            uploadObserver = transferUtility.upload(POSTED_VIDEOS_BUCKET, videoFileName, new File(videoFileNameAndPath), CannedAccessControlList.PublicRead);
        } catch(IllegalArgumentException iae) {
            if (uploadedFileCallback != null)
                uploadedFileCallback.onFailure("Illegal Arg Exception: " + iae.getMessage());
            return;
        }

        uploadObserver.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED is handled here; other states are ignored and failures arrive
                // through onError.
                if(TransferState.COMPLETED == state) {
                    // Handle a completed upload.
                    // Is complete we want to return the newly updated s3 url to callback
                    final String videoFileUrl = AWS_BASE_URL + POSTED_VIDEOS_BUCKET + File.separator + videoFileName;

                    // Create thumbnail
                    String thumbnailFileName = videoFileName.replace(VIDEO_EXTENSION_TYPE, THUMBNAIL_EXTENSION_TYPE);
                    final Bitmap thumbNailBitmap = ThyngVideoHelper.generateThumbnailFromVideoFile(videoFileNameAndPath);

                    // The record is still written, but with a null thumbnail URL, which
                    // getAllSessionReplays skips when listing.
                    if (thumbNailBitmap == null) {
                        // No thumbnail
                        createSessionReplayEntry(null, videoFileUrl);
                        uploadedFileCallback.onSuccess(videoFileName, videoFileUrl);
                        return;
                    }

                    // Upload thumbnail
                    uploadRawBitmapToServer(thumbNailBitmap, thumbnailFileName, POSTED_VIDEOS_BUCKET, new UploadedFileCallback() {
                        @Override
                        public void onSuccess(String fileName, String fileUrl) {
                            createSessionReplayEntry(fileUrl, videoFileUrl);
                            uploadedFileCallback.onSuccess(videoFileName, videoFileUrl);
                            // Safe to recycle here because uploadRawBitmapToServer has already
                            // written the bitmap to a temp file before the upload began.
                            thumbNailBitmap.recycle();
                        }

                        // A failed thumbnail upload still counts as success for the video; only
                        // the record loses its thumbnail URL.
                        @Override
                        public void onFailure(String errMsg) {
                            createSessionReplayEntry(null, videoFileUrl);
                            uploadedFileCallback.onSuccess(videoFileName, videoFileUrl);
                            thumbNailBitmap.recycle();
                        }

                        @Override
                        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                        }
                    });
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                if (uploadedFileCallback != null)
                    uploadedFileCallback.onFailure(ex.getMessage());
            }

        });
    }

    /**
     * Builds a replay record for the current user and writes it under a freshly generated key in
     * the pending tree; the write result is not observed.
     */
    public void createSessionReplayEntry(String thumbNailUrl, String videoUrl) {
        SessionReplays sessionReplays = new SessionReplays();
        DeepLinkObjectManager deepLinkObjectManager = DeepLinkObjectManager.getNewInstance(null);

        sessionReplays.userName = ThyngAccountManager.getInstance().getCurrentUserName();
        sessionReplays.userUID = ThyngAccountManager.getInstance().getCurrentUserGuid();
        sessionReplays.reportCount = 0;
        sessionReplays.replayURL = videoUrl;
        sessionReplays.thumbnailURL = thumbNailUrl;

        DatabaseReference ref = ThyngDatabaseManager.getInstance().getThyngDatabaseRef();

        // push().getKey() generates a new chronologically ordered key locally without writing
        // anything; it serves as both the record's ID and its child key.
        sessionReplays.replayUID = ref.push().getKey();
        sessionReplays.sessionURL =  deepLinkObjectManager.createSessionReplaysDeepLink(sessionReplays.replayUID);

        // create timestamp
        sessionReplays.timeStamp = System.currentTimeMillis();
        // For example, a timestamp of 1000 is stored as -1000, so larger (newer) timestamps sort
        // earlier in ascending order.
        sessionReplays.negTimeStamp = sessionReplays.timeStamp * -1;

        ref.child(PENDING_SESSION_REPLAY_TREE_NAME).child(sessionReplays.replayUID).setValue(sessionReplays);
    }

    /**
     * Three query modes: with no userID and a start of -1, the newest RETRIEVE_RECORD_AMOUNT
     * records; with a start value, records from that negated timestamp onward; with a userID,
     * every record whose author_uid matches, without a limit. Because startAt compares against
     * neg_timestamp and is inclusive, a caller paging on from a record with timestamp 1000 passes
     * -1000 and receives that record again first.
     */
    public void getAllSessionReplays(final long startAtTimeStamp, final SessionReplaysCallback sessionReplaysCallback, String userID) {
        DatabaseReference ref = ThyngDatabaseManager.getInstance().getThyngDatabaseRef();
        Query query;

        if (userID == null) {
            if (startAtTimeStamp == -1) {
                query = ref.child(SESSION_REPLAY_TREE_NAME).orderByChild(NEG_TIMESTAMP_FIELD_NAME).limitToFirst(RETRIEVE_RECORD_AMOUNT);
            } else {
                query = ref.child(SESSION_REPLAY_TREE_NAME).orderByChild(NEG_TIMESTAMP_FIELD_NAME).startAt(startAtTimeStamp).limitToFirst(RETRIEVE_RECORD_AMOUNT);
            }
        } else {
            query = ref.child(SESSION_REPLAY_TREE_NAME).orderByChild("author_uid").equalTo(userID);
        }

        // Reads once; the listener is not kept after delivering the result.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (sessionReplayList != null)
                    sessionReplayList.clear();

                for (DataSnapshot ds : dataSnapshot.getChildren()) {

                    SessionReplays sessionReplays = ds.getValue(SessionReplays.class);

                    // Records without a thumbnail are dropped, so a page can hold fewer than
                    // RETRIEVE_RECORD_AMOUNT entries.
                    if (sessionReplays.thumbnailURL == null)
                        continue;

                    sessionReplayList.add(sessionReplays);

                }

                sessionReplaysCallback.onSuccess(sessionReplayList);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                sessionReplaysCallback.onError(databaseError.getMessage());
            }
        });
    }

    /**
     * The photo is renamed to a hash of the user name and base name, scaled to at most
     * DEFAULT_MAX_IMAGE_DIMENSION, cached as PNG and uploaded to the photos bucket. For file
     * "cat.jpg" and user name "u", the key is lowercase SHA-1 of "u_cat" plus ".png". Any
     * exception along the way goes to onFailure.
     */
    public void uploadPhotoForHosting(String photoFilePath, UploadedFileCallback uploadCallback) {
        try {
            String rawFileName = FileHelper.getFileNameFromPath(photoFilePath);
            String generatedFileName = generateLocalContentFilename(rawFileName, false);

            // An empty result means the path had no usable file name or extension.
            if (TextUtils.isEmpty(generatedFileName)) {
                throw new IOException("Error caching content file for hosting!");
            }
            generatedFileName += THUMBNAIL_EXTENSION_TYPE;

            final String mediaFilePath = FileHelper.cacheMaxSizedBitmapFromPath(context, photoFilePath, generatedFileName, DEFAULT_MAX_IMAGE_DIMENSION, Bitmap.CompressFormat.PNG);
            if (TextUtils.isEmpty(mediaFilePath)) {
                throw new InvalidObjectException("Error caching photo content file for hosting!");
            }
            uploadMediaFile(generatedFileName, mediaFilePath, HOSTING_PHOTOS_BUCKET, uploadCallback);
        }
        catch (Exception e) {
            Timber.e(e);
            if (uploadCallback != null) {
                uploadCallback.onFailure(e.getMessage());
            }
        }
    }

    /**
     * Unlike photos, the video keeps its original extension in the hashed name and is copied, not
     * re-encoded, before uploading to the videos bucket.
     */
    public void uploadVideoForHosting(String videoFilePath, UploadedFileCallback uploadCallback) {
        try {
            String rawFileName = FileHelper.getFileNameFromPath(videoFilePath);
            String generatedFileName = generateLocalContentFilename(rawFileName, true);

            if (TextUtils.isEmpty(generatedFileName)) {
                throw new IOException("Error generating content filename for hosting!");
            }
            final String mediaFilePath = ThyngVideoHelper.cacheVideoFileFromPath(context, videoFilePath, generatedFileName);
            if (TextUtils.isEmpty(mediaFilePath)) {
                throw new InvalidObjectException("Error caching photo content file for hosting!");
            }

            uploadMediaFile(generatedFileName, mediaFilePath, HOSTING_VIDEOS_BUCKET, uploadCallback);
        }
        catch (Exception e) {
            Timber.e(e);
            if (uploadCallback != null) {
                uploadCallback.onFailure(e.getMessage());
            }
        }
    }

    /**
     * Validates the inputs, writes the bitmap as a PNG temp file and uploads it under
     * imageFileName unchanged. Any exception, including one raised when the temp-file save returns
     * null, is logged and reported through onFailure.
     */
    public void uploadRawBitmapToServer(Bitmap imageBitmap, String imageFileName, String imageBucket, UploadedFileCallback uploadedFileCallback) {

        try {
            if (imageBitmap == null || TextUtils.isEmpty(imageFileName) || TextUtils.isEmpty(imageBucket)) {
                throw new IOException("Missing data needed to upload raw image bitmap.");
            }

            final File imageFile = saveThumbnailToTmpFile(imageBitmap, imageFileName);

            uploadMediaFile(imageFileName, imageFile.toString(), imageBucket, uploadedFileCallback);
        }
        catch (Exception e) {
            Timber.e(e);
            if (uploadedFileCallback != null) {
                uploadedFileCallback.onFailure(e.getMessage());
            }
        }

    }

    /**
     * Common upload path: builds a fresh TransferUtility for each call, starts a public-read
     * upload keyed by mediaFileName and reports the URL on completion.
     */
    private void uploadMediaFile(final String mediaFileName, String mediaFilePath, final String mediaFileBucket, final UploadedFileCallback uploadCallback) {

        final TransferUtility transferUtility = TransferUtility.builder()
                .context(context)
                .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                .s3Client(new AmazonS3Client(AWSMobileClient.getInstance().getCredentialsProvider()))
                .build();

        final TransferObserver uploadObserver;

        try {
            uploadObserver = transferUtility.upload(mediaFileBucket, mediaFileName, new File(mediaFilePath), CannedAccessControlList.PublicRead);
        }
        catch (Exception e) {
            if (uploadCallback != null) {
                uploadCallback.onFailure("Error uploading local media: " + e.getMessage());
            }
            return;
        }

        // The URL is derived before the transfer finishes, e.g. the base URL plus
        // "thyngsocialphotos/abc.png".
        final String mediaUrl = AWS_BASE_URL + mediaFileBucket + "/" + mediaFileName;

        uploadObserver.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // The callback may be null, in which case completion is silent.
                if (TransferState.COMPLETED == state && uploadCallback != null) {
                    uploadCallback.onSuccess(mediaFileName, mediaUrl);
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

            }

            @Override
            public void onError(int id, Exception ex) {
                if (uploadCallback != null) {
                    uploadCallback.onFailure(ex.getMessage());
                }
            }
        });
    }

    /**
     * Returns null when the name is empty or its last dot is at index 0 or absent, so ".png" and
     * "photo" both give null. Otherwise hashes the current user name, an underscore and the base
     * name; "clip.mov" with keepExtension true gives the lowercase hash plus ".mov", and with
     * false the hash alone. The same user and base name always give the same key.
     */
    private String generateLocalContentFilename(String originalFilename, boolean keepExtension) throws Exception {
        String ret = null;

        if (!TextUtils.isEmpty(originalFilename)) {
            int fileExtensionIndex = originalFilename.lastIndexOf('.');

            if (fileExtensionIndex > 0) {
                String fileExtension = "";
                if (keepExtension) {
                    fileExtension = originalFilename.substring(fileExtensionIndex);
                }
                String originalFileNameNoExtension = originalFilename.substring(0, fileExtensionIndex);

                String sha1Name = StringEncryption.hashSHA1(ThyngAccountManager.getInstance().getCurrentUserName() + "_" + originalFileNameNoExtension);

                ret = sha1Name.toLowerCase() + fileExtension;
            }
        }

        return ret;
    }

    /**
     * Writes into the temp cache folder, replacing any file of the same name, and returns null on
     * any failure; the quality value 100 is ignored because PNG is lossless.
     */
    private File saveThumbnailToTmpFile(Bitmap videoThumbnailBitmap, String thumbnailFileName) {
        File newFile = null;
        if (videoThumbnailBitmap != null && !TextUtils.isEmpty(thumbnailFileName)) {
            try {
                newFile = new File(FileHelper.getTempCacheFolder(context).toString(), thumbnailFileName);

                OutputStream out = new FileOutputStream(newFile);

                videoThumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch (Exception e) {
                newFile = null;
                Timber.e("Error saving video thumbnail to temp folder: " + e.getMessage());
            }
        }

        return newFile;
    }

    /**
     * Result contract for uploads: onSuccess receives the object key and its public URL, and
     * onFailure receives a message that can be null.
     */
    public interface UploadedFileCallback {
        void onSuccess(String fileName, String fileUrl);

        void onProgressChanged(int id, long bytesCurrent, long bytesTotal);

        void onFailure(String errMsg);
    }

    public interface SessionReplaysCallback {
        void onSuccess(List<SessionReplays> sessionReplays);

        void onError(String errMsg);
    }

}
