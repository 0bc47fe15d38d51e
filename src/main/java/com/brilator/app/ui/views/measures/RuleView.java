/*
 * Vertical ruler scale with an optional indicator marker. Ticks every 5 steps from 0 to depth are
 * spread evenly over the view's height, running top-down when upDown is true and bottom-up
 * otherwise. Multiples of 50 get long ticks and the others short hairline ticks. The indicator,
 * read from layout attributes, is centred on the height fraction focus/depth. onMeasure sizes the
 * width to fit the indicator, a tick and the "cm" label.
 */
package com.brilator.app.ui.views.measures;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.brilator.app.R;

public class RuleView extends View {

    /**
     * Indicator position on the same scale as depth; the indicator is drawn only while focus <=
     * depth.
     */
    private int focus = 0;
    private Rect textBounds = new Rect();
    /**
     * Scale length; it should be at least 5, because below that the tick gap count is 0 and the
     * float spacing becomes infinite.
     */
    private int depth = 40;
    /**
     * true puts 0 at the top and depth at the bottom; false mirrors this.
     */
    private boolean upDown = true;
    private Drawable indicator;
    private Paint linePaint = new Paint();
    private Paint textPaint;
    private Paint minorPaint;

    public RuleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(dpToPx(2, getResources()));
        linePaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorWhite));
        linePaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint();
        textPaint.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorWhite));

        setupTextSize(attrs);
        textPaint.setAntiAlias(true);

        minorPaint = new Paint(linePaint);
        // A stroke width of 0 draws one-pixel hairlines whatever the canvas scale, so minor ticks
        // stay thinner than the 2 dp major ones.
        minorPaint.setStrokeWidth(dpToPx(0, getResources()));

        // Index 0 of R.styleable.RuleView is read as the indicator drawable; setupTextSize
        // reads index 1.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RuleView);
        indicator = a.getDrawable(0);
        a.recycle();
    }

    public static float dpToPx(float dp, Resources resources) {
        // Multiplies by the display density, e.g. 10 dp at density 2.0 gives 20 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    private void setupTextSize(AttributeSet attrs) {
        float textSize = 0;
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.RuleView, 0, 0);
        try {
            // The fallback 11 is used as pixels, because getDimension does not convert the
            // default.
            textSize = a.getDimension(1, 11);
            textPaint.setTextSize(textSize);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float offset = dpToPx(2, getResources());

        float currentHeight = upDown ? 0 : getHeight();
        int increments = depth / 5;
        // With depth 40 and height 400 px there are 8 gaps of 50 px, giving ticks at i = 0, 5,
        // ..., 40. A depth of 42 also gives 8 gaps, so i never equals depth and no end label is
        // drawn.
        float increment = (float) getHeight() / increments;

        if (focus <= depth && indicator != null) {
            float y;
            // With height 400, depth 40 and focus 10, y is 100 from the top when upDown is true
            // and 300 when it is false; the drawable is centred on y at the left edge.
            if (!upDown) {
                y = getHeight() * (1 - (float) focus / depth);
            } else {
                y = getHeight() * ((float) focus / depth);
            }
            float top = y - indicator.getIntrinsicHeight() / 2.0F;
            float bot = y + indicator.getIntrinsicHeight() / 2.0F;

            indicator.setBounds(0, (int) top, indicator.getIntrinsicWidth(), (int) bot);
            indicator.draw(canvas);
        }

        textPaint.getTextBounds("0", 0, 1, textBounds);
        // A digit's bound height, used below to move label baselines so numbers sit inside the
        // view or on their tick.
        int halfHeightContentSize = textBounds.height();

        textPaint.getTextBounds("cm", 0, 2, textBounds);
        int cmHeightSize = textBounds.height();
        // Ticks start 2 dp right of the indicator, or at the left edge when there is none.
        int startAt = indicator != null ? (int) (indicator.getIntrinsicWidth() + dpToPx(2, getResources())) : 0;

        float lineLength = dpToPx(10, getResources());
        float minorLineLength = dpToPx(5, getResources());

        for (int i = 0; i <= depth; i += 5) {
            float target;

            // Only multiples of 50 are long ticks, so at the default depth of 40 only the 0 tick
            // is long.
            if (i % 50 == 0) {
                target = startAt + lineLength;

                canvas.drawLine(startAt, currentHeight, target, currentHeight, linePaint);

                // When 0 is at the top, the "cm" baseline drops by its own height to stay inside
                // the view; at the bottom edge it sits on the edge.
                if (i == 0) {
                    if (!upDown)
                        canvas.drawText("cm", target + offset, currentHeight, textPaint);
                    else
                        canvas.drawText("cm", target + offset, currentHeight + cmHeightSize, textPaint);
                } else if (i == depth) {
                    // The end label also stays inside: at the bottom edge its baseline is the
                    // tick, and at the top edge it drops one digit height. Integer division makes
                    // i = 45 read 4.
                    if (!upDown)
                        canvas.drawText(String.valueOf(i / 10), target + offset, currentHeight + halfHeightContentSize, textPaint);
                    else
                        canvas.drawText(String.valueOf(i / 10), target + offset, currentHeight, textPaint);
                } else {
                    // Middle labels drop half a digit height so they centre on their tick.
                    canvas.drawText(String.valueOf(i / 10), target + offset, currentHeight + (float) halfHeightContentSize / 2, textPaint);
                }
            } else {
                target = startAt + minorLineLength;
                canvas.drawLine(startAt, currentHeight, target, currentHeight, minorPaint);

                // Minor ticks get a label only at the end of the scale.
                if (i == depth) {
                    if (!upDown)
                        canvas.drawText(String.valueOf(i / 10), target + offset, currentHeight + halfHeightContentSize, textPaint);
                    else
                        canvas.drawText(String.valueOf(i / 10), target + offset, currentHeight, textPaint);
                }
            }

            if (!upDown) {
                currentHeight -= increment;
            } else {
                currentHeight += increment;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int iWidth = indicator != null ? indicator.getIntrinsicWidth() : 0;
        // Adds up what is drawn across: the indicator, a 2 dp gap, the 10 dp long tick, the 2 dp
        // text offset and the width of "cm".
        int contentWidth = (int) (textPaint.measureText("cm") + dpToPx(2, getResources()) + dpToPx(10, getResources()) + dpToPx(2, getResources())) + iWidth;
        // With no content height, the ruler is taller than 0 only when its height spec is EXACTLY.
        int contentHeight = 0;

        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        int width, height;

        if (wMode == MeasureSpec.EXACTLY) {
            width = wSize;
        } else if (wMode == MeasureSpec.AT_MOST) {
            width = Math.min(contentWidth, wSize);
        } else {
            width = contentWidth;
        }

        if (hMode == MeasureSpec.EXACTLY) {
            height = hSize;
        } else if (hMode == MeasureSpec.AT_MOST) {
            height = Math.min(contentHeight, hSize);
        } else {
            height = contentHeight;
        }

        setMeasuredDimension(width, height);
    }

    public void setDepth(int depth) {
        this.depth = depth;
        this.invalidate();
        this.requestLayout();
    }

    /**
     * No range check is made; the indicator shows only while focus <= depth.
     */
    public void setFocus(int focus) {
        this.focus = focus;
        this.invalidate();
        this.requestLayout();
    }

    public void setUpDown(boolean upDown) {
        this.upDown = upDown;
        this.invalidate();
        this.requestLayout();
    }
}
