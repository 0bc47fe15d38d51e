/*
 * Static setters that place three collaborators directly into ReviewModeFragment fields visible
 * within this package.
 */
package com.brilator.app.ui.fragments;

import app.capture.FrameCache;
import app.capture.ImageController;
import app.capture.StudyDraft;

/**
 * Field injection for {@link ReviewModeFragment}.
 */
public final class ReviewModeFragmentInjector {
  public static void injectDeviceController (ReviewModeFragment target, ImageController deviceController) {
      target.deviceController = deviceController;
  }
  public static void injectStudyDraft (ReviewModeFragment target, StudyDraft studyDraft) {
      target.studyDraft = studyDraft;
  }
  /**
   * The FrameCache argument goes into a field named cineLoopPlayer.
   */
  public static void injectCineLoopPlayer (ReviewModeFragment target, FrameCache cineLoopPlayer) {
      target.cineLoopPlayer = cineLoopPlayer;
  }
}
