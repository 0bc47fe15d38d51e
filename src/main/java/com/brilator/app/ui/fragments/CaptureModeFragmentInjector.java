/*
 * Static setters that write each collaborator straight into a CaptureModeFragment field, so those
 * fields must be visible within this package.
 */
package com.brilator.app.ui.fragments;

import app.capture.FrameCache;
import app.capture.ImageController;
import app.capture.MetricsRecorder;
import app.capture.ParameterManager;

/**
 * Field injection for {@link CaptureModeFragment}.
 */
public final class CaptureModeFragmentInjector {
  /**
   * Field names differ from method names: injectController fills probeController, and the other
   * three fill scanSettings, frameSink and frameCounter.
   */
  public static void injectController (CaptureModeFragment target, ImageController controller) {
      target.probeController = controller;
  }
  public static void injectScanSettings (CaptureModeFragment target, ParameterManager scanSettings) {
      target.scanSettings = scanSettings;
  }
  public static void injectFrameSink (CaptureModeFragment target, FrameCache frameSink) {
      target.frameSink = frameSink;
  }
  public static void injectFrameCounter (CaptureModeFragment target, MetricsRecorder frameCounter) {
      target.frameCounter = frameCounter;
  }
}
