/*
 * ViewPager that wraps its height to its tallest child when the parent does not fix the height,
 * and whose swiping can be switched off through SwipePagingControl. onMeasure measures every
 * current child with unbounded height and then measures the pager again with that maximum as an
 * exact height. Both touch overrides check the shared swipePagingEnabled flag before passing
 * events on.
 */
package com.brilator.app.ui.views.viewpager;

import androidx.viewpager.widget.ViewPager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

@SuppressLint("ClickableViewAccessibility")
public class HeightWrappingViewPager extends ViewPager implements SwipePagingControl {

    private boolean swipePagingEnabled = true;

    public HeightWrappingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeightWrappingViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // When swiping is off the pager never intercepts, so touches reach the pages' own views.
        return swipePagingEnabled && super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        if (measureSpecMode == MeasureSpec.UNSPECIFIED
                || measureSpecMode == MeasureSpec.AT_MOST) {
            // Measure the children with unbounded height and use the tallest one as exact height.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int heightMax = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                // Each child gets the pager's width spec but an unbounded height, so it reports
                // its natural height; pages of 120, 300 and 80 px give heightMax 300.
                view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int h = view.getMeasuredHeight();
                if (h > heightMax) heightMax = h;
            }

            // With no children heightMax stays 0, so the pager measures to zero height. When the
            // mode is already EXACTLY this block is skipped and the parent's height is kept.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightMax, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Returning false drops the whole gesture, so pages cannot be dragged while swiping is
        // off.
        return swipePagingEnabled && super.onTouchEvent(motionEvent);
    }

    @Override
    public void setSwipePaging(boolean enabled) {
        swipePagingEnabled = enabled;
    }
}
