package com.brilator.app.ui.views.button;

import app.capture.TapSoundPlayer;

// Injects the sound player into VibrateButton
public final class VibrateButtonInjector {
  /**
   * Assigns the package-visible field directly, without going through MyApplication's component.
   */
  public static void injectSoundPlayer(VibrateButton obj, TapSoundPlayer soundPlayer) {
    obj.soundPlayer = soundPlayer ;
  }
}
