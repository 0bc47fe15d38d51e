/*
 * Turns touch input into an ellipse measurement over a magnified image. Each DOWN or MOVE runs
 * computeArcPoint on the finger position so the arc follows the base's perpendicular bisector, and
 * each UP does the same with the lifted position before placePoint stores the tap. firstPoint,
 * secondPoint, thirdPoint and arcPoint are shared between touch handling and onDraw, which
 * previews the base and a rubber-band line until arcPoint exists, then draws a dashed oval turned
 * to the base's angle. The third UP passes all four points, the bitmap and view sizes and
 * mmPerPixel to EllipseShape.
 */
package com.brilator.app.ui.views.measures;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.brilator.app.ui.views.measures.shapes.EllipseShape;
import com.brilator.app.ui.views.measures.shapes.MeasureShape;

import java.util.Objects;

/**
 * Ellipse tool driven by three lifted taps: the first two fix a base segment, the third fixes the
 * arc and hands an EllipseShape to the listener.
 */
public class EllipseMeasureView extends MagnifiedMeasureView {
    /**
     * Set by the first and second lifted taps; secondPoint is only set while firstPoint is
     * non-null, and both return to null after a shape is built.
     */
    private Point firstPoint;
    private Point secondPoint;
    /**
     * The arc point mirrored through the base midpoint; null until a touch arrives with a complete
     * base, and cleared together with the taps.
     */
    private Point arcPoint;
    /**
     * Latest result of computeArcPoint; before the base is complete it is just the raw touch
     * point.
     */
    private Point thirdPoint;

    /**
     * Scratch objects reused by every onDraw, so their contents mean nothing outside one draw.
     */
    private Point rotatedFirst = new Point();
    private Point rotatedSecond = new Point();
    private Point rotatedThird = new Point();
    private Point rotatedArc = new Point();
    private Point midPoint = new Point();
    private RectF arcBounds = new RectF();

    public EllipseMeasureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Preview before the arc exists: a dot on the first point, then either the fixed base or a
     * dashed line to the finger.
     */
    private void drawPending(Canvas canvas) {
        if (firstPoint == null) {
            return;
        }

        // The first point gets a 3 dp dot in the solid paint, while the lines use the dashed
        // paint.
        canvas.drawCircle(firstPoint.x, firstPoint.y, MeasureShape.dpToPx(3, getResources()), paint);

        if (secondPoint != null) {
            drawSegment(canvas, firstPoint, secondPoint, path);

        } else if (currentPoint != null) {
            path.reset();
            path.moveTo(firstPoint.x, firstPoint.y);
            path.lineTo(currentPoint.x, currentPoint.y);
            canvas.drawPath(path, dashPaint);
        }
    }

    /**
     * Returns the arc point for touch pt, kept on the base's perpendicular bisector and at least
     * 40 px from its midpoint, and stores the mirrored point in arcPoint. With no base yet, pt is
     * returned unchanged and arcPoint is left alone. secondPoint is only ever set after
     * firstPoint, so firstPoint is non-null past this check.
     */
    private Point computeArcPoint(Point pt) {
        if (secondPoint == null) {
            return pt;
        }

        // Integer division truncates: (0,0) and (5,3) give (2,1).
        Point mid = new Point(
                (firstPoint.x + secondPoint.x) / 2,
                (firstPoint.y + secondPoint.y) / 2
        );

        // The branches below rely on slopeOf giving exactly 0 for a horizontal base and an
        // infinite value for a vertical one.
        float baseSlope = MeasureShape.slopeOf(firstPoint, secondPoint);
        Point proposed = new Point();

        // Case 1 – horizontal base line (slope == 0)
        if (baseSlope == 0) {
            // The bisector of a horizontal base is the vertical line through mid, so only the
            // finger's y is used. Example: mid (50,50) and finger (80,60) give (50,60), which is
            // too close and moves to (50,90), below mid whichever side the finger was on.
            proposed.set(mid.x, pt.y);
            // too close to the midpoint: fall back to 40 px below it
            if (MeasureShape.pointGap(proposed, mid) < 40) {
                proposed.set(proposed.x, mid.y + 40);
            }
        }
        // Case 2 – vertical base line (slope = ±∞)
        else if (Float.isInfinite(baseSlope)) {
            // A vertical base likewise keeps only the finger's x on the horizontal line through
            // mid, and its fallback always lies to the right.
            proposed.set(pt.x, mid.y);
            // too close to the midpoint: fall back to 40 px right of it
            if (MeasureShape.pointGap(proposed, mid) < 40) {
                proposed.set(mid.x + 40, proposed.y);
            }
        }
        // Case 3 – any other slope → perpendicular bisector
        else {
            // baseSlope is finite and non-zero in this branch, so the division is well defined.
            float perpSlope = -1f / baseSlope;

            // angle >= 45° ⇒ follow the X input, else the Y input
            boolean useXasCtrl = !(Math.toDegrees(Math.atan(Math.abs(baseSlope))) < 45);

            proposed = new Point();                       // allocate here
            // Example: base slope 2 (about 63°) gives perpSlope -0.5 and x drives, so mid (0,0)
            // and finger (20,7) give (20,-10); slope 0.5 gives perpSlope -2 and y drives, so
            // finger (5,30) gives (-15,30).
            if (useXasCtrl) {
                float y = mid.y + (pt.x - mid.x) * perpSlope;
                // The cast truncates toward zero, so a y of -10.7 becomes -10.
                proposed.set(pt.x, (int) y);
            } else {
                float x = mid.x + (pt.y - mid.y) / perpSlope;
                proposed.set((int) x, pt.y);
            }

            // ensure at least 40px from mid
            if (MeasureShape.pointGap(proposed, mid) < 40) {
                // ux is the x part of a unit vector with slope perpSlope, so the fallback sits 40
                // px along the bisector, always on the +x side. With perpSlope -1, ux ≈ 0.707 and
                // the offset is about (28, -28).
                double ux = Math.sqrt(1.0 / (perpSlope * perpSlope + 1.0));
                proposed.set(
                        (int) (mid.x + ux * 40.0),
                        (int) (mid.y + perpSlope * 40.0 * ux)
                );
            }
        }

        // the opposite arc point is the proposed one mirrored through the midpoint
        // A fresh Point, so rotating it leaves the returned point as it is.
        arcPoint = new Point(proposed.x, proposed.y);
        // Example: mid (20,40) and proposed (50,25) put arcPoint at about (-10,55), on the other
        // side of the base.
        MeasureShape.rotatePoint(arcPoint, mid, 180);

        // The caller stores this as thirdPoint, so whenever a base exists thirdPoint and arcPoint
        // lie on opposite sides of it.
        return proposed;
    }


    /**
     * thirdPoint is not cleared; every touch overwrites it before anything reads it again.
     */
    private void clearPoints() {
        firstPoint = null;
        secondPoint = null;
        arcPoint = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a current finger position only the pending preview is drawn, even when an arc
        // already exists.
        Point center = currentPoint;
        if (center == null) {
            drawPending(canvas);
            return;

        } else if (secondPoint != null) {
            // Example: first (10,20) and second (30,60) give (20,40).
            midPoint.set(firstPoint.x + (secondPoint.x - firstPoint.x) / 2,
                    firstPoint.y + (secondPoint.y - firstPoint.y) / 2);
            // Once the base exists, the marker dot sits on the base midpoint instead of under the
            // finger.
            center = midPoint;
        }

        if (arcPoint != null) {
            // arcPoint is only assigned once secondPoint exists, so requireNonNull holds and
            // midPoint was refreshed just above. This branch skips super.onDraw, so no magnifier
            // is drawn.
            float angle = MeasureShape.angleBetween(Objects.requireNonNull(secondPoint), midPoint);

            // rotate all key points around midPoint
            rotatedFirst.set(firstPoint.x, firstPoint.y);
            rotatedSecond.set(secondPoint.x, secondPoint.y);
            // Copies, so the stored points stay as computed however often this view draws.
            rotatedThird.set(thirdPoint.x, thirdPoint.y);
            rotatedArc.set(arcPoint.x, arcPoint.y);

            // Rotating by the base's own angle lays the base flat, so its ends give the oval's
            // left and right edges and the two arc points its top and bottom.
            MeasureShape.rotatePoint(rotatedFirst, midPoint, angle);
            MeasureShape.rotatePoint(rotatedSecond, midPoint, angle);
            MeasureShape.rotatePoint(rotatedThird, midPoint, angle);
            MeasureShape.rotatePoint(rotatedArc, midPoint, angle);

            // The min/max picks keep left <= right and top <= bottom, as drawOval needs.
            float left = rotatedSecond.x < rotatedFirst.x ? rotatedSecond.x : rotatedFirst.x;
            float right = rotatedSecond.x >= rotatedFirst.x ? rotatedSecond.x : rotatedFirst.x;
            float top = rotatedArc.y < rotatedThird.y ? rotatedArc.y : rotatedThird.y;
            float bottom = rotatedArc.y >= rotatedThird.y ? rotatedArc.y : rotatedThird.y;
            arcBounds.set(left, top, right, bottom);

            // The centre dot is drawn before the canvas turns, at midPoint, which the turn about
            // midPoint leaves in place.
            canvas.drawCircle(center.x, center.y, MeasureShape.dpToPx(3, getResources()), paint);
            canvas.save();
            // The bounds come from the rotated points; the canvas is turned by -angle about the
            // same centre before the oval is drawn.
            canvas.rotate(-angle, midPoint.x, midPoint.y);
            canvas.drawOval(arcBounds, dashPaint);
            canvas.restore();
        } else {
            // The base class draws first, so the preview dots and lines sit on top of whatever it
            // paints.
            super.onDraw(canvas);
            drawPending(canvas);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, the base class does not see the event, but the tap sequence below still
        // advances.
        if (isEnabled()) {
            super.onTouchEvent(event);
        }

        // getAction is not masked, so multi-touch pointer actions fall to default and return
        // false.
        int action = event.getAction();

        final boolean handled;
        switch (action) {
            // currentPoint and lastPoint are not set in this class; they are read only after
            // super.onTouchEvent, which is skipped while the view is disabled.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                thirdPoint = computeArcPoint(currentPoint);
                // The handled flag is whatever invalidateAndLayout reports.
                handled = invalidateAndLayout();
                break;
            }

            case MotionEvent.ACTION_UP: {
                // The arc point is computed before placePoint stores this tap, so it uses only the
                // points placed by earlier taps.
                thirdPoint = computeArcPoint(lastPoint);
                placePoint();
                handled = invalidateAndLayout();
                break;
            }
            default: {
                // ACTION_CANCEL also lands here, so a cancelled gesture neither places a point nor
                // clears any.
                handled = false;
            }
        }
        return handled;
    }


    private void drawSegment(Canvas canvas, final Point start,
                             final Point end, final Path path) {
        // The shared path is reset first so earlier segments are not drawn again.
        path.reset();
        path.moveTo(start.x, start.y);
        path.lineTo(end.x, end.y);
        canvas.drawPath(path, dashPaint);
        canvas.drawCircle(start.x, start.y, MeasureShape.dpToPx(3, getResources()), paint);
        canvas.drawCircle(end.x, end.y, MeasureShape.dpToPx(3, getResources()), paint);
    }


    /**
     * Advances the tap sequence: first tap, second tap, then the third builds the shape and
     * resets. backgroundBitmap must be set by then for its size.
     */
    private void placePoint() {
        if (firstPoint == null) {
            // The first two taps store the lifted position itself, not a constrained point, so the
            // base ends exactly where the finger lifted.
            firstPoint = lastPoint;

        } else if (secondPoint == null) {
            secondPoint = lastPoint;

        } else {
            // The shape receives the finger-side arc point and its mirror, the bitmap size as the
            // stored space, the view size as the space the points are in, and the calibration
            // mmPerPixel.
            EllipseShape shape = new EllipseShape(getContext(), firstPoint, secondPoint, thirdPoint,
                    arcPoint, backgroundBitmap.getWidth(), backgroundBitmap.getHeight(),
                    getWidth(), getHeight(), mmPerPixel);
            // Read into a local once so the null check and the call see the same listener.
            MeasureListener listener = this.measureListener;
            if (listener != null) {
                listener.onMeasured(shape);
            }
            // Points are cleared whether or not a listener is attached.
            clearPoints();
        }
    }


}
