/*
 * Two-tap arrow tool: the first release stores firstPoint, and the second creates an ArrowShape
 * from it to the release point, reports it and resets for the next pair. Drawing shows the stored
 * first point as a dot. During a touch it also shows a dot at the cursor and a dashed line joining
 * the two.
 */
package com.brilator.app.ui.views.measures;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.brilator.app.ui.views.measures.shapes.ArrowShape;
import com.brilator.app.ui.views.measures.shapes.MeasureShape;

public class PointPairMeasureView extends BaseMeasureView {
    protected Point firstPoint;

    public PointPairMeasureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void finishMeasure(Point point) {
        ArrowShape arrow = new ArrowShape(getContext(), firstPoint, point,
                getWidth(), getHeight(),
                getWidth(), getHeight());
        if (measureListener != null)
            measureListener.onMeasured(arrow);
        // With the first point reset, the third release starts a fresh pair.
        firstPoint = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (firstPoint != null)
            canvas.drawCircle(firstPoint.x, firstPoint.y, MeasureShape.dpToPx(3, getResources()), paint);
        // With no touch in progress, only the stored first point is visible.
        if (currentPoint == null) return;
        canvas.drawCircle(currentPoint.x, currentPoint.y, MeasureShape.dpToPx(3, getResources()), paint);
        if (firstPoint != null) {
            path.reset();
            path.moveTo(firstPoint.x, firstPoint.y);
            path.lineTo(currentPoint.x, currentPoint.y);
            canvas.drawPath(path, dashPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return invalidateAndLayout();

            case MotionEvent.ACTION_MOVE:
                return invalidateAndLayout();

            case MotionEvent.ACTION_UP:
                if (firstPoint == null) {
                    // This keeps the same Point object as lastPoint; the base creates a new cursor
                    // Point on each press or move, so the stored start does not shift.
                    firstPoint = this.lastPoint;
                } else {
                    finishMeasure(lastPoint);
                }
                return invalidateAndLayout();
        }

        return false;
    }
}
