/*
 * Static setters that write an ImageController into deviceController and a ParameterManager into
 * parameterManager on TgcAndPresetsPanelFragment.
 */
package com.brilator.app.ui.fragments;

import app.capture.ImageController;
import app.capture.ParameterManager;

/**
 * Field injection for {@link TgcAndPresetsPanelFragment}.
 */
public final class TgcAndPresetsPanelFragmentInjector {
  public static void injectDeviceController (TgcAndPresetsPanelFragment target, ImageController deviceController) {
      target.deviceController = deviceController;
  }
  public static void injectParameterManager (TgcAndPresetsPanelFragment target, ParameterManager parameterManager) {
      target.parameterManager = parameterManager;
  }
}
