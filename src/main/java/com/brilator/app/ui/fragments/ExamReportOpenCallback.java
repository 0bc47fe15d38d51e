/*
 * Handles the end of report generation for a FreezeModeFragment. It closes the progress dialog,
 * then ends the exam by discarding the draft and going home. On failure this happens at once; on
 * success it happens after the user answers a prompt. It reads the fragment's context, examManager
 * and activity when the export finishes, so the fragment must still hold them then.
 */
package com.brilator.app.ui.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.navigation.NavigationListener;
import app.navigation.Screen;

import com.brilator.app.R;

import java.io.File;

/**
 * This dismisses the progress dialog and asks whether to open the report. Both buttons reset the
 * exam and navigate home.
 * A failed export offers nothing to open: it says so, then does the same.
 */
class ExamReportOpenCallback implements FreezeModeFragment.ReportGenerationTask.ReportCallback {

  /**
   * Held for the context, examManager, activity and openReport used once the export ends.
   */
  final FreezeModeFragment fragment;
  final ProgressDialog dialog;

  ExamReportOpenCallback (FreezeModeFragment fragment, ProgressDialog progressDialog) {
    this.fragment = fragment;
    this.dialog = progressDialog;
  }

  @Override
  public void onExportFinished(Boolean success, String path) {
    dialog.dismiss();

    // success is unboxed here, so a null Boolean throws rather than counting as a failure.
    if (!success) {
      Toast.makeText(fragment.context, R.string.report_file_unavailable, Toast.LENGTH_LONG).show();
      fragment.examManager.discardDraft();
      // If the activity is not a NavigationListener, the draft is still discarded but the screen
      // stays where it is.
      if (fragment.getActivity() instanceof NavigationListener) {
        ((NavigationListener) fragment.getActivity()).onNavigate(Screen.HOME, false,false);
      }
      return;
    }

    // Only the last name of the path is shown: a path ending in /reports/exam.pdf appears as
    // exam.pdf, while openReport gets the full path.
    String fileName = new File(path).getName();
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.context);
    dialogBuilder.setTitle(R.string.exam_report_opening_title);
    dialogBuilder.setMessage(fragment.context.getString(R.string.exam_report_opening_message, fileName));
    dialogBuilder.setPositiveButton(R.string.open_action, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        fragment.openReport(path);
        fragment.examManager.discardDraft();
        // navigate to the home screen
        if (fragment.getActivity() instanceof NavigationListener) {
          ((NavigationListener) fragment.getActivity()).onNavigate(Screen.HOME, false,false);
        }
      }
    });
    dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        fragment.examManager.discardDraft();
        // navigate to the home screen
        if (fragment.getActivity() instanceof NavigationListener) {
          ((NavigationListener) fragment.getActivity()).onNavigate(Screen.HOME, false,false);
        }
      }
    });
    // Back presses and outside taps do nothing, so the draft is discarded only through one of the
    // two buttons.
    dialogBuilder.setCancelable(false);
    dialogBuilder.create().show();
  }
}
