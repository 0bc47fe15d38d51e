/*
 * A static setter that writes a StudyDraft into StudyListFragment's examLoader field.
 */
package com.brilator.app.ui.fragments;

import app.capture.StudyDraft;

/**
 * Field injection for {@link StudyListFragment}.
 */
public final class StudyListFragmentInjector {
  public static void injectExamLoader (StudyListFragment target, StudyDraft examLoader) {
      target.examLoader = examLoader;
  }
}
