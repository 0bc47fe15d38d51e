// Stand-in for CrystalRangeSeekbar of the crystalrangeseekbar library (not served here): a bar
// with two thumbs that select a range of whole-unit values between the min value and the max
// value. The values given to the setters take effect on apply(), which puts the thumbs on the
// start values; the change listener hears those values and every move of a thumb by the user.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

public class CrystalRangeSeekbar extends View {

    private float minValue = 0f;
    private float maxValue = 100f;
    private float minStartValue = 0f;
    private float maxStartValue = 100f;
    private float selectedMin;
    private float selectedMax;
    /** 0 while no thumb is held, 1 for the min thumb, 2 for the max thumb. */
    private int draggedThumb = 0;
    private OnRangeSeekbarChangeListener changeListener;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    /**
     * This stub passes layout attributes to View only and reads none of the bar's own attributes,
     * such as min and max values or colours, unlike the library, which takes them from XML. The
     * bar stays at 0 to 100 until the setters and apply() are used.
     */
    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        thumbRadius = 10 * dp;
        // Colours are fixed here (a gray track, with white range and thumbs), whereas the library
        // lets them be set.
        trackPaint.setColor(Color.GRAY);
        trackPaint.setStrokeWidth(4 * dp);
        rangePaint.setColor(Color.WHITE);
        rangePaint.setStrokeWidth(4 * dp);
        thumbPaint.setColor(Color.WHITE);
    }

    public CrystalRangeSeekbar setMinValue(float value) {
        minValue = value;
        return this;
    }

    public CrystalRangeSeekbar setMaxValue(float value) {
        maxValue = value;
        return this;
    }

    public CrystalRangeSeekbar setMinStartValue(float value) {
        minStartValue = value;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float value) {
        maxStartValue = value;
        return this;
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        changeListener = listener;
    }

    /** Puts both thumbs on their start values and reports them. */
    public void apply() {
        selectedMin = clamp(Math.round(minStartValue));
        selectedMax = Math.max(selectedMin, clamp(Math.round(maxStartValue)));
        invalidate();
        notifyRange();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        canvas.drawLine(trackStart(), cy, trackEnd(), cy, trackPaint);
        canvas.drawLine(xOf(selectedMin), cy, xOf(selectedMax), cy, rangePaint);
        canvas.drawCircle(xOf(selectedMin), cy, thumbRadius, thumbPaint);
        canvas.drawCircle(xOf(selectedMax), cy, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; when both sit together, the side of the touch decides.
                float toMin = Math.abs(event.getX() - xOf(selectedMin));
                float toMax = Math.abs(event.getX() - xOf(selectedMax));
                draggedThumb = (toMin < toMax || (toMin == toMax && event.getX() < xOf(selectedMin))) ? 1 : 2;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedThumb = 0;
                return true;
        }
        return false;
    }

    private void moveThumb(float x) {
        float span = trackEnd() - trackStart();
        float fraction = span > 0 ? (x - trackStart()) / span : 0f;
        float value = clamp(Math.round(minValue + fraction * (maxValue - minValue)));
        float oldMin = selectedMin, oldMax = selectedMax;
        if (draggedThumb == 1) {
            selectedMin = Math.min(value, selectedMax);
        } else if (draggedThumb == 2) {
            selectedMax = Math.max(value, selectedMin);
        }
        if (oldMin != selectedMin || oldMax != selectedMax) {
            invalidate();
            notifyRange();
        }
    }

    private void notifyRange() {
        if (changeListener != null) {
            changeListener.valueChanged(selectedMin, selectedMax);
        }
    }

    private float clamp(float value) {
        return Math.max(minValue, Math.min(maxValue, value));
    }

    private float trackStart() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float xOf(float value) {
        float span = maxValue - minValue;
        return trackStart() + (span > 0 ? (value - minValue) / span : 0f) * (trackEnd() - trackStart());
    }
}
