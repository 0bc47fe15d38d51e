/*
 * Base for the measuring tools: it sets up shared paints and turns touches into a cursor drawn 70
 * dp above the finger, so the finger does not hide it. During a press or move, currentPoint holds
 * that cursor, kept inside the view. On release the cursor moves to lastPoint and currentPoint is
 * cleared. Subclasses call this onTouchEvent first and then read lastPoint on ACTION_UP. They
 * report finished shapes to the MeasureListener and return invalidateAndLayout to redraw and keep
 * the gesture.
 */
package com.brilator.app.ui.views.measures;

import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.brilator.app.R;
import com.brilator.app.ui.views.measures.shapes.MeasureShape;

public abstract class BaseMeasureView extends View {
    protected Point lastPoint;
    protected Path path = new Path();
    protected Paint paint;
    protected Point currentPoint;
    protected Paint dashPaint;
    protected Paint strokePaint;
    protected MeasureListener measureListener;
    protected Rect bounds;

    public BaseMeasureView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * The order matters: strokePaint copies paint after its width and colour are set, and
     * dashPaint copies strokePaint, so all three share the 1 dp width and measure colour.
     */
    private void initPaints() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(MeasureShape.dpToPx(1, getResources()));
        paint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.measureColor));

        strokePaint = new Paint(paint);
        strokePaint.setStyle(Paint.Style.STROKE);

        dashPaint = new Paint(strokePaint);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{5, 10}, 0));
    }

    /**
     * The lift is in density-independent units, e.g. at density 2 it is 140 px, so a touch at y=50
     * gives y=-90 before clamping.
     */
    protected Point offsetAbovePoint(Point point) {
        int offset = (int) MeasureShape.dpToPx(70, getResources());

        return new Point(point.x, point.y - offset);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // bounds is in parent coordinates, so the local cursor is shifted by
                // getLeft/getTop before the containment test.
                bounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
                currentPoint = offsetAbovePoint(new Point((int) event.getX(), (int) event.getY()));
                if (!bounds.contains(getLeft() + currentPoint.x, getTop() + currentPoint.y)) {
                    // Each axis is clamped separately to 0..width or 0..height, so the y=-90
                    // cursor from the example becomes y=0.
                    if (currentPoint.x < 0) {
                        currentPoint.set(0, currentPoint.y);
                    }
                    if (currentPoint.x > getRight() - getLeft()) {
                        currentPoint.set(getRight() - getLeft(), currentPoint.y);
                    }
                    if (currentPoint.y < 0) {
                        currentPoint.set(currentPoint.x, 0);

                    }
                    if (currentPoint.y > getBottom() - getTop()) {
                        currentPoint.set(currentPoint.x, getBottom() - getTop());
                    }
                }
                return invalidateAndLayout();
            case MotionEvent.ACTION_MOVE:
                bounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
                currentPoint = offsetAbovePoint(new Point((int) event.getX(), (int) event.getY()));
                if (!bounds.contains(getLeft() + currentPoint.x, getTop() + currentPoint.y)) {
                    if (currentPoint.x < 0) {
                        currentPoint.set(0, currentPoint.y);
                    }
                    if (currentPoint.x > getRight() - getLeft()) {
                        currentPoint.set(getRight() - getLeft(), currentPoint.y);
                    }
                    if (currentPoint.y < 0) {
                        currentPoint.set(currentPoint.x, 0);

                    }
                    if (currentPoint.y > getBottom() - getTop()) {
                        currentPoint.set(currentPoint.x, getBottom() - getTop());
                    }
                }
                return invalidateAndLayout();
            case MotionEvent.ACTION_UP:
                // An ACTION_UP that arrives with no press before it stores null here, because the
                // previous release already cleared currentPoint.
                this.lastPoint = currentPoint;
                currentPoint = null;
                return invalidateAndLayout();
        }

        // Unhandled actions, such as cancel, are not consumed and leave currentPoint untouched.
        return false;
    }

    public void setMeasureSubscriber(MeasureListener listener) {
        measureListener = listener;
    }

    /**
     * Returns true so touch handlers can return this call and keep receiving the rest of the
     * gesture.
     */
    protected boolean invalidateAndLayout() {
        invalidate();
        requestLayout();
        return true;
    }
}
