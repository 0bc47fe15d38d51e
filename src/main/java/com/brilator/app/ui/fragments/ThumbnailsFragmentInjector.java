package com.brilator.app.ui.fragments;

import app.capture.StudyDraft;

/**
 * Field injection for {@link ThumbnailsFragment}.
 */
public final class ThumbnailsFragmentInjector {
  /**
   * This must run before ThumbnailsFragment.onStart() registers with the presenter.
   */
  public static void injectPresenter (ThumbnailsFragment target, StudyDraft presenter) {
      target.presenter = presenter;
  }
}
