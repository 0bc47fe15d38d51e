// Stand-in for the PhotoView library (not served here): told by PhotoView of each step of a drag
// that pans the zoomed image, with the finger's movement in pixels.
package com.github.chrisbanes.photoview;

public interface OnViewDragListener {
    void onDrag(float dx, float dy);
}
