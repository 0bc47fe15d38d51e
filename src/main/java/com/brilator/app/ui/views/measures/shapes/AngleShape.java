package com.brilator.app.ui.views.measures.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

/**
 * Finished angle measurement with start, vertex and end points, each of which can be hit, selected
 * and dragged.
 */
public class AngleShape extends MeasureView {
    private Point startPoint;
    private Point vertexPoint;
    private Point endPoint;

    private Point screenStart;
    private Point screenVertex;
    private Point screenEnd;

    private Path arcPath = new Path();
    private float imageWidth;
    private float imageHeight;

    private Paint paint2 = new Paint();

    private Point selectedPoint;

    public AngleShape(final Context context, final Point start, final Point vertex,
                      final Point end, float imageWidth, float imageHeight,
                      float screenWidth, float screenHeight) {
        super(context);
        this.startPoint = new Point();
        this.vertexPoint = new Point();
        this.endPoint = new Point();
        this.screenStart = new Point();
        this.screenVertex = new Point();
        this.screenEnd = new Point();

        // Inputs are mapped with image size first and screen size second; only the mapped points
        // are kept.
        MeasureView.mapToScreen(start, this.startPoint, imageWidth, imageHeight, screenWidth, screenHeight);
        MeasureView.mapToScreen(vertex, this.vertexPoint, imageWidth, imageHeight, screenWidth, screenHeight);
        MeasureView.mapToScreen(end, this.endPoint, imageWidth, imageHeight, screenWidth, screenHeight);
        this.imageHeight = imageHeight;
        this.imageWidth = imageWidth;
    }


    /**
     * Draws a 15 dp-radius arc around vertex and returns the signed angle. startAngle is measured
     * from a ray along +x, and both angles are negated for drawArc.
     */
    private float drawAngleArc(Context context, Canvas canvas, Point firstRefPoint, Point vertex, Point secondRefPoint) {
        float angleDegrees = computeAngle(firstRefPoint, vertex, secondRefPoint);
        float startAngle = computeAngle(new Point(vertex.x+50, vertex.y), vertex, firstRefPoint);
        canvas.drawArc(vertex.x - MeasureView.dpToPx(15, context.getResources()),
                vertex.y - MeasureView.dpToPx(15, context.getResources()),
                vertex.x + MeasureView.dpToPx(15, context.getResources()),
                vertex.y + MeasureView.dpToPx(15, context.getResources()),
                -(startAngle), -angleDegrees, false, paint2);
        return angleDegrees;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Mapped with canvas size first and image size second, the reverse of the constructor. The
        // screen fields are reused on every draw.
        MeasureView.mapToScreen(startPoint, this.screenStart, canvas.getWidth(), canvas.getHeight(), imageWidth, imageHeight);
        MeasureView.mapToScreen(vertexPoint, this.screenVertex, canvas.getWidth(), canvas.getHeight(), imageWidth, imageHeight);
        MeasureView.mapToScreen(endPoint, this.screenEnd, canvas.getWidth(), canvas.getHeight(), imageWidth, imageHeight);

        Paint paint2 = this.paint2;
        // paint2 copies paint on each draw, with stroke style so the arc is not filled.
        paint2.set(paint);
        paint2.setStyle(Paint.Style.STROKE);
        canvas.drawLine(this.screenStart.x, this.screenStart.y, this.screenVertex.x, this.screenVertex.y, paint);
        canvas.drawLine(this.screenStart.x, this.screenStart.y, this.screenEnd.x, this.screenEnd.y, paint);
        canvas.drawCircle(this.screenStart.x, this.screenStart.y, MeasureView.dpToPx(3, getContext().getResources()), highlightPaint);
        canvas.drawCircle(this.screenVertex.x, this.screenVertex.y, MeasureView.dpToPx(3, getContext().getResources()), highlightPaint);
        canvas.drawCircle(this.screenEnd.x, this.screenEnd.y, MeasureView.dpToPx(3, getContext().getResources()), highlightPaint);
        float angleDegrees = drawAngleArc(getContext(), canvas, this.screenVertex, this.screenStart, this.screenEnd);
        drawAngleLabel(canvas, angleDegrees, textPaint, this.screenStart, this.screenVertex);
    }

    /**
     * The label runs along the segment. Its path always starts at the point with the smaller x, so
     * the text reads left to right.
     */
    private void drawAngleLabel(Canvas canvas, float angleDegrees, Paint paint, Point firstPoint, Point secondPoint) {
        arcPath.reset();
        if (firstPoint.x < secondPoint.x) {
            arcPath.moveTo(firstPoint.x, firstPoint.y);
            arcPath.lineTo(secondPoint.x, secondPoint.y);

        } else {
            arcPath.moveTo(secondPoint.x, secondPoint.y);
            arcPath.lineTo(firstPoint.x, firstPoint.y);
        }

        // The magnitude is truncated to whole degrees: -44.9 gives "44°".
        String angleText = String.valueOf((int) Math.abs(angleDegrees)) + "\u00b0";
        // Placed 20 px along the path and 5 px above it.
        canvas.drawTextOnPath(angleText, arcPath, 20, -5, paint);
    }

    /**
     * Signed angle at b from ba to bc via atan2(cross, dot), in (-180, 180]. Example: a (1,0), b
     * (0,0), c (0,1) gives -90.
     */
    private float computeAngle(Point a, Point b, Point c) {
        Point ba = new Point(a.x - b.x, a.y - b.y);
        Point bc = new Point(c.x - b.x, c.y - b.y);

        float angle = (float) Math.toDegrees(Math.atan2(bc.x * ba.y - bc.y * ba.x, bc.x * ba.x + bc.y * ba.y));
        return angle;
    }



    /**
     * True when the mapped touch lies within 50 px of any of the three points.
     */
    @Override
    public boolean hitTest(Point touch, float screenWidth, float screenHeight) {
        Point targetPoint = new Point();
        MeasureView.mapToScreen(touch, targetPoint, imageWidth, imageHeight, screenWidth, screenHeight);
        if (MeasureView.euclideanDistance(this.startPoint, targetPoint) < 50) {
            return true;
        }
        if (MeasureView.euclideanDistance(this.vertexPoint, targetPoint) < 50) {
            return true;
        }
        if (MeasureView.euclideanDistance(this.endPoint, targetPoint) < 50) {
            return true;
        }

        return false;
    }


    /**
     * The delta is mapped the same way as touches. The selected point is changed in place, so the
     * move persists in later draws; nothing moves until selectPoint has matched a point.
     */
    @Override
    public void moveSelected(int dx,int dy, int canvasWidth, int canvasHeight) {
        Point deltaPoint = new Point();
        MeasureView.mapToScreen(new Point(dx, dy), deltaPoint, imageWidth, imageHeight, canvasWidth, canvasHeight);
        if (this.selectedPoint!=null) {
            this.selectedPoint.set(this.selectedPoint.x + deltaPoint.x, this.selectedPoint.y + deltaPoint.y);
            invalidate();
        }
    }

    /**
     * Picks the first point within 50 px, in start, vertex, end order. With no match, the previous
     * selection is kept.
     */
    @Override
    public void selectPoint(Point touch,  float screenWidth, float screenHeight) {
        Point screenPoint = new Point();
        MeasureView.mapToScreen(touch, screenPoint, imageWidth, imageHeight, screenWidth, screenHeight);

        if (MeasureView.euclideanDistance(this.startPoint, screenPoint) < 50) {
            this.selectedPoint = this.startPoint;
        } else if (MeasureView.euclideanDistance(this.vertexPoint, screenPoint) < 50) {
            this.selectedPoint = this.vertexPoint;
        } else if (MeasureView.euclideanDistance(this.endPoint, screenPoint) < 50) {
            this.selectedPoint = this.endPoint;
        }
    }


}
