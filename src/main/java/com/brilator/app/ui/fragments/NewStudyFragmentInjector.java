package com.brilator.app.ui.fragments;

import app.capture.ImageController;
import app.capture.ParameterManager;
import app.capture.StudyDraft;

/**
 * Field injection for {@link NewStudyFragment}.
 */
public final class NewStudyFragmentInjector {
  /**
   * The names follow the fields, not the types: studyManager receives a ParameterManager and
   * studyInfo a StudyDraft.
   */
  public static void injectStudyManager (NewStudyFragment target, ParameterManager scanSettings) {
      target.studyManager = scanSettings;
  }
  public static void injectDeviceManager (NewStudyFragment target, ImageController connectionManager) {
      target.deviceManager = connectionManager;
  }
  public static void injectStudyInfo (NewStudyFragment target, StudyDraft examManager) {
      target.studyInfo = examManager;
  }
}
