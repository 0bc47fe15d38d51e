/*
 * Wraps a firmware upload over an open USB connection, plus a product-id check for one supported
 * device.
 */
package usb.device;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import app.firmware.FirmwareIds;

public class FirmwareLoader {

	static boolean loadFirmware(Context context,
			UsbDeviceConnection connection) {
		// Fully qualified because the SDK loader shares this class's name.
		usb.probe.sdk.control.firmware.FirmwareLoader fwb = new usb.probe.sdk.control.firmware.FirmwareLoader(context);
		return fwb.uploadFirmware(connection, FirmwareIds.firmware, false);
	}

	public static boolean isCompatibleProduct(UsbDevice device) {
		return device.getProductId() == 0x00A0;
	}
}
