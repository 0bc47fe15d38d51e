/*
 * Base view for draggable measurement overlays: it owns the paints, turns a touch gesture into
 * calls on the subclass that depend on the mode, and supplies static geometry helpers. On
 * ACTION_DOWN in delete mode a hit removes the view from its parent. In edit mode a hit calls
 * selectPoint and starts a drag, and each later ACTION_MOVE passes the raw movement since the
 * previous event to moveSelected until ACTION_UP. The mode setters recolour highlightPaint, which
 * subclasses use for their handles, and request a redraw.
 */
package com.brilator.app.ui.views.measures.shapes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.brilator.app.R;

/**
 * Abstract base class for various measurement views.
 * Provides utility methods and shared fields for drawing and interacting with measurement data.
 */
public abstract class MeasureShape extends View {
    /** Edit mode for the view */
    protected enum EditMode {
        DELETE_MODE,
        EDIT_MODE,
        NO_MODE
    }

    protected Paint highlightPaint;
    protected EditMode mode;
    protected Paint paint;
    protected Paint textPaint;

    /**
     * Drag state kept between touch events: dragging is set by a hit in edit mode and cleared on
     * ACTION_UP, and lastRawX and lastRawY hold the previous event's screen position.
     */
    private boolean dragging = false;
    private float deltaX;
    private float deltaY;
    private float lastRawX;
    private float lastRawY;

    // constant shared by MeasureShapes
    static final double POINT_RADIUS = 50;

    /**
     * Constructor for MeasureShape.
     *
     * @param context Context of the application
     */
    public MeasureShape(Context context) {
        super(context);
        initPaints();
    }

    /**
     * Converts a dp value to px based on device display metrics.
     * @param dp The value in dp.
     * @param resources Resources object for accessing display metrics.
     * @return The converted value in px.
     */
    public static float dpToPx(float dp, Resources resources) {
        // COMPLEX_UNIT_DIP scales by the display density, so 3 dp at a density of 2.0 gives 6 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * Computes the distance between two points.
     * @param p1 First point.
     * @param p2 Second point.
     * @return The distance.
     */
    public static double pointGap(Point p1, Point p2) {
        // The differences are taken in int and then widened; (0,0) and (3,4) give 5.0, the same
        // result as euclideanDistance.
        double yDiff = p1.y - p2.y;
        double xDiff = p1.x - p2.x;
        return Math.sqrt(xDiff * xDiff + yDiff * yDiff);
    }

    /**
     * Calculates the Euclidean distance between two points.
     * @param p1 First point.
     * @param p2 Second point.
     * @return The Euclidean distance.
     */
    public static double euclideanDistance(Point p1, Point p2) {
        // The int subtractions happen before Math.pow widens them; identical points give 0.0.
        return Math.sqrt(Math.pow(p1.x - p2.x, 2.0) + Math.pow(p1.y - p2.y, 2.0));
    }

    /**
     * Calculates the angle in degrees between two points.
     * @param p1 First point.
     * @param p2 Second point.
     * @return The angle in degrees.
     */
    public static float angleBetween(Point p1, Point p2) {
        // The y difference is reversed because screen y grows downward, so counterclockwise on
        // screen is positive. Example: p2 right of p1 → 0°, p2 directly above → 90°.
        return (float) Math.toDegrees(Math.atan2(p1.y - p2.y, p2.x - p1.x));
    }

    /**
     * Rotates a point around a given center by a specified angle.
     * @param point Point to rotate (modified in place).
     * @param center Center of rotation.
     * @param degrees Angle of rotation in degrees.
     */
    public static void rotatePoint(Point point, Point center, float degrees) {
        // Modifies point in place; positive degrees turn clockwise on screen. Each call truncates
        // toward zero, so repeated rotations can drift by a unit.
        point.set(point.x - center.x, point.y - center.y);
        // Example: (10,0) rotated about (0,0) by 90 degrees gives x = 10·cos 90°, about 6e-16 and
        // truncated to 0, and y = 10, so (0,10), which lies below the center on screen.
        double cosTheta = Math.cos(Math.toRadians(degrees));
        double sinTheta = Math.sin(Math.toRadians(degrees));
        point.set((int) (point.x * cosTheta - point.y * sinTheta) + center.x,
                (int) (point.x * sinTheta + point.y * cosTheta) + center.y);
    }

    /**
     * Converts a coordinate from one scale to another.
     * @param value Coordinate value.
     * @param toSize Size of the target axis.
     * @param fromSize Size of the original axis.
     * @return The converted coordinate.
     */
    private static int scaleCoordinate(float value, float toSize, float fromSize) {
        // The multiply comes before the divide, both in float, then the result truncates toward
        // zero. A zero fromSize yields an infinity, which the int cast clamps to the int limits,
        // or NaN when value is also zero, which the cast turns into 0.
        return (int) ((toSize * value) / fromSize);
    }

    /**
     * Maps a point from one coordinate system to another.
     * @param original Original point.
     * @param target Resulting point in the new coordinate system (modified in place).
     * @param toWidth Width of the new coordinate system.
     * @param toHeight Height of the new coordinate system.
     * @param fromWidth Width of the original coordinate system.
     * @param fromHeight Height of the original coordinate system.
     */
    public static void mapPoint(Point original, Point target, float toWidth, float toHeight, float fromWidth, float fromHeight) {
        // Example: (250,100) with new size 1000/800 and original size 500/400 gives (500,200).
        // Swapping the two sizes inverts the mapping, as onDraw does: (500,200) back to
        // (250,100).
        target.set(scaleCoordinate(original.x, toWidth, fromWidth),
                scaleCoordinate(original.y, toHeight, fromHeight));
    }

    /**
     * Computes the slope of the line formed by two points.
     * @param p1 First point.
     * @param p2 Second point.
     * @return The slope of the line.
     */
    public static float slopeOf(Point p1, Point p2) {
        // The cast applies to the int numerator, so the division is in float: (0,0) to (2,1) gives
        // 0.5, and equal x values give infinity or NaN.
        return (float) (p2.y - p1.y) / (p2.x - p1.x);
    }

    /**
     * Initializes paint objects used for drawing.
     */
    private void initPaints() {
        paint = new Paint();
        paint.setAntiAlias(true);
        // The 1 dp stroke width is also read by LineShape to offset its label from the line.
        paint.setStrokeWidth(dpToPx(1.0f, getResources()));
        paint.setColor(ContextCompat.getColor(getContext(), R.color.measureColor));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // An independent copy, so the mode colours set later never change paint.
        highlightPaint = new Paint(paint);

        textPaint = new Paint();
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
        textPaint.setTextSize(dpToPx(11.0f, this.getResources()));
        textPaint.setAntiAlias(true);
    }

    // Abstract methods to be implemented by subclasses
    public abstract void moveSelected(int dx, int dy, int width, int height);
    /**
     * All three take the view's current width and height so subclasses can map taps and deltas
     * from view pixels into their stored coordinates. onTouchEvent calls selectPoint only after
     * hitTest returns true.
     */
    public abstract boolean hitTest(Point tapPoint, float width, float height);
    public abstract void selectPoint(Point tapPoint, float width, float height);

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Track finger movement since the previous event
        deltaX = lastRawX - motionEvent.getRawX();
        deltaY = lastRawY - motionEvent.getRawY();
        // Updating on every event, ACTION_DOWN included, resets the baseline at the start of each
        // gesture, so the first MOVE measures from the touch-down position. Raw values are screen
        // coordinates and are not affected by where the view sits.
        lastRawX = motionEvent.getRawX();
        lastRawY = motionEvent.getRawY();

        // mode is null until a setter runs, so taps are ignored before that.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // getX and getY are relative to the view, unlike the raw values used for deltas, which
            // matches the width and height passed to hitTest.
            Point tapPoint = new Point((int) motionEvent.getX(), (int) motionEvent.getY());
            if (mode == EditMode.DELETE_MODE) {
                if (this.hitTest(tapPoint, getWidth(), getHeight())) {
                    ViewGroup parent = (ViewGroup) getParent();
                    // Requires the parent to be a ViewGroup.
                    parent.removeView(this);
                    return true;
                }
            } else if (mode == EditMode.EDIT_MODE) {
                // hitTest first guarantees selectPoint finds a handle, since both use the same
                // tests.
                if (this.hitTest(tapPoint, getWidth(), getHeight())) {
                    selectPoint(tapPoint, getWidth(), getHeight());
                    dragging = true;
                    return true;
                }
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            if (dragging) {
                // The int cast truncates fractional raw movement, so each event moves by whole
                // pixels.
                moveSelected((int) -deltaX, (int) -deltaY, getWidth(), getHeight());
            }
            // MOVE is consumed even when not dragging.
            return true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            dragging = false;
            return true;
        }
        // Returning false on a DOWN that hits nothing stops further events of that gesture
        // reaching this view, leaving the touch to the views beneath.
        return false;
    }

    /**
     * Sets the measurement view to edit mode.
     * Highlight paint changes to indicate the mode.
     */
    public void setEditMode() {
        mode = EditMode.EDIT_MODE;
        highlightPaint.setColor(ContextCompat.getColor(getContext(), R.color.okColor));
        // Only drawing reads highlightPaint, so without this redraw the new colour would appear
        // only on the next unrelated redraw.
        invalidate();
    }

    /**
     * Sets the measurement view to delete mode.
     * Highlight paint changes to indicate the mode.
     */
    public void setDeleteMode() {
        mode = EditMode.DELETE_MODE;
        highlightPaint.setColor(ContextCompat.getColor(getContext(), R.color.errorColor));
        invalidate();
    }

    /**
     * Sets the measurement view to no-edit mode.
     * Highlight paint changes to indicate the mode.
     */
    public void setNoMode() {
        mode = EditMode.NO_MODE;
        // measureColor is also the colour of paint, so with no mode the handles match the line.
        highlightPaint.setColor(ContextCompat.getColor(getContext(), R.color.measureColor));
        invalidate();
    }
}
