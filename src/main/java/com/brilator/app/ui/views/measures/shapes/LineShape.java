/*
 * Draws a two-point length measurement as a view whose endpoints live in a fixed stored space of
 * imageWidth by imageHeight, whatever the view size. The constructor maps the given points into
 * that space. hitTest, selectPoint and moveSelected map taps and drag deltas from the current view
 * size into it, and onDraw maps the endpoints back out to the canvas size. selectPoint keeps a
 * reference to one endpoint object, so moveSelected changes that endpoint in place and then asks
 * for a redraw.
 */
package com.brilator.app.ui.views.measures.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.brilator.app.R;

/**
 * A custom view for drawing a line measurement.
 * Supports selecting endpoints and displaying the measured distance.
 */
public class LineShape extends MeasureShape {
    /**
     * Endpoints are in stored space; the screen copies are recomputed on every draw.
     */
    private Path path = new Path();
    private Point startPoint = new Point();
    private Point endPoint = new Point();
    private Point screenStart = new Point();
    private Point screenEnd = new Point();
    /**
     * Refers to startPoint or endPoint itself rather than a copy, so setting it moves that
     * endpoint. It stays null until the first successful selectPoint and is never cleared here.
     */
    private Point selectedPoint;

    private float imageWidth;
    private float imageHeight;
    private float mmPerPixel;
    private Rect textBounds;

    /**
     * Constructor for the LineShape.
     *
     * @param context Context of the application
     * @param start   Starting point of the line
     * @param end     Ending point of the line
     * @param imageWidth  Width of the space the points are stored in
     * @param imageHeight  Height of the space the points are stored in
     * @param screenWidth Width the given points refer to
     * @param screenHeight Height the given points refer to
     * @param mmPerPixel Scale factor for the measured length
     */
    public LineShape(Context context, Point start, Point end, float imageWidth, float imageHeight, float screenWidth, float screenHeight, float mmPerPixel) {
        super(context);
        // Example: a start of (500,200) given for a 1000x800 screen with a 500x400 stored space is
        // kept as (250,100).
        mapPoint(start, this.startPoint, imageWidth, imageHeight, screenWidth, screenHeight);
        mapPoint(end, this.endPoint, imageWidth, imageHeight, screenWidth, screenHeight);

        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.mmPerPixel = mmPerPixel;

        textBounds = new Rect();
    }

    @Override
    public boolean hitTest(Point point, float width, float height) {
        // Check if the touch is near either endpoint of the line
        Point mappedPoint = new Point();
        mapPoint(point, mappedPoint, this.imageWidth, this.imageHeight, width, height);
        // POINT_RADIUS is compared in stored units, so the grab radius on screen grows with the
        // view: with a stored width of 500 shown 1000 wide, 50 units span about 100 pixels across.
        return (euclideanDistance(startPoint, mappedPoint) < POINT_RADIUS) || (euclideanDistance(endPoint, mappedPoint) < POINT_RADIUS);
    }

    @Override
    public void selectPoint(Point point, float width, float height) {
        // Select one of the line endpoints based on the touch location
        Point mappedPoint = new Point();
        mapPoint(point, mappedPoint, this.imageWidth, this.imageHeight, width, height);
        // Start is checked first, so it wins when both endpoints are within POINT_RADIUS.
        if (euclideanDistance(this.startPoint, mappedPoint) < POINT_RADIUS) {
            this.selectedPoint = this.startPoint;
        } else if (euclideanDistance(this.endPoint, mappedPoint) < POINT_RADIUS) {
            this.selectedPoint = this.endPoint;
        }
    }

    /**
     * A float divided by an int stays float, so a vertical line yields infinity and coincident
     * endpoints yield NaN.
     */
    public float getSlope() {
        // Calculate the slope of the line
        return (float) (endPoint.y - startPoint.y) / (endPoint.x - startPoint.x);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Map the start and end points to screen coordinates
        mapPoint(startPoint, this.screenStart, canvas.getWidth(), canvas.getHeight(), this.imageWidth, this.imageHeight);
        mapPoint(endPoint, this.screenEnd, canvas.getWidth(), canvas.getHeight(), this.imageWidth, this.imageHeight);

        // Draw the line
        canvas.drawLine(this.screenStart.x, this.screenStart.y, this.screenEnd.x, this.screenEnd.y, paint);

        // Highlight the endpoints
        canvas.drawCircle(this.screenStart.x, this.screenStart.y, dpToPx(3.0f, getContext().getResources()), this.highlightPaint);
        canvas.drawCircle(this.screenEnd.x, this.screenEnd.y, dpToPx(3.0f, getContext().getResources()), this.highlightPaint);

        // Build a path running left to right along the line
        this.path.reset();
        if (this.screenStart.x < this.screenEnd.x) {
            this.path.moveTo(this.screenStart.x, this.screenStart.y);
            this.path.lineTo(this.screenEnd.x, this.screenEnd.y);
        } else {
            this.path.moveTo(this.screenEnd.x, this.screenEnd.y);
            this.path.lineTo(this.screenStart.x, this.screenStart.y);
        }

        // Determine text positioning
        int isStartBelowEnd = (this.screenStart.y > this.screenEnd.y) ? 1 : 0;
        textPaint.getTextBounds("0", 0, 1, textBounds);
        // A start below the end pushes the label down by one digit height plus two stroke widths;
        // otherwise it is lifted two stroke widths above the midpoint. The bounds of the single
        // digit 0 supply the text height.
        int textOffset = (isStartBelowEnd != 0) ? (int) (textBounds.height() + paint.getStrokeWidth() * 2) : (int) -(paint.getStrokeWidth() * 2);

        // Calculate midpoint for text labeling
        Point midPoint = new Point((this.screenStart.x + this.screenEnd.x) / 2, (this.screenStart.y + this.screenEnd.y) / 2);
        // Measured between stored points, so it is independent of view size.
        double distanceCm = mmPerPixel * euclideanDistance(startPoint, endPoint) / 10.0f;

        // Draw the distance text
        canvas.drawText(getContext().getString(R.string.distance_msg_cm, distanceCm), midPoint.x + 5, midPoint.y + textOffset, textPaint);
    }

    @Override
    public void moveSelected(int deltaX, int deltaY, int width, int height) {
        // Adjust the selected point's position
        Point delta = new Point();
        // The delta is converted even with nothing selected; only a selected endpoint moves.
        mapPoint(new Point(deltaX, deltaY), delta, this.imageWidth, this.imageHeight, width, height);

        if (this.selectedPoint != null) {
            // Because selectedPoint refers to an endpoint, this edits startPoint or endPoint
            // directly, and invalidate makes onDraw remap it.
            this.selectedPoint.set(this.selectedPoint.x + delta.x, this.selectedPoint.y + delta.y);
            invalidate();
        }
    }
}
