/*
 * Static setters that place each collaborator directly into a FreezeModeFragment field, so those
 * fields must be visible within this package.
 */
package com.brilator.app.ui.fragments;

import app.capture.FrameCache;
import app.capture.ImageController;
import app.capture.MetricsRecorder;
import app.capture.StudyDraft;

import com.brilator.app.ui.adapters.ThumbnailAdapter;

/**
 * Field injection for {@link FreezeModeFragment}.
 */
public final class FreezeModeFragmentInjector {
  /**
   * Each method only assigns. A second call replaces the earlier value, and a null argument is
   * stored as given.
   */
  public static void injectConnectionManager (FreezeModeFragment target, ImageController connectionManager) {
      target.connectionManager = connectionManager;
  }
  public static void injectExamManager (FreezeModeFragment target, StudyDraft examManager) {
      target.examManager = examManager;
  }
  public static void injectCineLoopSource (FreezeModeFragment target, FrameCache cineLoopSource) {
      target.cineLoopSource = cineLoopSource;
  }
  public static void injectMetricsRecorder (FreezeModeFragment target, MetricsRecorder metricsRecorder) {
      target.metricsRecorder = metricsRecorder;
  }
  public static void injectThumbnailAdapter (FreezeModeFragment target, ThumbnailAdapter thumbnailAdapter) {
      target.thumbnailAdapter = thumbnailAdapter;
  }
}
