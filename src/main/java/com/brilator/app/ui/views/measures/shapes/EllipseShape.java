/*
 * Holds an ellipse measurement as two axes whose four end handles, plus a drag handle, live in a
 * stored coordinate space and are mapped into view space on every draw. The constructor maps the
 * creating view's points into that space; onDraw maps them out, turns them so A–B is level, draws
 * both axes and an axis-aligned oval on a canvas turned back by the same angle, then writes
 * circumference, area and both axis lengths scaled by mmPerPixel. selectPoint picks a handle and
 * records its axis partner and the other axis, which moveSelected then rebuilds; hitTest repeats
 * the radius test without changing anything.
 */
package com.brilator.app.ui.views.measures.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.brilator.app.R;

/**
 * A measure view representing an ellipse-shaped measurement overlay.
 * Supports interactive manipulation and size adjustments based on calibration data.
 */
public class EllipseShape extends MeasureShape {
    /**
     * pointA–pointB and pointC–pointD are the two axes of the ellipse. All five handles are kept
     * in the stored space produced by mapPoint, not in view pixels. centerPoint is the drag
     * handle and sits at the midpoint of the most recently dragged axis.
     */
    private Point pointA = new Point();
    private Point pointB = new Point();
    private Point pointC = new Point();
    private Point pointD = new Point();
    private Point centerPoint = new Point();
    /**
     * Holds one of the handle objects itself, not a copy, so set() on it moves that handle. A
     * touch that hits no handle leaves the earlier selection in place.
     */
    private Point selectedPoint;
    /**
     * Partner of the selected handle on the same axis; moveSelected recentres centerPoint between
     * the two.
     */
    private Point pairedPoint;
    /**
     * Both ends of the other axis, overwritten when a handle is dragged. Picking the centre handle
     * leaves these as an earlier pick set them, and the whole-shape move does not read them.
     */
    private Point oppositeFirst;
    private Point oppositeSecond;
    /**
     * Length of the opposite axis at the moment a handle was picked. moveSelected rebuilds that
     * axis at this length.
     */
    private double initialDistance;

    /**
     * View-space copies refilled from the stored handles at the start of every onDraw, so rotating
     * them there never changes the stored shape.
     */
    private Point screenPointA = new Point();
    private Point screenPointB = new Point();
    private Point screenPointC = new Point();
    private Point screenPointD = new Point();
    private Point rotationCenter = new Point();
    private RectF ovalBounds;

    /**
     * Size of the stored space: the target of every mapping from a touch and the source of every
     * mapping in onDraw.
     */
    private float imageWidth;
    private float imageHeight;
    /**
     * Scale applied to stored lengths in the labels; set once here and never changed.
     */
    private float mmPerPixel;
    /**
     * Scratch objects reused by every draw.
     */
    private Rect textBounds;
    private Path linePath;
    private final Paint strokePaint;

    /**
     * Constructor for the EllipseShape.
     *
     * @param context Context of the application
     * @param point1 First anchor point
     * @param point2 Second anchor point
     * @param point3 Third anchor point
     * @param point4 Fourth anchor point
     * @param imageWidth  Width of the space the points are stored in
     * @param imageHeight Height of the space the points are stored in
     * @param screenWidth Width the given points refer to
     * @param screenHeight Height the given points refer to
     * @param mmPerPixel Scale factor for the measured lengths
     */
    public EllipseShape(Context context, Point point1, Point point2, Point point3, Point point4, float imageWidth, float imageHeight, float screenWidth, float screenHeight, float mmPerPixel) {
        super(context);

        // Midpoint of the first axis in input coordinates, with integer division truncating. Here
        // it only seeds centerPoint; onDraw reuses the field as screen scratch space.
        rotationCenter.set(point1.x + (point2.x - point1.x) / 2, point1.y + (point2.y - point1.y) / 2);
        ovalBounds = new RectF();

        // Map the points into the stored coordinate space
        mapPoint(point1, pointA, imageWidth, imageHeight, screenWidth, screenHeight);
        mapPoint(point2, pointB, imageWidth, imageHeight, screenWidth, screenHeight);
        mapPoint(point3, pointC, imageWidth, imageHeight, screenWidth, screenHeight);
        mapPoint(point4, pointD, imageWidth, imageHeight, screenWidth, screenHeight);
        // centerPoint starts at the midpoint of point1–point2, the first axis, mapped like the
        // handles.
        mapPoint(rotationCenter, centerPoint, imageWidth, imageHeight, screenWidth, screenHeight);

        // Initialize fields
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.mmPerPixel = mmPerPixel;

        textBounds = new Rect();
        linePath = new Path();
        // Copied before onDraw switches the shared paint, so it keeps the original colour and
        // width. The dashes are 5 px on and 10 px off, and are used only for the two axis lines.
        strokePaint = new Paint(paint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setPathEffect(new DashPathEffect(new float[]{5, 10}, 0));
    }

    /**
     * Approximates the circumference of an ellipse from its semi-axes (Ramanujan).
     *
     * @param semiAxisA First semi-axis
     * @param semiAxisB Second semi-axis
     * @return Circumference of the ellipse
     */
    private double computeCircumference(double semiAxisA, double semiAxisB) {
        // Caller must pass semi-axes, not full axis lengths. Example: a = b = 10 gives (60 −
        // sqrt(40·40))·π = 20π ≈ 62.83, exactly the circle's 2π·10.
        return ((semiAxisA + semiAxisB) * 3 - Math.sqrt((3 * semiAxisA + semiAxisB) * (semiAxisA + 3 * semiAxisB))) * Math.PI;
    }

    /**
     * Must run before moveSelected for a drag to change anything, since it sets the references
     * that method reads.
     */
    @Override
    public void selectPoint(Point point, float width, float height) {
        // Select a specific point based on the user's touch position
        Point mappedPoint = new Point();
        // The tap arrives in width×height view space and is mapped into stored space, so
        // POINT_RADIUS is compared in stored units.
        mapPoint(point, mappedPoint, this.imageWidth, this.imageHeight, width, height);

        // Handles are tried in the order A, B, C, D, then the center, so the first within
        // POINT_RADIUS (stored units) wins where they overlap. Each axis handle records its
        // partner on the same axis and both ends of the other axis.
        if (euclideanDistance(pointA, mappedPoint) < POINT_RADIUS) {
            this.selectedPoint = pointA;
            this.pairedPoint = pointB;
            this.oppositeFirst = pointC;
            this.oppositeSecond = pointD;
            // Example: with C (0,50) and D (0,-50), picking A sets initialDistance to 100, the
            // length at which C–D is later rebuilt.
            this.initialDistance = euclideanDistance(this.oppositeFirst, this.oppositeSecond);
        } else if (euclideanDistance(pointB, mappedPoint) < POINT_RADIUS) {
            this.selectedPoint = pointB;
            this.pairedPoint = pointA;
            this.oppositeFirst = pointC;
            this.oppositeSecond = pointD;
            this.initialDistance = euclideanDistance(this.oppositeFirst, this.oppositeSecond);
        } else if (euclideanDistance(pointC, mappedPoint) < POINT_RADIUS) {
            this.selectedPoint = pointC;
            this.pairedPoint = pointD;
            this.oppositeFirst = pointA;
            this.oppositeSecond = pointB;
            this.initialDistance = euclideanDistance(this.oppositeFirst, this.oppositeSecond);
        } else if (euclideanDistance(pointD, mappedPoint) < POINT_RADIUS) {
            this.selectedPoint = pointD;
            this.pairedPoint = pointC;
            this.oppositeFirst = pointA;
            this.oppositeSecond = pointB;
            this.initialDistance = euclideanDistance(this.oppositeFirst, this.oppositeSecond);
        } else if (euclideanDistance(this.centerPoint, mappedPoint) < POINT_RADIUS) {
            // The centre handle needs no partner or opposite axis, because moveSelected shifts all
            // five handles together.
            this.selectedPoint = this.centerPoint;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Handle drawing the ellipse shape and measurements
        canvas.save();
        // Switches the shared paint to an outline so the oval is not filled. highlightPaint was
        // copied earlier, so the handle dots stay filled.
        paint.setStyle(Paint.Style.STROKE);

        // Map the points to screen coordinates
        mapPoint(pointA, this.screenPointA, getWidth(), getHeight(), this.imageWidth, this.imageHeight);
        mapPoint(pointB, this.screenPointB, getWidth(), getHeight(), this.imageWidth, this.imageHeight);
        mapPoint(pointC, this.screenPointC, getWidth(), getHeight(), this.imageWidth, this.imageHeight);
        mapPoint(pointD, this.screenPointD, getWidth(), getHeight(), this.imageWidth, this.imageHeight);

        // Compute rotation center and angle
        mapPoint(this.centerPoint, this.rotationCenter, getWidth(), getHeight(), this.imageWidth, this.imageHeight);
        // The oval is centered on the screen midpoint of A–B.
        this.rotationCenter.set(this.screenPointA.x + (this.screenPointB.x - this.screenPointA.x) / 2, this.screenPointA.y + (this.screenPointB.y - this.screenPointA.y) / 2);
        // Example: B directly below the center by d gives 90°, and rotating by it moves B to
        // (center.x − d, center.y). Any angle leaves A and B on one horizontal line, so the oval
        // can be axis-aligned.
        float rotationAngle = angleBetween(this.screenPointB, this.rotationCenter);

        // Rotate all points around the rotation center
        rotatePoint(this.screenPointA, this.rotationCenter, rotationAngle);
        rotatePoint(this.screenPointB, this.rotationCenter, rotationAngle);
        rotatePoint(this.screenPointC, this.rotationCenter, rotationAngle);
        rotatePoint(this.screenPointD, this.rotationCenter, rotationAngle);

        // Calculate the bounds for the oval shape
        float minX = this.screenPointA.x < this.screenPointB.x ? this.screenPointA.x : this.screenPointB.x;
        float maxX = this.screenPointA.x < this.screenPointB.x ? this.screenPointB.x : this.screenPointA.x;
        float minY = this.screenPointC.y < this.screenPointD.y ? this.screenPointC.y : this.screenPointD.y;
        float maxY = this.screenPointC.y < this.screenPointD.y ? this.screenPointD.y : this.screenPointC.y;
        this.ovalBounds.set(minX, minY, maxX, maxY);

        // Turning the canvas the opposite way draws the axis-aligned oval at the shape's real
        // tilt. save/restore keeps the text below unrotated.
        canvas.rotate(-rotationAngle, this.rotationCenter.x, this.rotationCenter.y);

        // Draw measurement lines
        this.linePath.reset();
        this.linePath.moveTo(this.screenPointA.x, this.screenPointA.y);
        this.linePath.lineTo(this.screenPointB.x, this.screenPointB.y);
        canvas.drawPath(this.linePath, strokePaint);
        this.linePath.moveTo(this.screenPointC.x, this.screenPointC.y);
        this.linePath.lineTo(this.screenPointD.x, this.screenPointD.y);
        canvas.drawPath(this.linePath, strokePaint);

        // Draw the ellipse and mark key points
        canvas.drawOval(this.ovalBounds, paint);
        // The dots are drawn at the turned coordinates on the turned-back canvas, so they land on
        // the handles' real screen positions.
        canvas.drawCircle(this.rotationCenter.x, this.rotationCenter.y, dpToPx(3.0f, getContext().getResources()), this.highlightPaint);
        canvas.drawCircle(this.screenPointA.x, this.screenPointA.y, dpToPx(3.0f, getContext().getResources()), this.highlightPaint);
        canvas.drawCircle(this.screenPointB.x, this.screenPointB.y, dpToPx(3.0f, getContext().getResources()), this.highlightPaint);
        canvas.drawCircle(this.screenPointC.x, this.screenPointC.y, dpToPx(3.0f, getContext().getResources()), this.highlightPaint);
        canvas.drawCircle(this.screenPointD.x, this.screenPointD.y, dpToPx(3.0f, getContext().getResources()), this.highlightPaint);
        canvas.restore();

        // Undo the rotation of the screen points
        rotatePoint(this.screenPointA, this.rotationCenter, -rotationAngle);
        rotatePoint(this.screenPointB, this.rotationCenter, -rotationAngle);
        rotatePoint(this.screenPointC, this.rotationCenter, -rotationAngle);
        rotatePoint(this.screenPointD, this.rotationCenter, -rotationAngle);

        // Lengths come from the stored points, so the figures do not depend on view size. axisA
        // and axisB are full axis lengths; the halves are the semi-axes.
        double axisA = euclideanDistance(pointA, pointB);
        double axisB = euclideanDistance(pointC, pointD);
        double semiAxisA = axisA / 2.0;
        double semiAxisB = axisB / 2.0;
        // Lengths are divided by 10 and the area by 100, since the area carries mmPerPixel
        // squared.
        double circumference = computeCircumference(semiAxisA, semiAxisB) * mmPerPixel / 10.0f;

        // Prepare and display text information: track the topmost point and a companion point
        Point topPoint = this.screenPointA;
        Point labelPoint = this.screenPointB;
        if (topPoint.y > labelPoint.y) {
            Point swap = labelPoint;
            labelPoint = topPoint;
            topPoint = swap;
        }
        if (topPoint.y > this.screenPointC.y) {
            topPoint = this.screenPointC;
            labelPoint = this.screenPointD;
        }
        if (topPoint.y > this.screenPointD.y) {
            topPoint = this.screenPointD;
            labelPoint = this.screenPointC;
        }

        int direction;
        // If the top handle is left of its partner, the text starts at the partner and stacks
        // downward. Otherwise it starts at the top handle and stacks upward.
        if (topPoint.x < labelPoint.x) {
            direction = 0;
        } else {
            direction = 1;
            labelPoint = topPoint;
        }
        // The height of the digit 0 sets the row spacing, so the spacing follows the text paint's
        // size.
        textPaint.getTextBounds("0", 0, 1, textBounds);
        // Example: stroke 2 px and digit height 20 px give 24, so rows sit at +24 (A), +48 (C),
        // +72 (D1) and +96 (D2). A negative offset stacks them upward in reverse visual order.
        int textOffset = (direction == 0) ? (int) (paint.getStrokeWidth() * 2 + textBounds.height()) : (int) (-(paint.getStrokeWidth() * 2 + textBounds.height()));

        // Example: semi-axes 10 and 5 stored units with mmPerPixel 2 give a circumference of about
        // 48.44·2/10 ≈ 9.69, an area of π·10·5·4/100 ≈ 6.28, D1 20·2/10 = 4 and D2 2.
        canvas.drawText("C " + getContext().getString(R.string.distance_msg_cm, circumference), labelPoint.x, labelPoint.y + textOffset * 2, textPaint);
        canvas.drawText("A " + getContext().getString(R.string.area_msg_cm_square, semiAxisA * Math.PI * semiAxisB * mmPerPixel * mmPerPixel / 100), labelPoint.x, labelPoint.y + textOffset * 1, textPaint);
        canvas.drawText("D1 " + getContext().getString(R.string.distance_msg_cm, mmPerPixel * axisA / 10), labelPoint.x, labelPoint.y + textOffset * 3, textPaint);
        canvas.drawText("D2 " + getContext().getString(R.string.distance_msg_cm, mmPerPixel * axisB / 10), labelPoint.x, labelPoint.y + textOffset * 4, textPaint);
    }

    @Override
    public boolean hitTest(Point point, float width, float height) {
        // Check if a click is within a point's proximity for interaction
        Point mappedPoint = new Point();
        // Same test and handle order as selectPoint, but nothing is selected; true if the tap is
        // within POINT_RADIUS of any of the five handles.
        mapPoint(point, mappedPoint, this.imageWidth, this.imageHeight, width, height);
        return euclideanDistance(pointA, mappedPoint) < POINT_RADIUS ||
                euclideanDistance(pointB, mappedPoint) < POINT_RADIUS ||
                euclideanDistance(pointC, mappedPoint) < POINT_RADIUS ||
                euclideanDistance(pointD, mappedPoint) < POINT_RADIUS ||
                euclideanDistance(centerPoint, mappedPoint) < POINT_RADIUS;
    }

    @Override
    public void moveSelected(int deltaX, int deltaY, int width, int height) {
        // Handle moving a selected point or the entire shape
        if (this.selectedPoint != null) {
            Point delta = new Point();
            // The finger delta is converted the same way as a tap, so it is in stored units.
            mapPoint(new Point(deltaX, deltaY), delta, this.imageWidth, this.imageHeight, width, height);

            // Compared by reference, which works because selectedPoint holds the centerPoint
            // object itself.
            if (this.selectedPoint == this.centerPoint) {
                // Move the entire shape
                this.selectedPoint.set(this.selectedPoint.x + delta.x, this.selectedPoint.y + delta.y);
                this.pointA.set(this.pointA.x + delta.x, this.pointA.y + delta.y);
                this.pointB.set(this.pointB.x + delta.x, this.pointB.y + delta.y);
                this.pointC.set(this.pointC.x + delta.x, this.pointC.y + delta.y);
                this.pointD.set(this.pointD.x + delta.x, this.pointD.y + delta.y);
            } else {
                // Adjust shape based on point movement
                this.selectedPoint.set(this.selectedPoint.x + delta.x, this.selectedPoint.y + delta.y);
                // Recenters the handle on the dragged axis, using integer division.
                this.centerPoint.set(this.selectedPoint.x + (this.pairedPoint.x - this.selectedPoint.x) / 2, this.selectedPoint.y + (this.pairedPoint.y - this.selectedPoint.y) / 2);

                // The dragged axis's new length; below, only its direction and midpoint shape the
                // opposite axis, which keeps initialDistance.
                double currentDistance = euclideanDistance(this.selectedPoint, this.pairedPoint);
                // A zero-length axis has no direction, so the opposite axis stays as it is.
                if (currentDistance == 0) {
                    // Still redraws, so the moved handle and recentred centre show even though the
                    // opposite axis is kept.
                    invalidate();
                    return;
                }
                // |paired − center| is currentDistance/2, so this factor places the intermediate
                // point initialDistance/2 from the center, toward the paired handle.
                double scaleFactor = this.initialDistance / currentDistance;

                Point intermediatePoint = new Point();
                // Example: initialDistance 100, selected (0,0), paired (200,0) → center (100,0),
                // factor 0.5, intermediate (150,0).
                intermediatePoint.set((int) (this.centerPoint.x * (1.0 - scaleFactor) + this.pairedPoint.x * scaleFactor), (int) (this.centerPoint.y * (1.0 - scaleFactor) + this.pairedPoint.y * scaleFactor));

                // sin 90° is 1 and cos 90° is near zero, so this turn maps an offset (x, y) to
                // about (-y, x).
                double rotationSin1 = Math.sin(Math.toRadians(90.0));
                double rotationCos1 = Math.cos(Math.toRadians(90.0));
                Point tempPoint1 = new Point(intermediatePoint);
                tempPoint1.set(tempPoint1.x - this.centerPoint.x, tempPoint1.y - this.centerPoint.y);
                // Rotating that 50-unit offset by 90° and 270° gives (100,50) and (100,−50). The
                // opposite axis stays centered, perpendicular and at its original length, and any
                // earlier tilt or off-center position it had is discarded.
                this.oppositeFirst.set((int) (tempPoint1.x * rotationCos1 - tempPoint1.y * rotationSin1) + this.centerPoint.x, (int) (tempPoint1.x * rotationSin1 + tempPoint1.y * rotationCos1) + this.centerPoint.y);

                // The 270° turn maps (x, y) to about (y, -x), the opposite direction, so the two
                // rebuilt ends sit symmetric about centerPoint.
                double rotationSin2 = Math.sin(Math.toRadians(270.0));
                double rotationCos2 = Math.cos(Math.toRadians(270.0));
                Point tempPoint2 = new Point(intermediatePoint);
                tempPoint2.set(tempPoint2.x - this.centerPoint.x, tempPoint2.y - this.centerPoint.y);
                this.oppositeSecond.set((int) (tempPoint2.x * rotationCos2 - tempPoint2.y * rotationSin2) + this.centerPoint.x, (int) (tempPoint2.x * rotationSin2 + tempPoint2.y * rotationCos2) + this.centerPoint.y);
            }
            // Both kinds of move end here; with nothing selected no handle changes and no redraw
            // is requested.
            invalidate();
        }
    }
}
