/*
 * Holds a finished arrow with two endpoints and redraws it at any canvas size. The constructor
 * maps the screen endpoints against the image and screen sizes into stored points, and onDraw maps
 * them back to the canvas on every draw. It draws the shaft, a dot at the start and a two-wing
 * head at the end. Editing goes through selectPoint, which picks an endpoint, and then
 * moveSelected, which shifts that same stored Point; hitTest tests both ends without selecting.
 */
package com.brilator.app.ui.views.measures.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;

public class ArrowShape extends MeasureShape {

    private Point startPoint;
    private Point endPoint;

    /**
     * Canvas-space copies, recomputed on every onDraw from the stored points.
     */
    private Point screenStart;
    private Point screenEnd;
    private Path arrowPath = new Path();
    private float imageWidth;
    private float imageHeight;

    /**
     * Refers to startPoint or endPoint itself, so moving it edits the arrow; it stays null until a
     * touch lands near an end.
     */
    private Point selectedPoint;

    public ArrowShape(final Context context, final Point start, final Point end,
                      float imageWidth, float imageHeight, float screenWidth,
                      float screenHeight) {
        super(context);
        // New points are filled in here so the caller's Point objects are not kept.
        this.startPoint = new Point();
        this.endPoint = new Point();
        this.screenStart = new Point();
        this.screenEnd = new Point();

        MeasureShape.mapPoint(start, this.startPoint, imageWidth, imageHeight, screenWidth, screenHeight);
        MeasureShape.mapPoint(end, this.endPoint, imageWidth, imageHeight, screenWidth, screenHeight);
        this.imageHeight = imageHeight;
        this.imageWidth = imageWidth;
    }


    @Override
    public boolean hitTest(Point touch, float screenWidth, float screenHeight) {
        Point targetPoint = new Point();
        // The touch is mapped the same way as the constructor's points, then compared with each
        // end against POINT_RADIUS.
        MeasureShape.mapPoint(touch, targetPoint, imageWidth, imageHeight, screenWidth, screenHeight);
        if (MeasureShape.euclideanDistance(this.startPoint, targetPoint) < POINT_RADIUS) {
            return true;
        }
        if (MeasureShape.euclideanDistance(this.endPoint, targetPoint) < POINT_RADIUS) {
            return true;
        }

        return false;
    }

    @Override
    public void selectPoint(Point touch, float screenWidth, float screenHeight) {
        Point mappedPoint = new Point();
        MeasureShape.mapPoint(touch, mappedPoint, imageWidth, imageHeight, screenWidth, screenHeight);

        // The start wins when both ends are in range; with no match the earlier selection is kept.
        if (MeasureShape.euclideanDistance(this.startPoint, mappedPoint) < POINT_RADIUS) {
            this.selectedPoint = this.startPoint;
        } else if (MeasureShape.euclideanDistance(this.endPoint, mappedPoint) < POINT_RADIUS) {
            this.selectedPoint = this.endPoint;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The size pairs are swapped relative to the constructor, which turns the stored ends into
        // canvas coordinates.
        MeasureShape.mapPoint(startPoint, this.screenStart, canvas.getWidth(), canvas.getHeight(), imageWidth, imageHeight);
        MeasureShape.mapPoint(endPoint, this.screenEnd, canvas.getWidth(), canvas.getHeight(), imageWidth, imageHeight);
        canvas.drawLine(this.screenStart.x, this.screenStart.y, this.screenEnd.x, this.screenEnd.y, paint);
        // Only the start gets a dot; the end is marked by the arrow head.
        canvas.drawCircle(this.screenStart.x, this.screenStart.y, MeasureShape.dpToPx(3, getContext().getResources()), highlightPaint);

        // arrow head: two wings at 160° and 200° from the shaft direction
        arrowPath.reset();
        int endX = this.screenEnd.x;
        int endY = this.screenEnd.y;
        int startX = this.screenStart.x;
        int startY = this.screenStart.y;
        // Shaft direction from start to end in canvas coordinates. If the two ends coincide,
        // atan2(0,0) is 0 and the head opens to the left.
        double arrowAngle = Math.atan2(endY - startY, endX - startX);
        // The wing length is 30 canvas pixels, not dp, so the head does not scale with screen
        // density.
        int arrowLength = 30;
        double firstWing = arrowAngle + 2.792526803190927;
        double secondWing = firstWing + 0.6981317007977318;
        arrowPath.moveTo(endX, endY);
        // For a shaft from (0,0) to (100,0), the first wing ends at (71,10) and the second at
        // (71,-10), since the int cast truncates 71.8 and ±10.26.
        arrowPath.lineTo((int) (Math.cos(firstWing) * arrowLength + endX),
                (int) (Math.sin(firstWing) * arrowLength + endY));
        arrowPath.moveTo(endX, endY);
        arrowPath.lineTo((int) (Math.cos(secondWing) * arrowLength + endX),
                (int) (Math.sin(secondWing) * arrowLength + endY));
        canvas.drawPath(arrowPath, highlightPaint);
    }


    @Override
    public void moveSelected(int dx,int dy, int canvasWidth, int canvasHeight) {
        Point deltaPoint = new Point();
        // The delta is mapped like a point and added to the selected end; with no selection
        // nothing moves.
        MeasureShape.mapPoint(new Point(dx, dy), deltaPoint, imageWidth, imageHeight, canvasWidth, canvasHeight);
        if (this.selectedPoint!=null) {
            this.selectedPoint.set(this.selectedPoint.x + deltaPoint.x, this.selectedPoint.y + deltaPoint.y);
            invalidate();
        }
    }


}
