// Stand-in for PhotoView of the PhotoView library (not served here): an ImageView that fits its
// image into the view and lets the user zoom it (pinch, 1x to 3x) and pan it while zoomed, with a
// Matrix. The zoom stays when a new image of the same size is set. A single tap performs the
// view's click; a fling at 1x goes to the OnSingleFlingListener, pinch steps to the
// OnScaleChangedListener and pans to the OnViewDragListener.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    /** Fits the drawable into the view. */
    private Matrix baseMatrix;
    /** The user's zoom and pan, applied after baseMatrix. */
    private Matrix zoomMatrix;
    private Matrix drawMatrix;
    private final RectF bounds = new RectF();
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private OnScaleChangedListener scaleChangeListener;
    private OnSingleFlingListener singleFlingListener;
    private OnViewDragListener viewDragListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseMatrix = new Matrix();
        zoomMatrix = new Matrix();
        drawMatrix = new Matrix();
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            // This stub handles only single taps; unlike PhotoView, a double tap does not step the
            // zoom.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress() || getScale() <= MIN_SCALE) {
                    return false;
                }
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                updateMatrix();
                if (viewDragListener != null) {
                    viewDragListener.onDrag(-distanceX, -distanceY);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return getScale() <= MIN_SCALE && singleFlingListener != null
                        && singleFlingListener.onFling(e1, e2, velocityX, velocityY);
            }
        });
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        scaleChangeListener = listener;
    }

    public void setOnSingleFlingListener(OnSingleFlingListener listener) {
        singleFlingListener = listener;
    }

    public void setOnViewDragListener(OnViewDragListener listener) {
        viewDragListener = listener;
    }

    public float getScale() {
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Zooms to the given scale around the centre of the view. */
    public void setScale(float scale) {
        zoomMatrix.reset();
        // An out-of-range scale is clamped here to 1 to 3, whereas PhotoView's setScale throws
        // IllegalArgumentException outside its min and max scale.
        float clamped = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        zoomMatrix.postScale(clamped, clamped, getWidth() / 2f, getHeight() / 2f);
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // This stub keeps the user's zoom when a new drawable is set; PhotoView instead resets its
        // zoom and pan whenever the image changes.
        super.setImageDrawable(drawable);
        // Null while the super constructor sets an image from the layout; the constructor's own
        // updates follow.
        if (zoomMatrix != null) {
            updateMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        float step = target / scale;
        zoomMatrix.postScale(step, step, focusX, focusY);
        updateMatrix();
        if (scaleChangeListener != null) {
            scaleChangeListener.onScaleChange(step, focusX, focusY);
        }
    }

    /** Fits the drawable, applies the zoom and keeps the image centred or filling the view. */
    private void updateMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        baseMatrix.reset();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            baseMatrix.setRectToRect(bounds, new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(zoomMatrix);
            drawMatrix.mapRect(bounds);
            zoomMatrix.postTranslate(shift(bounds.left, bounds.right, viewWidth), shift(bounds.top, bounds.bottom, viewHeight));
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        setImageMatrix(drawMatrix);
    }

    /** The move that centres a span smaller than the view, or closes a gap at either edge. */
    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0f;
    }
}
