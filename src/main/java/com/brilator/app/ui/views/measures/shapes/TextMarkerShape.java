/*
 * Shows a text label attached to a single draggable anchor, which is kept in a stored space of
 * imageWidth by imageHeight. The constructor maps the anchor into that space. Taps and drag deltas
 * are mapped from the view size into it, and onDraw maps the anchor out to the canvas before
 * drawing a dot and the label. selectPoint makes selectedPoint refer to anchorPoint itself, so
 * moveSelected shifts the anchor in place and redraws.
 */
package com.brilator.app.ui.views.measures.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;

/**
 * A custom view for displaying a text marker with an anchor point.
 * Supports interaction such as moving the text marker and updating its label.
 */
public class TextMarkerShape extends MeasureShape {
    /**
     * The anchor is in stored space; screenAnchor is recomputed on every draw.
     */
    private Point screenAnchor = new Point();
    private Point anchorPoint = new Point();
    /**
     * Null until the first successful selectPoint, then the same object as anchorPoint; it is
     * never reset here.
     */
    private Point selectedPoint;
    private String labelText;
    private float imageWidth;
    private float imageHeight;

    /**
     * Constructor for the TextMarkerShape.
     *
     * @param context Context of the application
     * @param anchor  The anchor point for the marker
     * @param text    The initial text for the marker
     * @param imageWidth  Width of the space the points are stored in
     * @param imageHeight  Height of the space the points are stored in
     * @param screenWidth Width the given point refers to
     * @param screenHeight Height the given point refers to
     */
    public TextMarkerShape(Context context, Point anchor, String text, float imageWidth, float imageHeight, float screenWidth, float screenHeight) {
        super(context);
        // Example: an anchor of (300,120) given for a 600x480 screen with a 300x240 stored space
        // is kept as (150,60).
        mapPoint(anchor, this.anchorPoint, imageWidth, imageHeight, screenWidth, screenHeight);

        // Only the stored size is kept; the screen size passed in is used just for this first
        // mapping, and later calls supply the view size.
        this.imageHeight = imageHeight;
        this.imageWidth = imageWidth;
        this.labelText = text;
    }

    @Override
    public boolean hitTest(Point point, float width, float height) {
        // Check if the tap point is near the anchor point
        Point mappedPoint = new Point();
        mapPoint(point, mappedPoint, this.imageWidth, this.imageHeight, width, height);
        // The radius is in stored units, so its size on screen scales with the view.
        return euclideanDistance(anchorPoint, mappedPoint) < POINT_RADIUS;
    }

    @Override
    public void selectPoint(Point point, float width, float height) {
        // Select the anchor point of the text marker
        Point mappedPoint = new Point();
        mapPoint(point, mappedPoint, this.imageWidth, this.imageHeight, width, height);
        // The anchor is the only handle, so this matches exactly when hitTest does.
        if (euclideanDistance(this.anchorPoint, mappedPoint) < POINT_RADIUS) {
            // Assigning the reference rather than a copy is what lets moveSelected edit
            // anchorPoint.
            this.selectedPoint = this.anchorPoint;
        }
    }

    /**
     * The text baseline starts at the anchor's center, so the label begins on the dot.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Map the anchor point to screen coordinates
        mapPoint(this.anchorPoint, this.screenAnchor, canvas.getWidth(), canvas.getHeight(), this.imageWidth, this.imageHeight);

        // Draw the anchor circle
        canvas.drawCircle(this.screenAnchor.x, this.screenAnchor.y, dpToPx(3.0f, getContext().getResources()), this.highlightPaint);

        // Draw the text near the anchor
        canvas.drawText(this.labelText, this.screenAnchor.x, this.screenAnchor.y, this.textPaint);
    }

    /**
     * Updates the text of the marker.
     *
     * @param newText The new text to display
     */
    public void setText(String newText) {
        // The new label shows on the next redraw; this method does not request one.
        this.labelText = newText;
    }

    @Override
    public void moveSelected(int deltaX, int deltaY, int width, int height) {
        // Adjust the selected point's position
        Point delta = new Point();
        // The delta is converted into stored units like a tap; only a selected anchor moves.
        mapPoint(new Point(deltaX, deltaY), delta, this.imageWidth, this.imageHeight, width, height);

        if (this.selectedPoint != null) {
            // Example: a drag of (20,10) on a 600x480 view over a 300x240 stored space moves the
            // anchor by (10,5), and invalidate then makes onDraw remap it.
            this.selectedPoint.set(this.selectedPoint.x + delta.x, this.selectedPoint.y + delta.y);
            invalidate();
        }
    }
}
