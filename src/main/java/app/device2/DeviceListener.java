/*
 * Callback contract for a scanner device. It receives each frame with its build time and depth,
 * frame failures, status changes from the fixed DeviceStatus set, and button releases.
 */
package app.device2;

import android.graphics.Bitmap;

public interface DeviceListener {
    /**
     * ScannerDevice passes the driver's getProbeActualDepth() value as depth.
     */
    void onFrame(Bitmap frame, long buildTime, int depth);

    void onFrameError();

    void onStatusChanged(DeviceStatus status);

    void onButtonReleased();

    enum DeviceStatus {
        PREPARING,
        READY,
        DISCONNECTED,
        PERMISSION_NOT_GRANTED,
        FIRMWARE_ERROR,
        DEVICE_NOT_SUPPORTED,
        DEVICE_INIT_ERROR,
        DEVICE_OPEN_ERROR,
        DEVICE_EEPROM_ERROR,
        ANOTHER_DEVICE_CONNECTED;
    }
}
