// Stand-in for CrystalSeekbar of the crystalrangeseekbar library (not served here): a seek bar
// whose positions map to values from the min value to the max value in steps (whole units unless
// setSteps is called). The values given to the setters take effect on apply(), which also moves
// the thumb to the start value; the change listener hears that value and every move by the user.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;

public class CrystalSeekbar extends SeekBar {

    private float minValue = 0f;
    private float maxValue = 100f;
    private float minStartValue = 0f;
    private float steps = 1f;
    private OnSeekbarChangeListener changeListener;

    public CrystalSeekbar(Context context) {
        this(context, null);
    }

    /**
     * This stub does not read the bar's own layout attributes, such as min and max values or
     * steps, unlike the library, which takes them from XML; the defaults hold until the setters
     * and apply() run.
     */
    public CrystalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    notifyValue();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public CrystalSeekbar setMinValue(float value) {
        minValue = value;
        return this;
    }

    public CrystalSeekbar setMaxValue(float value) {
        maxValue = value;
        return this;
    }

    public CrystalSeekbar setMinStartValue(float value) {
        minStartValue = value;
        return this;
    }

    public CrystalSeekbar setSteps(float value) {
        steps = value;
        return this;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public void setOnSeekbarChangeListener(OnSeekbarChangeListener listener) {
        changeListener = listener;
    }

    /** Lays the steps out on the bar, puts the thumb on the start value and reports it. */
    public void apply() {
        float span = Math.max(0f, maxValue - minValue);
        setMax((int) Math.ceil(span / steps - 1e-4f));
        float start = Math.max(minValue, Math.min(maxValue, minStartValue));
        setProgress(Math.round((start - minValue) / steps));
        notifyValue();
    }

    private void notifyValue() {
        if (changeListener != null) {
            changeListener.valueChanged(Math.min(maxValue, minValue + getProgress() * steps));
        }
    }
}
