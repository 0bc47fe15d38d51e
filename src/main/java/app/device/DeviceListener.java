/*
 * Callbacks from a scanner device: frames with build time and depth, frame errors, status changes
 * and button releases.
 */
package app.device;

import android.graphics.Bitmap;

public interface DeviceListener {
    enum DeviceStatus {
        PREPARING,
        READY,
        DISCONNECTED,
        PERMISSION_NOT_GRANTED,
        FIRMWARE_ERROR,
        /**
         * No case in ScanDevice.fromCoreStatus returns this value.
         */
        ALREADY_CONNECTED,
        DEVICE_NOT_SUPPORTED,
        DEVICE_INIT_ERROR,
        DEVICE_OPEN_ERROR,
        DEVICE_EEPROM_ERROR,
        ANOTHER_DEVICE_CONNECTED
    }

    void onFrame(Bitmap bitmap, double buildTime, int depth);
    void onFrameError();
    void onStatusChanged(DeviceStatus status);
    void onButtonReleased();
}
