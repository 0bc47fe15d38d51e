/*
 * Two-tap line tool: the first release fixes startPoint, and the second builds a LineShape from
 * there to the release point and reports it. Between taps the start shows as a dot, and during a
 * touch a dashed line follows the cursor. The shape is built from the inherited background
 * bitmap's size, this view's size and the mmPerPixel scale.
 */
package com.brilator.app.ui.views.measures;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.brilator.app.ui.views.measures.shapes.LineShape;
import com.brilator.app.ui.views.measures.shapes.MeasureShape;

public class LineMeasureView extends MagnifiedMeasureView {

    protected Point startPoint;

    public LineMeasureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void completeLine(Point endPoint) {
        LineShape shape = new LineShape(getContext(), startPoint,
                endPoint, backgroundBitmap.getWidth(),
                backgroundBitmap.getHeight(), getWidth(),
                getHeight(), mmPerPixel);
        MeasureListener listener = this.measureListener;
        if (listener != null) {
            listener.onMeasured(shape);
        }
        // Clearing the start makes the next release begin a new line instead of extending this
        // one.
        startPoint = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (startPoint != null) {
            canvas.drawCircle(startPoint.x, startPoint.y, MeasureShape.dpToPx(3, getResources()), paint);
        }
        if (currentPoint != null && startPoint != null) {
            path.reset();
            path.moveTo(startPoint.x, startPoint.y);
            path.lineTo(currentPoint.x, currentPoint.y);
            canvas.drawPath(path, dashPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Running the superclass first means lastPoint already holds this release's point when
        // ACTION_UP is handled below.
        super.onTouchEvent(event);

        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (startPoint == null) {
                    startPoint = lastPoint;

                } else {
                    completeLine(lastPoint);

                }
                break;
            }
            // Other actions return false without triggering a redraw.
            default:
                return false;
        }

        return invalidateAndLayout();
    }
}
