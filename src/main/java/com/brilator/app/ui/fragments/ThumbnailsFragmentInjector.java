package com.brilator.app.ui.fragments;

import app.capture.StudyDraft;

/**
 * Field injection for {@link ThumbnailsFragment}.
 */
public final class ThumbnailsFragmentInjector {
  /**
   * This must run before ThumbnailsFragment.onStart() registers with the study draft.
   */
  public static void injectStudyDraft (ThumbnailsFragment target, StudyDraft studyDraft) {
      target.studyDraft = studyDraft;
  }
}
