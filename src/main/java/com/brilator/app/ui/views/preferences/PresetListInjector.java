package com.brilator.app.ui.views.preferences;

import app.capture.ImageController;

/**
 * Writes the package-private formatter field from outside the fragment.
 */
public final class PresetListInjector {

    public static void injectFormatter(PresetListDialogFragment fragment, ImageController formatter) {
        fragment.formatter = formatter;
    }
}
