package com.brilator.app.ui.fragments;

import app.capture.ImageController;
import app.capture.ParameterManager;

/**
 * Field injection for {@link TgcAndPresetsPanelFragment}.
 */
public final class TgcAndPresetsPanelFragmentInjector {
  /**
   * panelDataSource takes the ImageController and parameterManager the ParameterManager, whatever
   * the parameter names say.
   */
  public static void injectPanelDataSource (TgcAndPresetsPanelFragment target, ImageController connectionManager) {
      target.panelDataSource = connectionManager;
  }
  public static void injectParameterManager (TgcAndPresetsPanelFragment target, ParameterManager parameterManager) {
      target.parameterManager = parameterManager;
  }
}
