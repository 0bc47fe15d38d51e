/*
 * Java front for the native calibration library, which is loaded and initialised once when the
 * class loads. loadImage passes a bitmap to native code, and getAdjustedImage gets back a Bitmap
 * adjusted for contrast and gamma.
 */
package com.brilator.calibrationlib.manager;

import android.graphics.Bitmap;

public class CalibrationManagerBridge {

    static {
        System.loadLibrary("calibration-lib");
        init();
    }

    private static native void init();

    public void loadImage(Bitmap image) {
        setImage(image);
    }

    public Bitmap getAdjustedImage(float contrast, float gamma) {
        return (Bitmap) adjustImage(contrast, gamma);
    }

    private native void setImage(Bitmap image);

    private native Object adjustImage(float contrast, float gamma);

}
