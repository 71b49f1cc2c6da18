/*
 * Holds one target's object record as strings and derives textureURL once, in the constructor,
 * from videoURL, surfaceObjectType and photoURL. Getters return the fields unchanged, and toString
 * prints all of them, including the derived texture URL.
 */
package com.dradetra.magictags.application.api.models;

import com.dradetra.magictags.surfaces.mesh.ThyngObjectType;

public class ThyngTargetObjectData {
    private String photoID;
    private String photoURL;
    private String videoURL;
    private String surfaceObjectURL;
    private String targetDescription;
    private String surfaceObjectType;
    private String surfaceObjectOn;
    private String textureURL;

    public ThyngTargetObjectData(String photoID,
                                 String photoURL,
                                 String videoURL,
                                 String surfaceObjectURL,
                                 String targetDescription,
                                 String surfaceObjectType,
                                 String surfaceObjectOn) {
        this.photoID = photoID;
        this.photoURL = photoURL;
        this.videoURL = videoURL;
        this.surfaceObjectURL = surfaceObjectURL;
        this.targetDescription = targetDescription;
        this.surfaceObjectType = surfaceObjectType;
        this.surfaceObjectOn = surfaceObjectOn;
        // Must run after all other fields are assigned, because generateTextureUrl reads videoURL,
        // surfaceObjectType and photoURL. textureURL is not recomputed if generateTextureUrl is
        // called again later.
        this.textureURL = generateTextureUrl();
    }

    public String getPhotoID() {
        return photoID;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public String getSurfaceObjectURL() {
        return surfaceObjectURL;
    }

    public String getTargetDescription() {
        return targetDescription;
    }

    public String getSurfaceObjectType() {
        return surfaceObjectType;
    }

    public String getSurfaceObjectOn() {
        return surfaceObjectOn;
    }

    public String getTextureURL() {
        return textureURL;
    }

    // derives the texture url from the video url by surface object type
    public String generateTextureUrl() {
        String url = null;
        // Without a videoURL the result is null. With one, surfaceObjectType must be an integer,
        // or Integer.parseInt throws NumberFormatException and construction fails.
        if (videoURL != null) {
            String itemUrl = videoURL.trim();
            // For example, with the MESH value, "v/boxpng.obj" becomes "v/boxpngpng.png" and
            // "v/box.obj" becomes "v/box.jpg". A URL without the pattern is returned trimmed but
            // otherwise unchanged.
            if (ThyngObjectType.MESH.getValue() == Integer.parseInt(surfaceObjectType)) {
                if (itemUrl.endsWith("png.obj")) {
                    url = itemUrl.replace("png.obj", "pngpng.png");
                } else {
                    url = itemUrl.replace(".obj", ".jpg");
                }
            } else if (ThyngObjectType.ANIMATION_CLIP.getValue() == Integer.parseInt(surfaceObjectType)) {
                url = itemUrl.replace(".obj", ".mp4");
            } else if (ThyngObjectType.COLLADA.getValue()== Integer.parseInt(surfaceObjectType)) {
                url = itemUrl.replace(".dae", ".png");
            } else {
                // Any other type value takes photoURL, which may be null.
                url = photoURL;
            }
        }
        return url;
    }

    @Override
    public String toString() {
        return "ThyngTargetObjectData{" +
                "photoID='" + photoID + '\'' +
                ", photoURL='" + photoURL + '\'' +
                ", videoURL='" + videoURL + '\'' +
                ", surfaceObjectURL='" + surfaceObjectURL + '\'' +
                ", targetDescription='" + targetDescription + '\'' +
                ", surfaceObjectType='" + surfaceObjectType + '\'' +
                ", surfaceObjectOn='" + surfaceObjectOn + '\'' +
                ", textureURL='" + textureURL + '\'' +
                '}';
    }

}
