// Stand-in for the PhotoView library (not served here): told by PhotoView of each zoom step made
// with a pinch, with the step's scale factor and its focus point in view coordinates.
package com.github.chrisbanes.photoview;

public interface OnScaleChangedListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
