// Stand-in for the native calibration-lib behind CalibrationManagerBridge (display calibration): a
// Robolectric shadow that keeps the loaded image and returns a copy with contrast and gamma applied.
package com.brilator.calibrationlib.manager;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CalibrationManagerBridge.class)
public class ShadowCalibrationManagerBridge {

    private Bitmap image;

    /**
     * The empty body replaces the class's static initializer under Robolectric, so none of that
     * initializer runs.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void setImage(Bitmap image) {
        this.image = image;
    }

    @Implementation
    protected Object adjustImage(float contrast, float gamma) {
        if (image == null) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] table = lookupTable(contrast, gamma);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = (p & 0xff000000) | (table[(p >> 16) & 0xff] << 16)
                    | (table[(p >> 8) & 0xff] << 8) | table[p & 0xff];
        }
        Bitmap adjusted = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        adjusted.setPixels(pixels, 0, width, 0, 0, width, height);
        return adjusted;
    }

    /**
     * Maps each 8-bit level: contrast scales the distance from mid-grey, then the result is raised
     * to 1/gamma, so a gamma above 1 brightens the mid-tones. 1 and 1 leave every level as it is.
     */
    public static int[] lookupTable(float contrast, float gamma) {
        int[] table = new int[256];
        for (int level = 0; level < 256; level++) {
            double v = (level / 255.0 - 0.5) * contrast + 0.5;
            v = Math.min(1.0, Math.max(0.0, v));
            table[level] = (int) Math.round(Math.pow(v, 1.0 / gamma) * 255.0);
        }
        return table;
    }
}
