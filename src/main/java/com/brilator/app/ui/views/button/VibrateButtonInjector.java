package com.brilator.app.ui.views.button;

import app.capture.VibrateButton2;

// Injects the sound player into VibrateButton
public final class VibrateButtonInjector {
  /**
   * Assigns the package-visible field directly, without going through MyApplication's component.
   */
  public static void injectSoundPlayer(VibrateButton obj, VibrateButton2 soundPlayer) {
    obj.soundPlayer = soundPlayer ;
  }
}
