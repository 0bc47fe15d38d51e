/*
 * Holds a finished three-point angle and redraws it at any canvas size. The constructor maps the
 * screen taps against the image and screen sizes into stored points, and onDraw maps them back to
 * the canvas each time. It then draws both arms, the three dots, an arc at the vertex and a degree
 * label along the vertex–start arm. Editing goes through selectPoint, which picks one stored
 * point, and then moveSelected, which shifts it; hitTest checks the same points without changing
 * the selection.
 */
package com.brilator.app.ui.views.measures.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

public class AngleShape extends MeasureShape {
    private Point vertexPoint;
    private Point startPoint;
    private Point endPoint;

    private Point screenVertex;
    private Point screenStart;
    private Point screenEnd;

    private Path labelPath = new Path();
    private float imageWidth;
    private float imageHeight;

    /**
     * Reset from paint on every onDraw, so changes made to paint carry over to the arc.
     */
    private Paint arcPaint = new Paint();

    /**
     * Refers to one of the three stored points, not a copy, so moving it reshapes the angle; it
     * stays null until selectPoint finds a match.
     */
    private Point selectedPoint;

    public AngleShape(final Context context, final Point vertex, final Point start,
                      final Point end, float imageWidth, float imageHeight,
                      float screenWidth, float screenHeight) {
        super(context);
        // New points are filled in here, so the caller's Point objects are not kept; the angle
        // tool clears its own references right after building this.
        this.vertexPoint = new Point();
        this.startPoint = new Point();
        this.endPoint = new Point();
        this.screenVertex = new Point();
        this.screenStart = new Point();
        this.screenEnd = new Point();

        MeasureShape.mapPoint(vertex, this.vertexPoint, imageWidth, imageHeight, screenWidth, screenHeight);
        MeasureShape.mapPoint(start, this.startPoint, imageWidth, imageHeight, screenWidth, screenHeight);
        MeasureShape.mapPoint(end, this.endPoint, imageWidth, imageHeight, screenWidth, screenHeight);
        this.imageHeight = imageHeight;
        this.imageWidth = imageWidth;
    }


    private float drawAngleArc(Context context, Canvas canvas, Point firstRefPoint, Point vertex, Point secondRefPoint) {
        float angleDegrees = computeAngle(firstRefPoint, vertex, secondRefPoint);
        // startAngle is the direction of the first arm, measured from a point 50 px to the right
        // of the vertex, which means from the positive x axis.
        float startAngle = computeAngle(new Point(vertex.x+50, vertex.y), vertex, firstRefPoint);
        // The arc box reaches 15 dp each way from the vertex. Both angles are negated because
        // computeAngle is counterclockwise on screen while drawArc sweeps clockwise. For example,
        // vertex (0,0), start (10,0) and end (0,10) give startAngle 0 and angleDegrees -90, so the
        // arc sweeps 90° from the start arm down to the end arm.
        canvas.drawArc(vertex.x - MeasureShape.dpToPx(15, context.getResources()),
                vertex.y - MeasureShape.dpToPx(15, context.getResources()),
                vertex.x + MeasureShape.dpToPx(15, context.getResources()),
                vertex.y + MeasureShape.dpToPx(15, context.getResources()),
                -(startAngle), -angleDegrees, false, arcPaint);
        return angleDegrees;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The size pairs are swapped relative to the constructor, which turns the stored points
        // into the screen points used below.
        MeasureShape.mapPoint(vertexPoint, this.screenVertex, canvas.getWidth(), canvas.getHeight(), imageWidth, imageHeight);
        MeasureShape.mapPoint(startPoint, this.screenStart, canvas.getWidth(), canvas.getHeight(), imageWidth, imageHeight);
        MeasureShape.mapPoint(endPoint, this.screenEnd, canvas.getWidth(), canvas.getHeight(), imageWidth, imageHeight);

        // arcPaint copies paint on each draw, with stroke style so the arc is not filled.
        arcPaint.set(paint);
        arcPaint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(this.screenVertex.x, this.screenVertex.y, this.screenStart.x, this.screenStart.y, paint);
        canvas.drawLine(this.screenVertex.x, this.screenVertex.y, this.screenEnd.x, this.screenEnd.y, paint);
        canvas.drawCircle(this.screenVertex.x, this.screenVertex.y, MeasureShape.dpToPx(3, getContext().getResources()), highlightPaint);
        canvas.drawCircle(this.screenStart.x, this.screenStart.y, MeasureShape.dpToPx(3, getContext().getResources()), highlightPaint);
        canvas.drawCircle(this.screenEnd.x, this.screenEnd.y, MeasureShape.dpToPx(3, getContext().getResources()), highlightPaint);
        // The signed angle returned by the arc is reused for the label, so the two always agree.
        float angleDegrees = drawAngleArc(getContext(), canvas, this.screenStart, this.screenVertex, this.screenEnd);
        drawAngleLabel(canvas, angleDegrees, textPaint, this.screenVertex, this.screenStart);
    }

    private void drawAngleLabel(Canvas canvas, float angleDegrees, Paint paint, Point firstPoint, Point secondPoint) {
        labelPath.reset();
        // The path always runs left to right so drawTextOnPath does not draw the label upside
        // down; the text sits 20 px along it and 5 px above it.
        if (firstPoint.x < secondPoint.x) {
            labelPath.moveTo(firstPoint.x, firstPoint.y);
            labelPath.lineTo(secondPoint.x, secondPoint.y);

        } else {
            labelPath.moveTo(secondPoint.x, secondPoint.y);
            labelPath.lineTo(firstPoint.x, firstPoint.y);
        }

        // Drops the sign and truncates, so -89.7 becomes "89°".
        String angleText = String.valueOf((int) Math.abs(angleDegrees)) + "\u00b0";
        canvas.drawTextOnPath(angleText, labelPath, 20, -5, paint);
    }

    private float computeAngle(Point a, Point b, Point c) {
        Point ba = new Point(a.x - b.x, a.y - b.y);
        Point bc = new Point(c.x - b.x, c.y - b.y);

        // atan2(cross, dot) gives the signed angle from BA to BC, between -180 and 180. For
        // example, b (0,0), a (10,0) and c (0,10) give cross -100 and dot 0, so the result is -90.
        return (float) Math.toDegrees(Math.atan2(bc.x * ba.y - bc.y * ba.x, bc.x * ba.x + bc.y * ba.y));
    }



    @Override
    public boolean hitTest(Point touch, float screenWidth, float screenHeight) {
        Point targetPoint = new Point();
        // The touch is mapped with the constructor's size order so it is in the same space as the
        // stored points; a match on any of the three returns true.
        MeasureShape.mapPoint(touch, targetPoint, imageWidth, imageHeight, screenWidth, screenHeight);
        if (MeasureShape.euclideanDistance(this.vertexPoint, targetPoint) < POINT_RADIUS) {
            return true;
        }
        if (MeasureShape.euclideanDistance(this.startPoint, targetPoint) < POINT_RADIUS) {
            return true;
        }
        if (MeasureShape.euclideanDistance(this.endPoint, targetPoint) < POINT_RADIUS) {
            return true;
        }

        return false;
    }


    @Override
    public void moveSelected(int dx,int dy, int canvasWidth, int canvasHeight) {
        Point deltaPoint = new Point();
        // The drag delta is mapped like a point and added to the selected point; with no selection
        // the call does nothing.
        MeasureShape.mapPoint(new Point(dx, dy), deltaPoint, imageWidth, imageHeight, canvasWidth, canvasHeight);
        if (this.selectedPoint!=null) {
            this.selectedPoint.set(this.selectedPoint.x + deltaPoint.x, this.selectedPoint.y + deltaPoint.y);
            invalidate();
        }
    }

    /**
     * Picks the first point within 50 px, in vertex, start, end order. With no match, the previous
     * selection is kept.
     */
    @Override
    public void selectPoint(Point touch,  float screenWidth, float screenHeight) {
        Point mappedPoint = new Point();
        MeasureShape.mapPoint(touch, mappedPoint, imageWidth, imageHeight, screenWidth, screenHeight);

        if (MeasureShape.euclideanDistance(this.vertexPoint, mappedPoint) < POINT_RADIUS) {
            this.selectedPoint = this.vertexPoint;
        } else if (MeasureShape.euclideanDistance(this.startPoint, mappedPoint) < POINT_RADIUS) {
            this.selectedPoint = this.startPoint;
        } else if (MeasureShape.euclideanDistance(this.endPoint, mappedPoint) < POINT_RADIUS) {
            this.selectedPoint = this.endPoint;
        }
    }


}
