package com.brilator.app.ui.fragments;

import android.app.ProgressDialog;
import android.widget.Toast;

import app.files.FrameCallback;

import com.brilator.app.R;

/**
 * This shows toasts through the fragment's context. Only onFinish dismisses the progress dialog;
 * the other callbacks leave it open.
 */
class VideoExportCallback implements FrameCallback {

  final ReviewModeFragment fragment;
  final ProgressDialog dialog;

  VideoExportCallback (ReviewModeFragment fragment, ProgressDialog progressDialog) {
    this.fragment = fragment;
    this.dialog = progressDialog;
  }

  @Override
  public void onFailure (String message) {
    Toast.makeText(fragment.context, R.string.video_exported_error, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onFinish() {
    dialog.dismiss();
  }

  @Override
  public void onSuccess() {
    Toast.makeText(fragment.context, R.string.video_exported, Toast.LENGTH_SHORT).show();
  }
}
