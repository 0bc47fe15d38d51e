package com.brilator.app.ui.activities;

import app.capture.ImageController;

/**
 * Assigns imageController directly, so HomeActivity.imageController must stay non-private.
 */
public final class HomeActivityInjector {
  public static void injectImageController(final HomeActivity target, final ImageController imageController) {
    target.imageController = imageController;
  }
}
