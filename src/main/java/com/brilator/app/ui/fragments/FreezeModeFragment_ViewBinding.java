/*
 * Connects a FreezeModeFragment to its inflated layout. The constructor looks up each view by
 * resource id under source, stores it in one of the fragment's fields with a type check, and
 * attaches click and long-click listeners that forward to the fragment's handler methods. Every
 * lookup happens in the constructor, so the layout must already hold every id before the binding
 * is built. A missing or mistyped view stops construction with an exception. Every long press goes
 * to the single onButtonLongClick handler, which receives the pressed view as an ImageButton.
 */
package com.brilator.app.ui.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brilator.app.R;
import com.brilator.app.ui.views.measures.MeasuresView;
import com.brilator.app.ui.views.measures.RuleView;
import com.brilator.app.ui.views.text.PrefixTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import rm.com.youtubeplayicon.PlayIconView;

/**
 * Does all binding in one pass and keeps no state of its own. After construction the only links
 * left are the fragment's fields and the listeners, which capture target.
 */
public class FreezeModeFragment_ViewBinding implements Unbinder {
  /**
   * target receives the fields and the handler calls, and source is the root searched for every
   * id. Lookups run in file order, so if one id is absent the exception comes after the earlier
   * fields have already been assigned on target.
   */
  public FreezeModeFragment_ViewBinding(final FreezeModeFragment target, View source) {
    // Reused for each view that both fills a field and takes listeners, so each listener is
    // attached to the view found just above it.
    View view;
    // findRequiredView throws IllegalStateException when the id is absent under source. The quoted
    // text goes into that message to name the field and method that needed the view.
    view = Utils.findRequiredView(source, R.id.resetZoomButton, "field 'resetZoomButton' and method 'onResetZoom'");
    target.resetZoomButton = Utils.castView(view, R.id.resetZoomButton, "field 'resetZoomButton'", ImageButton.class);
    // DebouncingOnClickListener drops a click that arrives while an earlier debounced click is
    // still pending, so a quick double tap runs onResetZoom once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onResetZoom();
      }
    });
    // This view gets two listeners, like the other long-pressable buttons below. A click goes to
    // its own action, here onScan, and a long press goes to the shared onButtonLongClick.
    view = Utils.findRequiredView(source, R.id.scanButton, "field 'scanFab', method 'onScan', and method 'onButtonLongClick'");
    target.scanFab = Utils.castView(view, R.id.scanButton, "field 'scanFab'", FloatingActionButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onScan();
      }
    });
    // The boolean from onButtonLongClick is returned to Android. True consumes the press so no
    // click follows when the finger lifts, and false lets normal click handling continue.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // castParam casts the pressed view to ImageButton and throws if it is another type, naming
        // onLongClick and onButtonLongClick. The check runs at press time, not during binding.
        return target.onButtonLongClick(Utils.castParam(v, "onLongClick", 0, "onButtonLongClick", 0, ImageButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.hideThumbnailsButton, "field 'hideThumbnailsButton' and method 'onHideThumbnails'");
    target.hideThumbnailsButton = Utils.castView(view, R.id.hideThumbnailsButton, "field 'hideThumbnailsButton'", ImageButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onHideThumbnails();
      }
    });
    // A separate view from hideThumbnailsButton, with its own handler. Both ids must be present in
    // the layout or binding fails.
    view = Utils.findRequiredView(source, R.id.showThumbnailsButton, "field 'showThumbnailsButton' and method 'onShowThumbnails'");
    target.showThumbnailsButton = Utils.castView(view, R.id.showThumbnailsButton, "field 'showThumbnailsButton'", ImageButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShowThumbnails();
      }
    });
    // Views that take no listener use findRequiredViewAsType, which finds the view and checks its
    // class in one call.
    target.editViewLayout = Utils.findRequiredViewAsType(source, R.id.editViewLayout, "field 'editViewLayout'", FrameLayout.class);
    target.measureButtonsLayout = Utils.findRequiredViewAsType(source, R.id.measureButtonsLayout, "field 'measureButtonsLayout'", LinearLayout.class);
    target.graphicLayout = Utils.findRequiredViewAsType(source, R.id.graphicLayout, "field 'graphicLayout'", ConstraintLayout.class);
    target.measuresView = Utils.findRequiredViewAsType(source, R.id.measuresView, "field 'measuresView'", MeasuresView.class);
    // The field name and the id differ here: thumbnailsContainer is filled from
    // R.id.thumbnailsFragmentContainer.
    target.thumbnailsContainer = Utils.findRequiredViewAsType(source, R.id.thumbnailsFragmentContainer, "field 'thumbnailsContainer'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.editButton, "field 'editButton' and method 'onEditMeasure'");
    target.editButton = Utils.castView(view, R.id.editButton, "field 'editButton'", ImageButton.class);
    // Unlike the handlers above, onEditMeasure receives the clicked view v, so the fragment can
    // tell which view fired.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEditMeasure(v);
      }
    });
    // Follows the same two-listener pattern as scanFab. A long press on delete reaches
    // onButtonLongClick, not onDelete.
    view = Utils.findRequiredView(source, R.id.deleteButton, "field 'deleteButton', method 'onDelete', and method 'onButtonLongClick'");
    target.deleteButton = Utils.castView(view, R.id.deleteButton, "field 'deleteButton'", ImageButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDelete(v);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onButtonLongClick(Utils.castParam(v, "onLongClick", 0, "onButtonLongClick", 0, ImageButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.addButton, "field 'addButton', method 'onAddMeasure', and method 'onButtonLongClick'");
    target.addButton = Utils.castView(view, R.id.addButton, "field 'addButton'", ImageButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddMeasure(v);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onButtonLongClick(Utils.castParam(v, "onLongClick", 0, "onButtonLongClick", 0, ImageButton.class));
      }
    });
    // Each of these is fetched and cast to its declared class. A layout that puts a plain TextView
    // where PrefixTextView is expected fails here, with the field name in the message.
    target.ruleView = Utils.findRequiredViewAsType(source, R.id.ruleView, "field 'ruleView'", RuleView.class);
    target.probeNameTextView = Utils.findRequiredViewAsType(source, R.id.probeNameTextView, "field 'probeNameTextView'", PrefixTextView.class);
    target.probeDepthTextView = Utils.findRequiredViewAsType(source, R.id.probeDepthTextView, "field 'probeDepthTextView'", PrefixTextView.class);
    target.probeFrequencyTextView = Utils.findRequiredViewAsType(source, R.id.probeFrequencyTextView, "field 'probeFrequencyTextView'", PrefixTextView.class);
    target.focusTextView = Utils.findRequiredViewAsType(source, R.id.focusTextView, "field 'focusTextView'", PrefixTextView.class);
    target.probeFpsTextView = Utils.findRequiredViewAsType(source, R.id.probeFpsTextView, "field 'probeFpsTextView'", PrefixTextView.class);
    target.indicatorBottomLeft = Utils.findRequiredViewAsType(source, R.id.indicatorBottomLeft, "field 'indicatorBottomLeft'", CircleImageView.class);
    target.indicatorBottomRight = Utils.findRequiredViewAsType(source, R.id.indicatorBottomRight, "field 'indicatorBottomRight'", CircleImageView.class);
    target.indicatorTopLeft = Utils.findRequiredViewAsType(source, R.id.indicatorTopLeft, "field 'indicatorTopLeft'", CircleImageView.class);
    target.indicatorTopRight = Utils.findRequiredViewAsType(source, R.id.indicatorTopRight, "field 'indicatorTopRight'", CircleImageView.class);
    // The single seek bar and the range seek bar are separate widgets with separate ids, and both
    // must exist in the layout.
    target.cineSeekBar = Utils.findRequiredViewAsType(source, R.id.cineSeekBar, "field 'cineSeekBar'", CrystalSeekbar.class);
    target.cineRangeSeekBar = Utils.findRequiredViewAsType(source, R.id.cineRangeSeekBar, "field 'cineRangeSeekBar'", CrystalRangeSeekbar.class);
    target.cineSeekBarStartText = Utils.findRequiredViewAsType(source, R.id.cineSeekBarStartText, "field 'cineSeekBarStartText'", AppCompatTextView.class);
    target.cineSeekBarMiddleText = Utils.findRequiredViewAsType(source, R.id.cineSeekBarMiddleText, "field 'cineSeekBarMiddleText'", AppCompatTextView.class);
    target.cineSeekBarEndText = Utils.findRequiredViewAsType(source, R.id.cineSeekBarEndText, "field 'cineSeekBarEndText'", AppCompatTextView.class);
    target.cinePlayButton = Utils.findRequiredViewAsType(source, R.id.cinePlayButton, "field 'cinePlayButton'", PlayIconView.class);
    target.cineLoopImage = Utils.findRequiredViewAsType(source, R.id.cineLoopImage, "field 'cineLoopImage'", PhotoView.class);
    target.parametersLayout = Utils.findRequiredViewAsType(source, R.id.parametersLayout, "field 'parametersLayout'", LinearLayout.class);
    // Cast to ImageView rather than ImageButton and given no long-click listener, so castParam
    // never applies to this view.
    view = Utils.findRequiredView(source, R.id.thumbnailReviewBackArrow, "field 'thumbnailReviewBackArrow' and method 'onBackFromThumbnailReview'");
    target.thumbnailReviewBackArrow = Utils.castView(view, R.id.thumbnailReviewBackArrow, "field 'thumbnailReviewBackArrow'", ImageView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBackFromThumbnailReview();
      }
    });
    // From here the action buttons share one pattern: find, cast to ImageButton, forward the click
    // with its view, and send the long press to onButtonLongClick. A new button needs the same
    // steps in the same order so its listeners attach to the right view.
    view = Utils.findRequiredView(source, R.id.captureButton, "field 'captureButton', method 'onCapture', and method 'onButtonLongClick'");
    target.captureButton = Utils.castView(view, R.id.captureButton, "field 'captureButton'", ImageButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCapture(v);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onButtonLongClick(Utils.castParam(v, "onLongClick", 0, "onButtonLongClick", 0, ImageButton.class));
      }
    });
    // The field is saveLoopButton but the click handler is onSaveVideoButton; both names come from
    // the quoted binding text.
    view = Utils.findRequiredView(source, R.id.saveLoopButton, "field 'saveLoopButton', method 'onSaveVideoButton', and method 'onButtonLongClick'");
    target.saveLoopButton = Utils.castView(view, R.id.saveLoopButton, "field 'saveLoopButton'", ImageButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSaveVideoButton(v);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onButtonLongClick(Utils.castParam(v, "onLongClick", 0, "onButtonLongClick", 0, ImageButton.class));
      }
    });
    // The drawing tools for line, angle, ellipse, arrow and text differ only in id, field and
    // click handler. Their long presses all end in the same onButtonLongClick.
    view = Utils.findRequiredView(source, R.id.lineButton, "field 'lineButton', method 'onDrawLine', and method 'onButtonLongClick'");
    target.lineButton = Utils.castView(view, R.id.lineButton, "field 'lineButton'", ImageButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDrawLine(v);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onButtonLongClick(Utils.castParam(v, "onLongClick", 0, "onButtonLongClick", 0, ImageButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.angleButton, "field 'angleButton', method 'onDrawAngle', and method 'onButtonLongClick'");
    target.angleButton = Utils.castView(view, R.id.angleButton, "field 'angleButton'", ImageButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDrawAngle(v);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onButtonLongClick(Utils.castParam(v, "onLongClick", 0, "onButtonLongClick", 0, ImageButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.ellipseButton, "field 'ellipseButton', method 'onDrawEllipse', and method 'onButtonLongClick'");
    target.ellipseButton = Utils.castView(view, R.id.ellipseButton, "field 'ellipseButton'", ImageButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDrawEllipse(v);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onButtonLongClick(Utils.castParam(v, "onLongClick", 0, "onButtonLongClick", 0, ImageButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.arrowButton, "field 'arrowButton', method 'onDrawArrow', and method 'onButtonLongClick'");
    target.arrowButton = Utils.castView(view, R.id.arrowButton, "field 'arrowButton'", ImageButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDrawArrow(v);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onButtonLongClick(Utils.castParam(v, "onLongClick", 0, "onButtonLongClick", 0, ImageButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.textButton, "field 'textButton', method 'onDrawText', and method 'onButtonLongClick'");
    target.textButton = Utils.castView(view, R.id.textButton, "field 'textButton'", ImageButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDrawText(v);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onButtonLongClick(Utils.castParam(v, "onLongClick", 0, "onButtonLongClick", 0, ImageButton.class));
      }
    });
    // A plain TextView lookup with no listener.
    target.noImageToShow = Utils.findRequiredViewAsType(source, R.id.noImageToShow, "field 'noImageToShow'", TextView.class);
    // Looked up but stored in no field, so the fragment reaches this view only through the v
    // passed to onButtonLongClick. Its long press still requires it to be an ImageButton, and that
    // is checked only when pressed.
    view = Utils.findRequiredView(source, R.id.finishButton, "method 'onFinish' and method 'onButtonLongClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // onFinish takes no argument, so the clicked view is not forwarded, unlike most handlers
        // here.
        target.onFinish();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onButtonLongClick(Utils.castParam(v, "onLongClick", 0, "onButtonLongClick", 0, ImageButton.class));
      }
    });
  }

  /**
   * Does nothing, because the binding keeps no fields of its own. The view fields set on target
   * and the listeners installed in the constructor stay in place after this call.
   */
  @Override
  public void unbind() {
  }
}
