/*
 * Wraps BackgroundRenderer for the AR camera feed. init forwards to createOnGlThread, drawFrame
 * passes an ARCore Frame to draw, and getTextureId only delegates to the superclass.
 */
package com.dradetra.magictags.surfaces.render;

import android.content.Context;

import com.google.ar.core.Frame;

public class ThyngARCameraSurface extends BackgroundRenderer {

    public void init(Context context) {
        super.createOnGlThread(context);
    }

    public void drawFrame(Frame frame) {
        super.draw(frame);
    }

    @Override
    public int getTextureId() {
        return super.getTextureId();
    }
}
