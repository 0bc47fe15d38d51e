package com.brilator.app.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.navigation.ProgressView;

import com.brilator.app.R;

/**
 * Placeholder fragment showing {@code fragment_app_bootstrap}; asks the hosting
 * {@link ProgressView} to show its loading state.
 */
public class AppBootstrapFragment extends Fragment {

  /**
   * This is set in onAttach and cleared in onDetach, so it is null outside that span.
   */
  private ProgressView progressView;

  @Override
  public void onDetach() {
    super.onDetach();

    progressView = null;
  }

  @Override
  public void onResume() {
    super.onResume();

    // This is guarded because onDetach sets progressView to null.
    if (progressView != null) progressView.showLoading();
  }

  /** Inflates {@code fragment_app_bootstrap}. */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_app_bootstrap, container, false);
  }

  /** Captures the hosting {@code context} as {@link ProgressView}. */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // The host must implement ProgressView. A failed cast is rethrown with the host's
      // toString().
      progressView = (ProgressView) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement eventFragmentCallbacks");
    }
  }
}
