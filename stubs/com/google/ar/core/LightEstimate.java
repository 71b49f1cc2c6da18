// Stand-in for ARCore's LightEstimate (com.google.ar.core): the light of the stand-in camera's
// image, measured from the picture it is shown (or the room's own light when shown none).
package com.google.ar.core;

public class LightEstimate {

    public enum State {
        NOT_VALID,
        VALID
    }

    private final State state;
    private final float pixelIntensity;
    private final float[] colorCorrection;

    LightEstimate(State state, float pixelIntensity, float[] colorCorrection) {
        this.state = state;
        this.pixelIntensity = pixelIntensity;
        this.colorCorrection = colorCorrection;
    }

    public State getState() {
        return state;
    }

    /** Average brightness of the camera image, 0 (black) to 1 (white). */
    public float getPixelIntensity() {
        return pixelIntensity;
    }

    /** Writes red, green and blue scale factors (green = 1) and the pixel intensity. */
    public void getColorCorrection(float[] dest, int offset) {
        System.arraycopy(colorCorrection, 0, dest, offset, 4);
    }
}
