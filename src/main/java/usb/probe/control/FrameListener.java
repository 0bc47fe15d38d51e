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
     * Called when the probe starts capturing frames.
     */
    void onScanStart();

    /**
     * Called whenever a new ultrasound frame is available.
     *
     * @param bitmap     the frame as a Bitmap
     * @param frameSeqId the sequence number of the frame
     */
    void onFrame(Bitmap bitmap, long frameSeqId);

    /**
     * Called when the probe stops capturing frames.
     */
    void onScanStop();

    /**
     * Called when the displayed image is frozen.
     */
    void onFrozen();

}
