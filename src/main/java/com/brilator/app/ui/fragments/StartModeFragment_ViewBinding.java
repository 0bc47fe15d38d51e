/*
 * Binds the fragment's layout to its fields. Each required view is looked up by id and cast to its
 * field type. The four clickable views forward taps to the fragment's handlers through a
 * debouncing listener. A lookup throws with the given description if the id is missing from the
 * layout or the view has another type, so the layout and the annotated fields must agree.
 */
package com.brilator.app.ui.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brilator.app.R;

public class StartModeFragment_ViewBinding implements Unbinder {
  public StartModeFragment_ViewBinding(final StartModeFragment target, View source) {

    View view;
    view = Utils.findRequiredView(source, R.id.newStudyButton, "field 'newStudyButton' and method 'onNewStudy'");
    target.newStudyButton = Utils.castView(view, R.id.newStudyButton, "field 'newStudyButton'", Button.class);
    // DebouncingOnClickListener ignores taps that come before it re-enables itself after the
    // first, so a double tap does not run a handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNewStudy();
      }
    });
    view = Utils.findRequiredView(source, R.id.emergencyStudyButton, "field 'emergencyStudyButton' and method 'onEmergencyStudy'");
    target.emergencyStudyButton = Utils.castView(view, R.id.emergencyStudyButton, "field 'emergencyStudyButton'", Button.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEmergencyStudy();
      }
    });
    view = Utils.findRequiredView(source, R.id.loadDraftButton, "field 'loadDraftButton' and method 'onReturnStudy'");
    target.loadDraftButton = Utils.castView(view, R.id.loadDraftButton, "field 'loadDraftButton'", Button.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onReturnStudy();
      }
    });
    view = Utils.findRequiredView(source, R.id.deviceStatusTextView, "field 'deviceStatusTextView' and method 'onRetryClick'");
    target.deviceStatusTextView = Utils.castView(view, R.id.deviceStatusTextView, "field 'deviceStatusTextView'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onRetryClick();
      }
    });
    // Views with no click handler need only a single lookup-and-cast call each.
    target.probeInfoTextView = Utils.findRequiredViewAsType(source, R.id.probeInfoTextView, "field 'probeInfoTextView'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.buttonsLayout = Utils.findRequiredViewAsType(source, R.id.buttonsLayout, "field 'buttonsLayout'", LinearLayout.class);
    target.emagineLogo = Utils.findRequiredViewAsType(source, R.id.emagine_logo, "field 'emagineLogo'", ImageView.class);
  }

  /**
   * Does nothing, so the fields and click listeners stay set after unbind.
   */
  @Override
  public void unbind() {}
}
