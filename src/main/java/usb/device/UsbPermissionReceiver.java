/*
 * Handles the app's USB permission broadcast. When permission was granted for a device of vendor
 * 6433, it opens the device and reports READY for products 0x0090 and 0x00A0, or loads firmware
 * for 0x9090. A denied permission, a missing device or another vendor is reported as
 * PERMISSION_NOT_GRANTED.
 */
package usb.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.Objects;

import app.device2.DeviceListener;
import app.files.Logger;

public class UsbPermissionReceiver extends BroadcastReceiver {

	private UsbStateListener listener;

	private static final String TAG = UsbPermissionReceiver.class.getName();

	public UsbPermissionReceiver(UsbStateListener listener) {
		this.listener = listener;
	}

	private void initDevice(Context context, UsbDevice device) {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		UsbDeviceConnection connection = manager.openDevice(device);

		// If the device cannot be opened, no state is reported.
		if (connection != null )
		{
			if (device.getProductId() == 0x9090) {
					listener.onStateChanged(DeviceListener.DeviceStatus.PREPARING, device, connection);

					if (FirmwareLoader.loadFirmware(context, connection) == false) {
						Logger.logDebug(TAG, "Error Loading Firmware");
						listener.onStateChanged(DeviceListener.DeviceStatus.FIRMWARE_ERROR, device, null);
					}
					// Closed whether or not the upload succeeded, so the connection passed with
					// PREPARING is unusable after this.
					connection.close();
			} else if (device.getProductId() == 0x0090) {
				// Here the open connection is handed to the listener and not closed.
				listener.onStateChanged(DeviceListener.DeviceStatus.READY, device, connection);
			}else if (device.getProductId() == 0x00A0) {
				listener.onStateChanged(DeviceListener.DeviceStatus.READY, device, connection);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!Objects.requireNonNull(action).equals("com.brilator.USB_PERMISSION")) {
			return;
		}

        synchronized (this) {
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (granted && device != null && device.getVendorId() == 6433) {
                initDevice(context, device);
            } else {
                // device may be null here, so listeners must handle it.
                listener.onStateChanged(DeviceListener.DeviceStatus.PERMISSION_NOT_GRANTED, device, null);
            }
        }
    }
}
