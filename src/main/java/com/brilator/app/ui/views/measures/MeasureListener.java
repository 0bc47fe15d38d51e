/*
 * Callback receiving each completed MeasureShape from a measuring tool view.
 */
package com.brilator.app.ui.views.measures;

import com.brilator.app.ui.views.measures.shapes.MeasureShape;

public interface MeasureListener {
    void onMeasured(MeasureShape view);
}
