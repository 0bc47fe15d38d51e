package com.brilator.app.ui.views.measures;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;

import com.brilator.app.ui.views.measures.shapes.AngleShape;
import com.brilator.app.ui.views.measures.shapes.MeasureShape;

/**
 * Three-tap angle tool. The first release sets startPoint, the second sets vertexPoint, and the
 * third builds an AngleShape and clears both.
 */
public class AngleMeasureView extends MagnifiedMeasureView {
    private Point vertexPoint;
    private Point startPoint;

    public AngleMeasureView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

    }


    private void finishMeasure(Point point) {
        // Sizes go as background bitmap first, then view, so backgroundBitmap must be set before
        // the third tap.
        AngleShape angle = new AngleShape(getContext(), vertexPoint, startPoint, point, backgroundBitmap.getWidth(), backgroundBitmap.getHeight(),
                getWidth(), getHeight());

        if (measureListener != null)
            measureListener.onMeasured(angle);
        vertexPoint = null;
        startPoint = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (currentPoint != null) {
            // Before vertexPoint exists the preview runs from startPoint; after that it runs from
            // vertexPoint to the finger.
            if (vertexPoint == null && startPoint != null) {
                path.reset();
                path.moveTo(startPoint.x, startPoint.y);
                path.lineTo(currentPoint.x, currentPoint.y);
                canvas.drawPath(path, dashPaint);
            }

            if (vertexPoint != null) {
                path.reset();
                path.moveTo(vertexPoint.x, vertexPoint.y);
                path.lineTo(currentPoint.x, currentPoint.y);
                canvas.drawPath(path, dashPaint);
            }
        }

        if (startPoint != null) {
            canvas.drawCircle(startPoint.x, startPoint.y, MeasureShape.dpToPx(3, getResources()), paint);
        }

        if (vertexPoint != null) {
            canvas.drawCircle(vertexPoint.x, vertexPoint.y, MeasureShape.dpToPx(3, getResources()), paint);

            // vertexPoint is only set after startPoint, so startPoint is non-null here.
            canvas.drawLine(vertexPoint.x, vertexPoint.y, startPoint.x, startPoint.y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, base tracking is skipped, yet events are still consumed and a release
        // reuses the previous lastPoint.
        if(isEnabled()) {
            super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return invalidateAndLayout();
            case MotionEvent.ACTION_MOVE:
                return invalidateAndLayout();
            case MotionEvent.ACTION_UP:
                if (startPoint == null) {
                    startPoint = this.lastPoint;
                } else if (vertexPoint == null) {
                    vertexPoint = this.lastPoint;
                } else {
                    finishMeasure(lastPoint);
                }
                return invalidateAndLayout();
        }

        return false;
    }
}
