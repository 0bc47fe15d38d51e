/*
 * Draws a magnifier over the measuring views. While a touch point and a background bitmap are both
 * set, it fills a square around the finger with an enlarged crop of the bitmap, outlines it and
 * marks the finger with a dot. The base class's onDraw runs first, so the magnifier is painted on
 * top. setBackgroundBitmap has to be called before any magnifier shows, and it also supplies the
 * bitmap sizes that the angle tool reads.
 */
package com.brilator.app.ui.views.measures;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.brilator.app.ui.views.measures.shapes.MeasureShape;

public abstract class MagnifiedMeasureView extends BaseMeasureView {

    protected Bitmap backgroundBitmap;
    /**
     * Millimetres per pixel; it stays 0.1 until setMmPerPixel replaces it.
     */
    protected float mmPerPixel = 1F / 10;
    /**
     * These are reused on every draw: magnifierCenter holds currentPoint mapped to the bitmap
     * size, sourceRect holds the bitmap crop and magnifierRect holds the on-screen box.
     */
    private Point magnifierCenter = new Point();
    private Rect sourceRect = new Rect();
    private Rect magnifierRect = new Rect();

    public MagnifiedMeasureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (backgroundBitmap == null || currentPoint == null) {
            return;
        }

        final int rectHalf = (int) MeasureShape.dpToPx(100F, this.getResources());  // half size of the magnifier box

        // Bitmap pixels per canvas pixel, taken from the heights only and applied to both axes
        // below.
        final float scale = (float) backgroundBitmap.getHeight() / (float) canvas.getHeight();
        MeasureShape.mapPoint(currentPoint, magnifierCenter, backgroundBitmap.getWidth(),
                backgroundBitmap.getHeight(), canvas.getWidth(), canvas.getHeight());

        // The box is 200 dp square around the finger and is clipped at the canvas edges, so near
        // an edge it shrinks on that side.
        final int left = Math.max(currentPoint.x - rectHalf, 0);
        final int top = Math.max(currentPoint.y - rectHalf, 0);
        final int right = Math.min(currentPoint.x + rectHalf, canvas.getWidth());
        final int bottom = Math.min(currentPoint.y + rectHalf, canvas.getHeight());

        magnifierRect.set(left, top, right, bottom);

        final int offsetLeft = (int) (left * scale);
        final int offsetRight = (int) (right * scale);
        final int offsetTop = (int) (top * scale);
        final int offsetBottom = (int) (bottom * scale);

        final double rectWidth = offsetRight - offsetLeft;
        final double rectHeight = offsetBottom - offsetTop;

        // Where the mapped touch sits inside the scaled box, as a fraction from 0 to 1 on each
        // axis.
        final double topScaleFactor = (magnifierCenter.y - offsetTop) / rectHeight;
        final double leftScaleFactor = (magnifierCenter.x - offsetLeft) / rectWidth;

        final double offsetWidth = rectWidth * 0.5;    // half of the source width
        final double offsetHeight = rectHeight * 0.5;  // half of the source height

        // Each side moves in by a share of half the box, and the two shares add to one half, so
        // the crop is half the box size and is drawn at 2x. For example, a 400 px wide box with
        // leftScaleFactor 0.5 crops from offsetLeft+100 to offsetRight-100, and clipping shifts
        // the crop by the factor.
        sourceRect.set(
                (int) (offsetLeft + (offsetWidth * leftScaleFactor)),
                (int) (offsetTop + (offsetHeight * topScaleFactor)),
                (int) (offsetRight - (offsetWidth * (1.0 - leftScaleFactor))),
                (int) (offsetBottom - (offsetHeight * (1.0 - topScaleFactor)))
        );

        canvas.drawBitmap(backgroundBitmap, sourceRect, magnifierRect, null);
        canvas.drawRect(magnifierRect, strokePaint);
        canvas.drawCircle(currentPoint.x, currentPoint.y, MeasureShape.dpToPx(3, getResources()), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setBackgroundBitmap(Bitmap backgroundBitmap) {
        this.backgroundBitmap = backgroundBitmap;
    }

    public void setMmPerPixel(float mmPerPixel) {
        this.mmPerPixel = mmPerPixel;
    }


    /**
     * Sets the point that onDraw magnifies; a null point hides the magnifier.
     */
    protected void setTouchPoint(Point touchPoint) {
        currentPoint = touchPoint;
    }

}
