/*
 * Receives USB device state changes; error and disconnect states carry a null connection.
 */
package usb.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import app.device2.DeviceListener;

public interface UsbStateListener {

	void onStateChanged(DeviceListener.DeviceStatus state, UsbDevice device,
			UsbDeviceConnection connection);

}
