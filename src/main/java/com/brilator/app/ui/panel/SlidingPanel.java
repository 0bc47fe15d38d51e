/*
 * A FrameLayout whose open state is simply its visibility: open() and close() switch between
 * VISIBLE and GONE, and only opening notifies the single registered listener, one message-queue
 * turn later through post().
 */
package com.brilator.app.ui.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Panel that holds the capture panel pages. It is open while it is visible: open() shows it and
 * then tells the listener, close() hides it.
 */
public class SlidingPanel extends FrameLayout {

    private OnDrawerOpenListener onDrawerOpenListener;

    public SlidingPanel(Context context) {
        super(context);
    }

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * INVISIBLE also counts as closed, since only VISIBLE is checked.
     */
    public boolean isOpened() {
        return getVisibility() == View.VISIBLE;
    }

    public void open() {
        setVisibility(View.VISIBLE);
        // Told after the caller's current work (e.g. choosing the page), as a drawer does once it
        // has slid open.
        post(() -> {
            // The field is read when the posted runnable runs, so a listener set or cleared after
            // open() but before then is the one that counts.
            if (onDrawerOpenListener != null) {
                onDrawerOpenListener.onDrawerOpened();
            }
        });
    }

    public void close() {
        setVisibility(View.GONE);
    }

    /**
     * Only one listener is kept; a new call replaces it, and null stops notifications.
     */
    public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
        onDrawerOpenListener = listener;
    }

    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }
}
