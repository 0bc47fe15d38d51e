/*
 * Static setters that write three collaborators straight into NewStudyFragment fields visible
 * within this package.
 */
package com.brilator.app.ui.fragments;

import app.capture.ImageController;
import app.capture.ParameterManager;
import app.capture.StudyDraft;

/**
 * Field injection for {@link NewStudyFragment}.
 */
public final class NewStudyFragmentInjector {
  public static void injectParameterManager (NewStudyFragment target, ParameterManager parameterManager) {
      target.parameterManager = parameterManager;
  }
  /**
   * deviceManager receives an ImageController and studyInfo a StudyDraft.
   */
  public static void injectDeviceManager (NewStudyFragment target, ImageController deviceManager) {
      target.deviceManager = deviceManager;
  }
  public static void injectStudyInfo (NewStudyFragment target, StudyDraft studyInfo) {
      target.studyInfo = studyInfo;
  }
}
