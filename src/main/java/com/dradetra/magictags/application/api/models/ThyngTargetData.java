/*
 * Holds one tracking target as given to the constructor: an image URL, two settings kept as raw
 * strings, the object name to display, and a width and height as floats. Every field is set once
 * in the constructor and only getters follow, so instances do not change after creation.
 */
package com.dradetra.magictags.application.api.models;

public class ThyngTargetData {
    private String targetImageUrl;
    private String targetPrivate;
    private String targetLoadOnce;
    private String objectNameToDisplay;
    /**
     * Values are stored exactly as passed, and no unit conversion or validation happens here.
     */
    private float targetWidth;
    private float targetHeight;

    public ThyngTargetData(String targetImageUrl,
                           String targetPrivate,
                           String targetLoadOnce,
                           String objectNameToDisplay,
                           float targetWidth,
                           float targetHeight) {
        this.targetImageUrl = targetImageUrl;
        this.targetPrivate = targetPrivate;
        this.targetLoadOnce = targetLoadOnce;
        this.objectNameToDisplay = objectNameToDisplay;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    public String getTargetImageUrl() {
        return targetImageUrl;
    }

    public String getTargetPrivate() {
        return targetPrivate;
    }

    public String getTargetLoadOnce() {
        return targetLoadOnce;
    }

    public String getObjectNameToDisplay() {
        return objectNameToDisplay;
    }

    public float getTargetWidth() {
        return targetWidth;
    }

    public float getTargetHeight() {
        return targetHeight;
    }

}
