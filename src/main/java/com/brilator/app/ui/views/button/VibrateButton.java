/*
 * Image button that gives touch feedback: when a touch starts, it vibrates for 10 ms if the device
 * has a vibrator, and otherwise plays a tap sound. Every constructor fetches the sound player from
 * the application component, so the field is set before any touch can arrive.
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

public class VibrateButton  extends androidx.appcompat.widget.AppCompatImageButton {

    @Inject
    TapSoundPlayer soundPlayer;

    public VibrateButton(Context context) {
        super(context);
        MyApplication.getComponent().inject(this);
    }

    public VibrateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        MyApplication.getComponent().inject(this);
    }

    public VibrateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        MyApplication.getComponent().inject(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the start of a gesture triggers feedback, so moves and the release stay silent.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {


            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(10);
                Logger.logDebug("Vibrate", "Vibrator implemented");
            } else {
                soundPlayer.play();
                Logger.logDebug("VibrateSound", "MediaPlayer start");
            }



        }
        // Feedback never consumes the event; handing it to the superclass keeps normal pressing
        // and clicking behaviour.
        return super.dispatchTouchEvent(ev);
    }
}
