package com.brilator.app.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.navigation.ToolbarHost;

import com.brilator.app.R;

/**
 * Placeholder fragment showing {@code fragment_app_bootstrap}; asks the hosting
 * {@link ToolbarHost} to hide its toolbar.
 */
public class AppBootstrapFragment extends Fragment {

  /**
   * This is set in onAttach and cleared in onDetach, so it is null outside that span.
   */
  private ToolbarHost toolbarHost;

  @Override
  public void onDetach() {
    super.onDetach();

    toolbarHost = null;
  }

  @Override
  public void onResume() {
    super.onResume();

    // This is guarded because onDetach sets toolbarHost to null.
    if (toolbarHost != null) toolbarHost.hideToolbar();
  }

  /** Inflates {@code fragment_app_bootstrap}. */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_app_bootstrap, container, false);
  }

  /** Captures the hosting {@code context} as {@link ToolbarHost}. */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // The host must implement ToolbarHost. A failed cast is rethrown with the host's
      // toString().
      toolbarHost = (ToolbarHost) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement eventFragmentCallbacks");
    }
  }
}
