package com.brilator.app.ui.views.preferences;

import app.capture.ImageController;

/**
 * Writes the package-private imageController field from outside the fragment.
 */
public final class PresetListInjector {

    public static void injectImageController(PresetListDialogFragment fragment, ImageController imageController) {
        fragment.imageController = imageController;
    }
}
