package com.brilator.app.ui.activities;

import app.capture.ImageController;

/**
 * Assigns navigator directly, so HomeActivity.navigator must stay non-private.
 */
public final class HomeActivityInjector {
  public static void injectNavigator(final HomeActivity target, final ImageController navigator) {
    target.navigator = navigator;
  }
}
