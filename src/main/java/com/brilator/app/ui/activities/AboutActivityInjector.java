/*
 * Two static setters write an ImageController and a ReportWriter straight into an AboutActivity's
 * fields, so those fields cannot be private.
 */
package com.brilator.app.ui.activities;

import app.capture.ImageController;
import app.capture.ReportWriter;

public final class AboutActivityInjector {
  public static void injectNavigator(final AboutActivity target, final ImageController navigator) {
    target.imageController = navigator;
  }

  public static void injectHelper(final AboutActivity target, final ReportWriter helper) {
    target.reportWriter = helper;
  }
}
