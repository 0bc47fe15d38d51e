package usb.device;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.Objects;

import app.device2.DeviceListener;
import app.files.Logger;

/**
 * Ensures that the device is set up if it has permission. Sends the app a
 * permission request if necessary.
 */
public class UsbAttachReceiver extends BroadcastReceiver {

	private static final String TAG = UsbAttachReceiver.class.getName();

	private UsbStateListener listener;

	public UsbAttachReceiver(UsbStateListener listener) {
		this.listener = listener;
	}

	/**
	 * Without permission, reports PREPARING, waits two seconds, then asks for permission; the
	 * answer comes later as a broadcast with the action named below. With permission, opens the
	 * device and reports by product id.
	 */
	private void handleDevice(Context context, UsbDevice device) {
		// Attempts to get permission to access this device.
		UsbManager manager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
		if (!manager.hasPermission(device)) {
			// Need permission.
			PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(
					context, 0, new Intent("com.brilator.USB_PERMISSION").setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
			listener.onStateChanged(DeviceListener.DeviceStatus.PREPARING, device, null);
			// Sleep a couple seconds before requesting permission.
			try {
				// Blocks the calling thread for the full two seconds before the request is made.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				Logger.logError(TAG, "Sleep: ", e);
			}
			manager.requestPermission(device, usbPermissionIntent);
		
		} else {
			// Already have permission.
			// Get connection
			UsbDeviceConnection connection = manager.openDevice(device);

			if (device.getProductId() == 0x0090) {
				listener.onStateChanged(DeviceListener.DeviceStatus.READY, device, connection);
			} else if (device.getProductId() == 0x9090) {
				// This product needs its firmware loaded first.
				listener.onStateChanged(DeviceListener.DeviceStatus.PREPARING, device, null);
				// On success no further status is sent from here; only a failed load reports
				// FIRMWARE_ERROR.
				if (FirmwareLoader.loadFirmware(context, connection) == false) {
					Logger.logErrorMessage(TAG, "Error Loading Firmware");
					listener.onStateChanged(DeviceListener.DeviceStatus.FIRMWARE_ERROR, device, null);
				}
				// As in UsbPermissionReceiver, closed after the firmware attempt whatever the result.
				if (connection != null) {
					connection.close();
				}
			} else if (device.getProductId() == 0x00A0) {
				listener.onStateChanged(DeviceListener.DeviceStatus.READY, device, connection);
			}
		}
	}

	public void onDeviceAttached(Context context, UsbDevice device) {
		// Only vendor 6433 with one of the three product ids is handled; a null device is ignored.
		if ((device != null && device.getVendorId() == 6433)
				&& (device.getProductId() == 0x9090 || device.getProductId() == 0x0090 || device.getProductId() == 0x00A0)) {
			handleDevice(context, device);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

		// A broadcast without an action throws NullPointerException; the device extra is read
		// before the action is checked.
		if (Objects.requireNonNull(intent.getAction())
				.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
			onDeviceAttached(context, device);
		} else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
			onDeviceDetached(device);
		}
	}

	private void onDeviceDetached(UsbDevice device) {
		// A detach broadcast without a device extra throws here.
		Objects.requireNonNull(device);
		// Only look at supported devices.
		if (device.getVendorId() == 6433
				&& (device.getProductId() == 0x9090 || device.getProductId() == 0x0090 || device.getProductId() == 0x00A0)) {
			listener.onStateChanged(DeviceListener.DeviceStatus.DISCONNECTED, device, null);
		}
	}

}
