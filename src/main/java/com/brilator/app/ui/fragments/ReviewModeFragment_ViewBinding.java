/*
 * Binds ReviewModeFragment to its inflated layout. Each view is found by id in source, checked or
 * cast to its declared type and stored in the matching field, and the buttons get listeners that
 * call the fragment's handlers. Lookups run in order inside the constructor, so the first missing
 * id or wrong type throws and leaves every later field unset. The local view is reused for each
 * button that needs both a field and a listener.
 */
package com.brilator.app.ui.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.github.chrisbanes.photoview.PhotoView;
import com.brilator.app.R;
import com.brilator.app.ui.views.measures.MeasuresView;
import com.brilator.app.ui.views.measures.RuleView;
import com.brilator.app.ui.views.text.PrefixTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import rm.com.youtubeplayicon.PlayIconView;

public class ReviewModeFragment_ViewBinding implements Unbinder {
   public ReviewModeFragment_ViewBinding(final ReviewModeFragment target, View source) {
      // findRequiredView throws if the id is absent, and the description string only names the
      // field and handler in that error. castView then checks the type on its own, so the same
      // view can also receive the listener below.
      View view = Utils.findRequiredView(source, R.id.resetZoomButton, "field 'resetZoomButton' and method 'onResetZoom'");
      target.resetZoomButton = Utils.castView(view, R.id.resetZoomButton, "field 'resetZoomButton'", ImageButton.class);
      // DebouncingOnClickListener ignores clicks that arrive before its re-enable has run; that
      // re-enable is posted to the main thread after each accepted click. A fast double tap
      // therefore calls onResetZoom once.
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View v) {
            target.onResetZoom();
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
      view = Utils.findRequiredView(source, R.id.showThumbnailsButton, "field 'showThumbnailsButton' and method 'onShowThumbnails'");
      target.showThumbnailsButton = Utils.castView(view, R.id.showThumbnailsButton, "field 'showThumbnailsButton'", ImageButton.class);
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View v) {
            target.onShowThumbnails();
         }
      });
      // These views only need fields, and no listener is attached to them here.
      target.editViewLayout = Utils.findRequiredViewAsType(source, R.id.editViewLayout, "field 'editViewLayout'", FrameLayout.class);
      target.measureButtonsLayout = Utils.findRequiredViewAsType(source, R.id.measureButtonsLayout, "field 'measureButtonsLayout'", LinearLayout.class);
      target.graphicLayout = Utils.findRequiredViewAsType(source, R.id.graphicLayout, "field 'graphicLayout'", ConstraintLayout.class);
      target.measuresView = Utils.findRequiredViewAsType(source, R.id.measuresView, "field 'measuresView'", MeasuresView.class);
      target.thumbnailsContainer = Utils.findRequiredViewAsType(source, R.id.thumbnailsFragmentContainer, "field 'thumbnailsContainer'", FrameLayout.class);
      // Each measure button (delete, add, line, angle, ellipse) gets a debounced click handler
      // that receives the pressed view, plus a long-click handler.
      view = Utils.findRequiredView(source, R.id.deleteButton, "field 'deleteButton', method 'onDelete', and method 'onButtonLongClick'");
      target.deleteButton = Utils.castView(view, R.id.deleteButton, "field 'deleteButton'", ImageButton.class);
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View v) {
            target.onDelete(v);
         }
      });
      // castParam checks that the long-pressed view is an ImageButton before passing it on.
      // Whatever onButtonLongClick returns goes back to Android, where true consumes the press so
      // no click follows it.
      view.setOnLongClickListener(new View.OnLongClickListener() {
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
         public boolean onLongClick(View v) {
            return target.onButtonLongClick(Utils.castParam(v, "onLongClick", 0, "onButtonLongClick", 0, ImageButton.class));
         }
      });
      // editButton gets a click handler only, and no long-click handler is attached here.
      view = Utils.findRequiredView(source, R.id.editButton, "field 'editButton' and method 'onEditMeasure'");
      target.editButton = Utils.castView(view, R.id.editButton, "field 'editButton'", ImageButton.class);
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View v) {
            target.onEditMeasure(v);
         }
      });
      // The probe labels, corner indicators and cine controls, including the seek bar and play
      // button, are bound as plain fields with no listeners attached here.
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
      target.cineSeekBar = Utils.findRequiredViewAsType(source, R.id.cineSeekBar, "field 'cineSeekBar'", CrystalSeekbar.class);
      target.cineSeekBarStartText = Utils.findRequiredViewAsType(source, R.id.cineSeekBarStartText, "field 'cineSeekBarStartText'", AppCompatTextView.class);
      target.cineSeekBarMiddleText = Utils.findRequiredViewAsType(source, R.id.cineSeekBarMiddleText, "field 'cineSeekBarMiddleText'", AppCompatTextView.class);
      target.cineSeekBarEndText = Utils.findRequiredViewAsType(source, R.id.cineSeekBarEndText, "field 'cineSeekBarEndText'", AppCompatTextView.class);
      target.cinePlayButton = Utils.findRequiredViewAsType(source, R.id.cinePlayButton, "field 'cinePlayButton'", PlayIconView.class);
      target.cineLoopImage = Utils.findRequiredViewAsType(source, R.id.cineLoopImage, "field 'cineLoopImage'", PhotoView.class);
      target.parametersLayout = Utils.findRequiredViewAsType(source, R.id.parametersLayout, "field 'parametersLayout'", LinearLayout.class);
      // The line, angle and ellipse buttons repeat the delete and add pattern: a debounced draw
      // handler plus the shared long-click handler.
      view = Utils.findRequiredView(source, R.id.lineButton, "field 'lineButton', method 'onDrawLine', and method 'onButtonLongClick'");
      target.lineButton = Utils.castView(view, R.id.lineButton, "field 'lineButton'", ImageButton.class);
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View v) {
            target.onDrawLine(v);
         }
      });
      view.setOnLongClickListener(new View.OnLongClickListener() {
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
         public boolean onLongClick(View v) {
            return target.onButtonLongClick(Utils.castParam(v, "onLongClick", 0, "onButtonLongClick", 0, ImageButton.class));
         }
      });
      // saveButton has no field. Its view is fetched only to attach the click that calls onSave,
      // yet it must still exist in the layout.
      Utils.findRequiredView(source, R.id.saveButton, "method 'onSave'").setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View v) {
            target.onSave();
         }
      });
      // homeButton also has no field, but its long click casts it to ImageButton. The view with
      // this id therefore has to be an ImageButton, or a long press throws.
      view = Utils.findRequiredView(source, R.id.homeButton, "method 'onFinish' and method 'onButtonLongClick'");
      view.setOnClickListener(new DebouncingOnClickListener() {
         @Override
         public void doClick(View v) {
            target.onFinish();
         }
      });
      view.setOnLongClickListener(new View.OnLongClickListener() {
         public boolean onLongClick(View v) {
            return target.onButtonLongClick(Utils.castParam(v, "onLongClick", 0, "onButtonLongClick", 0, ImageButton.class));
         }
      });
   }

   /**
    * Does nothing, so the fragment's fields and all listeners set above stay in place after
    * unbind.
    */
   @Override
   public void unbind() {
   }
}
