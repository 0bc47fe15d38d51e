/*
 * Callback that receives each new DeviceListener.DeviceStatus value.
 */
package app.capture;

import app.device.DeviceListener;

public interface StatusListener {
    void onStatusChanged(DeviceListener.DeviceStatus status);
}
