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
  public static void injectConnectionManager (FreezeModeFragment target, ImageController connectionManager) {
      target.connectionManager = connectionManager;
  }
  public static void injectExamManager (FreezeModeFragment target, StudyDraft examManager) {
      target.examManager = examManager;
  }
  /**
   * The parameter names differ from the fields: imageConverter is stored in cineLoopSource and
   * frameCounter in examSession.
   */
  public static void injectCineLoopSource (FreezeModeFragment target, FrameCache imageConverter) {
      target.cineLoopSource = imageConverter;
  }
  public static void injectExamSession (FreezeModeFragment target, MetricsRecorder frameCounter) {
      target.examSession = frameCounter;
  }
  public static void injectThumbnailAdapter (FreezeModeFragment target, ThumbnailAdapter thumbnailAdapter) {
      target.thumbnailAdapter = thumbnailAdapter;
  }
}
