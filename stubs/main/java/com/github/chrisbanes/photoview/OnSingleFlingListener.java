// Stand-in for the PhotoView library (not served here): told by PhotoView of a one-finger fling
// made while the image is not zoomed in; returns whether it handled the fling.
package com.github.chrisbanes.photoview;

import android.view.MotionEvent;

public interface OnSingleFlingListener {
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
