package usb.probe.control;

import android.graphics.Bitmap;

/**
 * Callback interface for receiving ultrasound frames
 * and scan lifecycle events from the probe.
 *
 * <p>Implement this interface to receive frames as Android
 * {@link Bitmap} objects and to respond to scan events.</p>
 */
public interface FrameListener {

    /**
     * Called when the probe reports a frame error.
     */
    void onFrameError();

    /**
     * Called whenever a new ultrasound frame is available.
     *
     * @param bitmap    the frame as a Bitmap
     * @param buildTime the time the frame took to build, in milliseconds
     */
    void onFrame(Bitmap bitmap, long buildTime);

    /**
     * Called when the probe starts building a frame.
     */
    void onStartBuild();

    /**
     * Called when the probe starts reading a frame.
     */
    void onStartRead();

}
