/*
 * Sets a VibrateFloatingActionButton's package-visible sound player field directly, without going
 * through its constructor.
 */
package com.brilator.app.ui.views.button;

import app.capture.TapSoundPlayer;

// Injects the sound player into VibrateFloatingActionButton
public final class VibrateFloatingActionButtonInjector {
  public static void injectSoundPlayer(VibrateFloatingActionButton obj, TapSoundPlayer soundPlayer) {
    obj.soundPlayer = soundPlayer ;
  }
}
