package usb.probe.control;

import app.device2.DeviceListener.DeviceStatus;

/**
 * Callback interface for receiving probe state changes
 * and physical button events.
 */
public interface ProbeCallback {

    /**
     * Called when the probe's device-level state changes.
     *
     * @param newState the new {@link DeviceStatus} of the probe
     *                 (e.g., {@code READY}, {@code DISCONNECTED})
     */
    void onStateChanged(DeviceStatus newState);

    /**
     * Called when the physical button on the probe is released.
     */
    void onButtonReleased();

}
