/*
 * Marker tool: while the screen is touched, a 3 dp dot follows the lifted cursor. On release, the
 * point the base class kept becomes a TextMarkerShape with this view's label, which is sent to the
 * listener if one is set.
 */
package com.brilator.app.ui.views.measures;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.brilator.app.ui.views.measures.shapes.MeasureShape;
import com.brilator.app.ui.views.measures.shapes.TextMarkerShape;

/**
 * Single-tap tool: each release creates a TextMarkerShape with the fixed label. No state is carried
 * between taps.
 */
public class LabelledPointMeasureView extends BaseMeasureView {
    private final String label;

    public LabelledPointMeasureView(Context context, String label, AttributeSet attrs) {
        super(context, attrs);
        this.label = label;
    }

    private void finishMeasure(Point point) {
        // The view's own width and height fill both dimension pairs the marker constructor takes.
        TextMarkerShape marker = new TextMarkerShape(getContext(), point, label, getWidth(), getHeight(), getWidth(), getHeight());
        if (measureListener != null)
            measureListener.onMeasured(marker);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Between gestures nothing is drawn, because the base clears currentPoint on release.
        if (currentPoint == null) return;
        canvas.drawCircle(currentPoint.x, currentPoint.y, MeasureShape.dpToPx(3, getResources()), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base call must run first, because it fills lastPoint on ACTION_UP, which
        // finishMeasure then reads.
        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return invalidateAndLayout();

            case MotionEvent.ACTION_MOVE:
                return invalidateAndLayout();

            case MotionEvent.ACTION_UP:
                finishMeasure(lastPoint);
                return invalidateAndLayout();
        }

        return false;
    }
}
