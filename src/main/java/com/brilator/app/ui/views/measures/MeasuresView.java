/*
 * Holds the finished measures and switches all of them together between no, edit and delete modes.
 * The three setAll methods walk the children in index order and call the matching mode setter on
 * each. Drawing is left to FrameLayout and the children themselves.
 */
package com.brilator.app.ui.views.measures;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brilator.app.ui.views.measures.shapes.MeasureShape;

/**
 * Container that accepts only MeasureShape children. Every addView overload checks this, so each
 * child-wide loop below only ever meets measures.
 */
public class MeasuresView extends FrameLayout {
    public MeasuresView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Switches every MeasureShape child to no mode.
     */
    public void setAllNoMode() {
        // The count is read again on each pass, and index 0 is visited first.
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            if (child instanceof MeasureShape) {
                MeasureShape measure = (MeasureShape) child;
                measure.setNoMode();
            }
        }
    }

    /**
     * Only delegates; each measure draws itself as a child view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void addView(View view) {
        // The check runs before super.addView, so a rejected view is never attached; a null view
        // also fails instanceof and gets IllegalArgumentException.
        if (!(view instanceof MeasureShape)) throw new IllegalArgumentException("View does not extends Measure class");
        super.addView(view);

    }

    @Override
    public void addView(View view, int index) {
        if (!(view instanceof MeasureShape)) throw new IllegalArgumentException("View does not extends Measure class");
        super.addView(view, index);
    }

    @Override
    public void addView(View view, int width, int height) {
        if (!(view instanceof MeasureShape)) throw new IllegalArgumentException("View does not extends Measure class");
        // FrameLayout wraps the width and height in default layout params for this child.
        super.addView(view, width, height);
    }

    @Override
    public void addView(View view, ViewGroup.LayoutParams params) {
        if (!(view instanceof MeasureShape)) throw new IllegalArgumentException("View does not extends Measure class");
        super.addView(view, params);
    }

    @Override
    public void addView(View view, int index, ViewGroup.LayoutParams params) {
        if (!(view instanceof MeasureShape)) throw new IllegalArgumentException("View does not extends Measure class");
        // As in ViewGroup, an index of -1 appends the child after the others.
        super.addView(view, index, params);
    }

    /**
     * Switches every MeasureShape child to delete mode.
     */
    public void setAllDeleteMode() {
        // Only children already added are switched; measures added later keep whatever mode they
        // are created with.
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            if (child instanceof MeasureShape) {
                MeasureShape measure = (MeasureShape) child;
                measure.setDeleteMode();
            }
        }
    }

    /**
     * Switches every MeasureShape child to edit mode.
     */
    public void setAllEditMode() {
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            if (child instanceof MeasureShape) {
                MeasureShape measure = (MeasureShape) child;
                measure.setEditMode();
            }
        }
    }
}
