// Stand-in for ARCore's LightEstimate (com.google.ar.core): the light of the stand-in camera's
// image, measured from the picture it is shown (or the room's own light when shown none).
package com.google.ar.core;

public class LightEstimate {

    private final float pixelIntensity;

    LightEstimate(float pixelIntensity) {
        this.pixelIntensity = pixelIntensity;
    }

    /** Average brightness of the camera image, 0 (black) to 1 (white). */
    public float getPixelIntensity() {
        return pixelIntensity;
    }
}
