/*
 * Holds one placed object as it is stored in Firebase Realtime Database. Each stored key is tied
 * to a getter/setter pair by @PropertyName. @Exclude keeps the typed photoId, objectType and
 * objectOn accessors out of the mapping, so only their string forms are written and read. Reads go
 * through the public no-argument constructor and then the setters, while new instances come from
 * SurfaceObjectDataBuilder, which returns null when no content field is set. generateDataUrls and
 * getAudioUrl derive companion file URLs from downloadUrl by swapping the extension, and the
 * nested Transform and Gps classes hold placement as plain public fields.
 */
package com.dradetra.magictags.application.api.models;

import android.text.TextUtils;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;
import com.dradetra.magictags.surfaces.mesh.ThyngObjectType;
import com.dradetra.magictags.utils.mesh.Vector3;

/**
 * Stored keys with no matching property are ignored when a record is read.
 */
@IgnoreExtraProperties
public class ThyngSurfaceObjectData {

    /**
     * Marker that getAudioUrl looks for inside downloadUrl before deriving an audio URL.
     */
    private static final String AUDIO_TAG = "_THAUDIO";

    private String id; // thyng id
    private String userId; // user id
    private String userName; //user name
    private long timeStamp;
    private long updatedTimeStamp;
    private int order;
    /**
     * Defaults to true, so a record read without an enabled key stays enabled, because Firebase
     * only calls setters for keys that are present.
     */
    private boolean enabled = true;
    private boolean global;
    private Transform transform;
    private Gps gps;
    private Integer photoId;
    private String photoUrl;
    private String objectName;
    private String objectDescription;
    private String downloadUrl;
    private String textureUrl;
    private ThyngObjectType objectType;
    private Integer objectOn;
    private String objectLink;

    /**
     * Firebase needs this constructor to build instances on read. timeStamp starts at the current
     * time and is replaced by setTimeStamp only when the record has a timestamp key, and
     * updatedTimeStamp starts at 0.
     */
    public ThyngSurfaceObjectData() {
        timeStamp = System.currentTimeMillis();
        updatedTimeStamp = 0L;
    }

    /**
     * Only SurfaceObjectDataBuilder.create calls this, so id, user fields, order, transform and
     * gps stay at their defaults until their setters are called.
     */
    private ThyngSurfaceObjectData(Integer photoId, String photoUrl, String objectName, String objectDescription, String downloadUrl, String textureUrl, ThyngObjectType objectType, Integer objectOn, String objectLink) {
        this.photoId = photoId;
        this.photoUrl = photoUrl;
        this.objectName = objectName;
        this.objectDescription = objectDescription;
        this.downloadUrl = downloadUrl;
        this.textureUrl = textureUrl;
        this.objectType = objectType;
        this.objectOn = objectOn;
        this.objectLink = objectLink;
        timeStamp = System.currentTimeMillis();
        updatedTimeStamp = 0L;
    }

    @PropertyName("timestamp")
    public long getTimeStamp() {
        return timeStamp;
    }

    @PropertyName("update_timestamp")
    public long getUpdatedTimeStamp() {
        return updatedTimeStamp;
    }

    @PropertyName("uid")
    public String getId() {
        return id;
    }

    @PropertyName("user_id")
    public String getUserId() {
        return userId;
    }

    @PropertyName("username")
    public String getUserName() {
        return userName;
    }

    @PropertyName("order")
    public int getOrder() {
        return order;
    }

    @PropertyName("enabled")
    public boolean isEnabled() {
        return enabled;
    }

    @PropertyName("global")
    public boolean isGlobal() {
        return global;
    }

    @PropertyName("transform")
    public Transform getTransform() {
        return transform;
    }

    @PropertyName("gps")
    public Gps getGps() {
        return gps;
    }

    @PropertyName("download_url")
    public String getDownloadUrl() {
        return downloadUrl;
    }

    @PropertyName("texture_url")
    public String getTextureUrl() {
        return textureUrl;
    }

    /**
     * Excluded so that photoId is written and read only through its string form, photo_id.
     */
    @Exclude
    public Integer getPhotoId() {
        return photoId;
    }

    /**
     * A null photoId is written as null, so the property is left out and reads back as null.
     */
    @PropertyName("photo_id")
    public String getPhotoIdString() {
        return photoId == null ? null : String.valueOf(photoId);
    }

    @PropertyName("photo_url")
    public String getPhotoUrl() {
        return photoUrl;
    }

    @PropertyName("object_description")
    public String getObjectDescription() {
        return objectDescription;
    }

    @PropertyName("object_name")
    public String getObjectName() {
        return objectName;
    }

    @Exclude
    public ThyngObjectType getObjectType() {
        return objectType;
    }

    /**
     * Writes the numeric value of objectType as text. objectType must be set before serializing,
     * because a null objectType makes objectType.getValue() throw NullPointerException.
     */
    @PropertyName("object_type")
    public String getObjectTypeValue() {
        return String.valueOf(objectType.getValue());
    }

    @Exclude
    public Integer getObjectOn() {
        return objectOn;
    }

    /**
     * A null objectOn is written as null, like photo_id.
     */
    @PropertyName("object_on")
    public String getObjectOnValue() {
        return objectOn == null ? null : String.valueOf(objectOn);
    }

    @PropertyName("object_link")
    public String getObjectLink() {
        return objectLink;
    }

    @PropertyName("timestamp")
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @PropertyName("update_timestamp")
    public void setUpdatedTimeStamp(long updatedTimeStamp) {
        this.updatedTimeStamp = updatedTimeStamp;
    }

    @PropertyName("uid")
    public void setId(String id) {
        this.id = id;
    }

    @PropertyName("user_id")
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @PropertyName("username")
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @PropertyName("order")
    public void setOrder(int order) {
        this.order = order;
    }

    @PropertyName("enabled")
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @PropertyName("global")
    public void setGlobal(boolean global) {
        this.global = global;
    }

    @PropertyName("object_name")
    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    @PropertyName("object_description")
    public void setObjectDescription(String objectDescription) {
        this.objectDescription = objectDescription;
    }

    @Exclude
    public void setObjectType(ThyngObjectType objectType) {
        this.objectType = objectType;
    }

    /**
     * A null or empty stored value falls back to MESH. Otherwise the text must be an integer, or
     * Integer.valueOf throws NumberFormatException, and the number is mapped through
     * ThyngObjectType.valueOf; for example "2" becomes ThyngObjectType.valueOf(2).
     */
    @PropertyName("object_type")
    public void setObjectTypeValue(String objectType) {
        if (TextUtils.isEmpty(objectType))
            this.objectType = ThyngObjectType.MESH;
        else {
            int id = Integer.valueOf(objectType);
            this.objectType = ThyngObjectType.valueOf(id);
        }
    }

    /**
     * An empty value leaves objectOn unchanged, which is null on a fresh read. Text that is not an
     * integer throws NumberFormatException.
     */
    @PropertyName("object_on")
    public void setObjectOn(String objectOn) {
        if (!TextUtils.isEmpty(objectOn)) {
            this.objectOn = Integer.valueOf(objectOn);
        }
    }

    @PropertyName("object_link")
    public void setObjectLink(String objectLink) {
        this.objectLink = objectLink;
    }

    @Exclude
    public void setPhotoId(int photoId) {
        this.photoId = photoId;
    }

    /**
     * An empty value leaves photoId unchanged. Text that is not an integer throws
     * NumberFormatException.
     */
    @PropertyName("photo_id")
    public void setPhotoIdString(String photoId) {
        if (!TextUtils.isEmpty(photoId)) {
            this.photoId = Integer.valueOf(photoId);
        }
    }

    @PropertyName("photo_url")
    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    @PropertyName("download_url")
    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    @PropertyName("texture_url")
    public void setTextureUrl(String textureUrl) {
        this.textureUrl = textureUrl;
    }

    @PropertyName("transform")
    public void setTransform(Transform transform) {
        this.transform = transform;
    }

    @PropertyName("gps")
    public void setGps(Gps gps) {
        this.gps = gps;
    }

    // derives the texture url from the download url by object type, if no texture url is set yet
    @Exclude
    public void generateDataUrls() {
        // Runs only when downloadUrl has text and textureUrl is empty, so a texture URL that is
        // already set is never overwritten.
        if (!TextUtils.isEmpty(downloadUrl) && TextUtils.isEmpty(textureUrl)) {
            // The trimmed URL is also the fallback: a MESH, ANIMATION_CLIP or COLLADA URL without
            // the matching extension is kept as is.
            String itemUrl = downloadUrl.trim();
            textureUrl = itemUrl;
            if (ThyngObjectType.MESH.equals(objectType)) {
                // For example, "m/cuppng.obj" becomes "m/cuppngpng.png" and "m/cup.obj" becomes
                // "m/cup.jpg". String.replace changes every occurrence of the pattern, not just
                // the ending.
                if (itemUrl.endsWith("png.obj")) {
                    textureUrl = itemUrl.replace("png.obj", "pngpng.png");
                } else {
                    textureUrl = itemUrl.replace(".obj", ".jpg");
                }
            } else if (ThyngObjectType.ANIMATION_CLIP.equals(objectType)) {
                // For example, "a/run.obj" becomes "a/run.mp4".
                textureUrl = itemUrl.replace(".obj", ".mp4");
            } else if (ThyngObjectType.COLLADA.equals(objectType)) {
                textureUrl = itemUrl.replace(".dae", ".png");
            } else {
                // Any other type, including a null objectType, takes photoUrl, which may itself be
                // null.
                textureUrl = photoUrl;
            }
        }
    }

    @Exclude
    public String getAudioUrl() {
        String audioUrl = null;
        // Both the marker and ".dae" must appear. For example, "a/song_THAUDIO.dae" gives
        // "a/song_THAUDIO.mp3"; any other URL, or an empty one, gives null.
        if (!TextUtils.isEmpty(downloadUrl) && downloadUrl.contains(AUDIO_TAG) && downloadUrl.contains(".dae"))
            audioUrl = downloadUrl.replace(".dae", ".mp3");
        return audioUrl;
    }

    @Exclude
    public ThyngSurfaceObjectData cloneData() {
        // Copies only the fields passed here, so the copy gets a fresh timeStamp and has no id,
        // user fields, objectName, order, transform or gps. It is null when hasValidData finds
        // none of the copied fields set.
        SurfaceObjectDataBuilder builder = new SurfaceObjectDataBuilder()
                .setPhotoId(getPhotoId())
                .setPhotoUrl(getPhotoUrl())
                .setObjectDescription(getObjectDescription())
                .setDownloadUrl(getDownloadUrl())
                .setObjectType(getObjectType())
                .setObjectOn(getObjectOn())
                .setObjectLink(getObjectLink())
                .setTextureUrl(getTextureUrl());
        return builder.create();
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        // Two instances with the same non-null id are equal. Otherwise equality falls back to
        // identity through Object.equals, so two objects without an id match only themselves.
        if (object instanceof ThyngSurfaceObjectData && this.getId() != null
                && this.getId().equals(((ThyngSurfaceObjectData) object).getId())) {
            equal = true;
        } else {
            equal = super.equals(object);
        }
        return equal;
    }

    /**
     * Each component may be null until it is read or set through a vector setter.
     */
    public static class Transform {
        public Position position;
        public Scale scale;
        public Rotation rotation;

        @Exclude
        public Vector3 getPositionVector() {
            // Requires position to be non-null, and the rotation and scale getters below likewise
            // need their component, or they throw NullPointerException.
            return new Vector3(position.x, position.y, position.z);
        }

        @Exclude
        public Vector3 getRotationVector() {
            return new Vector3(rotation.x, rotation.y, rotation.z);
        }

        @Exclude
        public Vector3 getScaleVector() {
            return new Vector3(scale.x, scale.y, scale.z);
        }

        @Exclude
        public void setPositionVector(Vector3 posVector) {
            // A null vector leaves position as it is. A missing Position is created before the
            // three coordinates are copied in.
            if (posVector != null) {
                if (position == null) {
                    position = new Position();
                }
                position.x = posVector.x;
                position.y= posVector.y;
                position.z = posVector.z;
            }
        }

        @Exclude
        public void setRotationVector(Vector3 rotVector) {
            // Same rule as setPositionVector: a null vector is ignored and a missing Rotation is
            // created first.
            if (rotVector != null) {
                if (rotation == null) {
                    rotation = new Rotation();
                }
                rotation.x = rotVector.x;
                rotation.y = rotVector.y;
                rotation.z = rotVector.z;
            }
        }

        @Exclude
        public void setScaleVector(Vector3 scaleVector) {
            // A newly created Scale starts at 1 on each axis but is overwritten at once by the
            // vector's values.
            if (scaleVector != null) {
                if (scale == null) {
                    scale = new Scale();
                }
                scale.x = scaleVector.x;
                scale.y= scaleVector.y;
                scale.z = scaleVector.z;
            }
        }

    }

    public static class Position {
        public float x;
        public float y;
        public float z;
    }

    public static class Scale {
        /**
         * Unit defaults mean that a Scale read without an x, y or z key keeps size 1 on that axis,
         * while Position and Rotation default to 0.
         */
        public float x = 1.0f;
        public float y = 1.0f;
        public float z = 1.0f;
    }

    public static class Rotation {
        public float x;
        public float y;
        public float z;
    }

    public static class Gps {
        public double latitude = 0;
        public double longitude = 0;
        public double elevation = 0;
    }

    /**
     * Collects content fields and builds an instance only when at least one of them counts in
     * hasValidData.
     */
    public static class SurfaceObjectDataBuilder {
        private Integer photoId;
        private String photoUrl;
        private String objectName;
        private String objectDescription;
        private String downloadUrl;
        private String textureUrl;
        private ThyngObjectType objectType;
        private Integer objectOn;
        private String objectLink;

        public SurfaceObjectDataBuilder setPhotoId(Integer photoId) {
            this.photoId = photoId;
            return this;
        }

        public SurfaceObjectDataBuilder setPhotoUrl(String photoUrl) {
            this.photoUrl = photoUrl;
            return this;
        }

        public SurfaceObjectDataBuilder setObjectName(String objectName) {
            this.objectName = objectName;
            return this;
        }

        public SurfaceObjectDataBuilder setObjectDescription(String objectDescription) {
            this.objectDescription = objectDescription;
            return this;
        }

        public SurfaceObjectDataBuilder setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
            return this;
        }

        public SurfaceObjectDataBuilder setTextureUrl(String textureUrl) {
            this.textureUrl = textureUrl;
            return this;
        }

        public SurfaceObjectDataBuilder setObjectType(Integer objectType) {
            // A null number keeps objectType null instead of calling ThyngObjectType.valueOf.
            this.objectType = objectType == null ? null : ThyngObjectType.valueOf(objectType.intValue());
            return this;
        }

        public SurfaceObjectDataBuilder setObjectType(ThyngObjectType objectType) {
            this.objectType = objectType;
            return this;
        }

        public SurfaceObjectDataBuilder setObjectOn(Integer objectOn) {
            this.objectOn = objectOn;
            return this;
        }

        public SurfaceObjectDataBuilder setObjectLink(String objectLink) {
            this.objectLink = objectLink;
            return this;
        }

        private boolean hasValidData() {
            // The result is true when photoId, objectType or objectOn is non-null, or when
            // photoUrl, objectName, downloadUrl, textureUrl or objectLink has text.
            // objectDescription alone does not count, so a builder with only a description gives
            // false.
            boolean validData = false;
            if (photoId != null)
                validData = true;
            if (!TextUtils.isEmpty(photoUrl))
                validData = true;
            else if (!TextUtils.isEmpty(objectName))
                validData = true;
            else if (!TextUtils.isEmpty(downloadUrl))
                validData = true;
            else if (!TextUtils.isEmpty(textureUrl))
                validData = true;
            else if (objectType != null)
                validData = true;
            else if (objectOn != null)
                validData = true;
            else if (!TextUtils.isEmpty(objectLink))
                validData = true;
            return validData;
        }

        public ThyngSurfaceObjectData create() {
            // Returns null instead of an empty object, so callers such as cloneData can receive
            // null.
            return hasValidData()
                    ? new ThyngSurfaceObjectData(photoId, photoUrl, objectName, objectDescription,
                    downloadUrl, textureUrl, objectType, objectOn, objectLink)
                    : null;
        }
    }

}
