package com.brilator.app.ui.fragments;

import app.capture.ParameterManager;

/**
 * Field injection for {@link AdvancedPanelFragment}.
 */
public final class AdvancedPanelFragmentInjector {
  /**
   * This writes parameterManager directly, so the field must stay visible within this package.
   */
  public static void injectParameterManager (AdvancedPanelFragment target, ParameterManager parameterManager) {
      target.parameterManager = parameterManager;
  }
}
