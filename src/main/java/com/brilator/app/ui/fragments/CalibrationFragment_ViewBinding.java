/*
 * Binds a CalibrationFragment to its inflated layout by looking up sixteen views in the given root
 * by resource ID and writing each, type-checked, into the matching field of the target.
 */
package com.brilator.app.ui.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.brilator.app.R;

public class CalibrationFragment_ViewBinding implements Unbinder {
   /**
    * Each lookup is a required one. If the layout lacks an ID, or the view there is not of the
    * named class, Butterknife's helper throws. The quoted field description names the field in
    * that error, so a layout change that drops or retypes one of these views fails here rather
    * than at first use.
    */
   public CalibrationFragment_ViewBinding(CalibrationFragment target, View source) {
      target.explanationText = Utils.findRequiredViewAsType(source, R.id.explanationText, "field 'explanationText'", TextView.class);
      target.calibrationImage = Utils.findRequiredViewAsType(source, R.id.calibrationImage, "field 'calibrationImage'", AppCompatImageView.class);
      target.contrastText = Utils.findRequiredViewAsType(source, R.id.calibrationContrastText, "field 'contrastText'", TextView.class);
      target.gammaText = Utils.findRequiredViewAsType(source, R.id.calibrationGammaText, "field 'gammaText'", TextView.class);
      target.validationText = Utils.findRequiredViewAsType(source, R.id.calibrationValidationText, "field 'validationText'", TextView.class);
      // The two seekbar fields use the CrystalSeekbar class from the crystalrangeseekbar library.
      // The layout must therefore place that widget, not a platform SeekBar, under these IDs, or
      // the type check above throws.
      target.contrastSeekbar = Utils.findRequiredViewAsType(source, R.id.calibrationContrastSeekbar, "field 'contrastSeekbar'", CrystalSeekbar.class);
      target.gammaSeekbar = Utils.findRequiredViewAsType(source, R.id.calibrationGammaSeekbar, "field 'gammaSeekbar'", CrystalSeekbar.class);
      target.seekbarStartText = Utils.findRequiredViewAsType(source, R.id.calibrationSeekbarStartText, "field 'seekbarStartText'", TextView.class);
      target.seekbarMiddleText = Utils.findRequiredViewAsType(source, R.id.calibrationSeekbarMiddleText, "field 'seekbarMiddleText'", TextView.class);
      target.seekbarEndText = Utils.findRequiredViewAsType(source, R.id.calibrationSeekbarEndText, "field 'seekbarEndText'", TextView.class);
      target.toContrastStepButton = Utils.findRequiredViewAsType(source, R.id.toContrastStepButton, "field 'toContrastStepButton'", Button.class);
      target.toGammaStepButton = Utils.findRequiredViewAsType(source, R.id.toGammaStepButton, "field 'toGammaStepButton'", Button.class);
      target.startCalibrationButton = Utils.findRequiredViewAsType(source, R.id.startCalibrationButton, "field 'startCalibrationButton'", Button.class);
      target.finishButton = Utils.findRequiredViewAsType(source, R.id.finishButton, "field 'finishButton'", Button.class);
      target.restartCalibrationButton = Utils.findRequiredViewAsType(source, R.id.restartCalibrationButton, "field 'restartCalibrationButton'", Button.class);
      target.validateButton = Utils.findRequiredViewAsType(source, R.id.validateButton, "field 'validateButton'", Button.class);
   }

   @Override
   public void unbind() {
   }
}
