/*
 * Floating action button with touch feedback: when a touch starts, it vibrates for 10 ms if the
 * device has a vibrator, and otherwise plays the injected tap sound, logging which path ran. All
 * three constructors inject the sound player through the application component before the view can
 * receive touches.
 */
package com.brilator.app.ui.views.button;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;

import javax.inject.Inject;

import app.capture.TapSoundPlayer;
import app.files.Logger;

import com.brilator.app.dagger.MyApplication;

public class VibrateFloatingActionButton extends com.google.android.material.floatingactionbutton.FloatingActionButton {

    @Inject
    TapSoundPlayer soundPlayer;

    public VibrateFloatingActionButton(Context context) {
        super(context);
        MyApplication.getComponent().inject(this);
    }

    public VibrateFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        MyApplication.getComponent().inject(this);
    }

    public VibrateFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        MyApplication.getComponent().inject(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Feedback fires once per gesture, on the first finger down, not on moves or release.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {


            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(10);
                Logger.logErrorMessage("VibrateSound", "Vibrator implemented");
            } else {
                soundPlayer.play();
                Logger.logErrorMessage("VibrateSound", "No vibrator implemented");
            }


        }
        // The event still goes through normal dispatch, so the button's own click handling is
        // unaffected.
        return super.dispatchTouchEvent(ev);
    }
}
