package com.brilator.app.ui.views.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A seekbar extension that can have arbitrary min and max values.
 */
public class MinMaxSeekBar extends AppCompatSeekBar {

    /**
     * The base bar holds progress in 0..max - min; min is added back for callers.
     */
    // No initializers: they would run after the base constructor and undo the min and max it set.
    protected int min;
    protected int max;

    protected ProgressListener listener;

    public MinMaxSeekBar(Context context) {
        super(context);
        initListener();
    }

    public MinMaxSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListener();
    }

    public MinMaxSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initListener();
    }

    private void initListener() {
        // Calls super because the override below drops every listener.
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    // Reported progress is offset by min, e.g. min 10 with raw 5 reports 15.
                    listener.onProgressChanged(MinMaxSeekBar.this, min + progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStartTracking(MinMaxSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStopTracking(MinMaxSeekBar.this);
                }
            }
        });
    }

    /**
     * Disabled so that the internal listener cannot be replaced; use
     * {@link #setOnSeekBarChangeListener(ProgressListener listener)} instead.
     */
    @Deprecated
    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
    }

    /**
     * Returns the raw value from 0 to max - min, without min added.
     */
    @Override
    public synchronized int getProgress() {
        return super.getProgress();
    }

    public synchronized int getUnnormalizedProgress() {
        return min + super.getProgress();
    }

    @Override
    public synchronized void setProgress(int progress) {
        // Example: with min 10, setProgress(25) stores 15; values outside the range are clamped by
        // the base bar.
        super.setProgress(progress - min);
    }

    @Override
    public void setMax(int max) {
        this.max = max;
        super.setMax(max - min);
    }

    @Override
    public void setMin(int min) {
        this.min = min;
        // Recomputes the base range, so min and max can be set in either order; min 10 and max 50
        // give 0..40.
        super.setMax(max - min);
    }

    public void setOnSeekBarChangeListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Progress in onProgressChanged already includes min.
     */
    public interface ProgressListener {
        void onProgressChanged(MinMaxSeekBar seekBar, int progress, boolean fromUser);

        void onStartTracking(MinMaxSeekBar seekBar);

        void onStopTracking(MinMaxSeekBar seekBar);
    }

}
