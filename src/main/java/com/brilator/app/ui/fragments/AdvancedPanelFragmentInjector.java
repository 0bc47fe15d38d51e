package com.brilator.app.ui.fragments;

import app.capture.ParameterManager;

/**
 * Field injection for {@link AdvancedPanelFragment}.
 */
public final class AdvancedPanelFragmentInjector {
  /**
   * This writes settingsPresenter directly, so the field must stay visible within this package.
   */
  public static void injectPresenter (AdvancedPanelFragment target, ParameterManager presenter) {
      target.settingsPresenter = presenter;
  }
}
