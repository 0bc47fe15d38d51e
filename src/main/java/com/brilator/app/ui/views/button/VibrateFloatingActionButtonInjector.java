package com.brilator.app.ui.views.button;

import app.capture.VibrateButton2;

// Injects the sound player into VibrateFloatingActionButton
public final class VibrateFloatingActionButtonInjector {
  /**
   * Assigns the package-visible field directly, without going through MyApplication's component.
   */
  public static void injectSoundPlayer(VibrateFloatingActionButton obj, VibrateButton2 soundPlayer) {
    obj.soundPlayer = soundPlayer ;
  }
}
