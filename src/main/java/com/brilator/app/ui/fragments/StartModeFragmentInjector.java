/*
 * Static setters that write five collaborators straight into StartModeFragment fields, so those
 * fields must be visible within this package.
 */
package com.brilator.app.ui.fragments;

import app.capture.ImageController;
import app.capture.MetricsRecorder;
import app.capture.ParameterManager;
import app.capture.ReportWriter;
import app.capture.StudyDraft;

/**
 * Field injection for {@link StartModeFragment}.
 */
public final class StartModeFragmentInjector {
  public static void injectDraftStore (StartModeFragment target, StudyDraft draftStore) {
      target.draftStore = draftStore;
  }
  public static void injectParameterManager (StartModeFragment target, ParameterManager parameterManager) {
      target.parameterManager = parameterManager;
  }
  public static void injectDeviceController (StartModeFragment target, ImageController deviceController) {
      target.deviceController = deviceController;
  }
  public static void injectMetricsRecorder (StartModeFragment target, MetricsRecorder metricsRecorder) {
      target.metricsRecorder = metricsRecorder;
  }
  /**
   * The ReportWriter argument lands in a field named licenseRequester. Nothing is checked, and a
   * later call overwrites an earlier one.
   */
  public static void injectLicenseRequester (StartModeFragment target, ReportWriter licenseRequester) {
      target.licenseRequester = licenseRequester;
  }
}
