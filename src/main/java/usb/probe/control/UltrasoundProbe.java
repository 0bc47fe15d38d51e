package usb.probe.control;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import app.device2.DeviceListener.DeviceStatus;
import app.files.Logger;
import app.worker.StoppableThread;

import com.brilator.intersonlib.manager.nat.IntersonUsbBridge;

import java.util.HashMap;

import usb.device.UsbAttachReceiver;
import usb.device.FirmwareLoader;
import usb.device.UsbPermissionReceiver;
import usb.device.UsbStateListener;

/**
 * High-level Android wrapper for controlling and operating
 * ultrasound probes over USB On-The-Go (OTG).
 *
 * <p>
 * It registers the USB attach/detach and permission receivers, opens the
 * device through the native bridge when it becomes ready, polls the probe
 * button and forwards state changes to a {@link ProbeCallback}. Probe
 * settings and capture calls are delegated to the native bridge.
 * </p>
 */
public class UltrasoundProbe implements UsbStateListener {

    private final IntersonUsbBridge bridge;
    private final Context context;
    private final ProbeCallback listener;
    private final UsbAttachReceiver attachReceiver;
    private final UsbPermissionReceiver permissionReceiver;
    private StoppableThread pollingThread;

    /**
     * result of enumeration of devices
     */
    private DeviceStatus status;

    /**
     *  variable used for polling button status
     */
    private boolean buttonWasPressed;

    /**
     * Creates the probe wrapper and registers the USB attach/detach and
     * permission receivers.
     *
     * <p>Initialization is asynchronous. Use {@link ProbeCallback}
     * to be notified when the device is ready.</p>
     *
     * @param context  Android context used to register the receivers
     *                 and to access the USB service.
     * @param listener  callback for receiving state changes and button events
     */
    public UltrasoundProbe(Context context, ProbeCallback listener) {
        super();
        this.listener = listener;

        bridge = new IntersonUsbBridge();

        // Both receivers report back to this instance through onStateChanged, which drives the
        // native open and the polling.
        attachReceiver = new UsbAttachReceiver(this);
        permissionReceiver = new UsbPermissionReceiver(this);
        registerAttachReceiver(context);
        registerPermissionReceiver(context);
        this.context = context;
    }

    public void simulateButtonRelease(){
        listener.onButtonReleased();
    }

    /**
     * Runs on the polling thread about every 100 ms. It fires only on a pressed-to-released edge,
     * so a press and release that both fall between two polls are not reported. A button already
     * held when polling starts is reported when it is let go.
     */
    private void checkButton() {
        if (bridge != null) {
            boolean buttonIsPressed = bridge.isButtonPressed();
            // Detect release (state transition)
            if (buttonWasPressed && !buttonIsPressed) {
                if (listener != null) {
                    listener.onButtonReleased();
                }
            }
            // The current reading becomes the reference for the next poll. Without it, every poll
            // while the button is up would look like a new release.
            buttonWasPressed = buttonIsPressed;
        }
    }

    /**
     * This is reached only when the native open returns 0. The thread is stopped and dropped in
     * the DISCONNECTED branch of onStateChanged.
     */
    private void startPolling() {

        pollingThread = new StoppableThread() {
            @Override
            public void run() {
                while (!stopped) {
                    try {
                        // An interrupt is printed and the loop goes on. The only way out is the
                        // stopped flag set by requestStop().
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    checkButton();
                }
            }
        };
        pollingThread.start();
    }

    /**
     * Register the Permission Broadcast
     *
     * @param context Context
     */
    private void registerPermissionReceiver(Context context) {
        // Only broadcasts carrying exactly this action string reach the permission receiver.
        IntentFilter filter = new IntentFilter("com.brilator.USB_PERMISSION");
        context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Configures the probe transmission frequency by index.
     *
     * @param index Index of the supported frequency option
     * @return the result code of the native bridge
     */
    public int setFrequency(int index){
        return bridge.setFrequency(index);
    };

    /**
     * Sets the probe pulse (high voltage) level by index.
     *
     * @param index Index of the supported high-voltage option
     * @return the result code of the native bridge
     */
    public int setHighVoltage(int index){
        return bridge.setHighVoltage(index);
    };

    /**
     * Returns the size of one pixel in millimeters.
     *
     * @return Millimeters per pixel
     */
    public float getMmPerPixel(){
        return bridge.getMmPerPixel();
    };

    /**
     * Returns the actual imaging depth configured on the probe.
     *
     * @return Actual probe depth
     */
    public int getProbeActualDepth(){
        return bridge.getProbeActualDepth();
    };

    /**
     * Returns the default probe depth option index.
     *
     * @return Default depth index
     */
    public int getProbeDefaultDepthIndex(){
        return bridge.getProbeDefaultDepthIndex();
    };

    /**
     * Returns whether the probe is a reference-left probe.
     *
     * @return {@code true} if reference-left probe; {@code false} if reference-right
     */
    public boolean getProbeReferenceLeft(){
        return bridge.getProbeReferenceLeft();
    };

    /**
     * Returns whether the Up/Down field is enabled. When this is {@code true},
     * {@link #setUpDown(boolean)} and {@link #setSteeringAngle(int)} may be used.
     *
     * @return {@code true} if Up/Down is enabled
     */
    public boolean getProbeDefaultUpDown(){
        return bridge.getProbeDefaultUpDown();
    };

    /**
     * Returns the probe's default doubler value.
     *
     * @return Default doubler value
     */
    public int getProbeDefaultDoublerValue(){
        return bridge.getProbeDefaultDoublerValue();
    };

    /**
     * Returns the default probe focus option index.
     *
     * @return Default focus index
     */
    public int getProbeDefaultFocusIndex(){
        return bridge.getProbeDefaultFocusIndex();
    };

    /**
     * Returns the default transmission frequency option index of the probe.
     *
     * @return Default frequency index
     */
    public int getProbeDefaultFrequencyIndex(){
        return bridge.getProbeDefaultFrequencyIndex();
    };

    /**
     * Returns the default probe pulse (high voltage) option index.
     *
     * @return Default high-voltage index
     */
    public int getProbeDefaultHighVoltageIndex(){
        return bridge.getProbeDefaultHighVoltageIndex();
    };

    /**
     * Returns the depth values supported by the probe.
     *
     * @return the depth values
     */
    public int[] getProbeDepthValues(){
        return bridge.getProbeDepthValues();
    };

    /**
     * Returns the focus values supported by the probe.
     *
     * @return the Focus Values
     */
    public int[] getProbeFocusValues(){
        return bridge.getProbeFocusValues();
    };

    /**
     * Returns the transmission frequency values supported by the probe.
     *
     * @return the Frequency values
     */
    public int[] getProbeFrequencyValues(){
        return bridge.getProbeFrequencyValues();
    };

    /**
     * Returns the pulse (high voltage) values supported by the probe.
     *
     * @return the Probe pulse (high voltage) values
     */
    public int[] getProbeHighVoltageValues(){
        return bridge.getProbeHighVoltageValues();
    };

    /**
     * Probe ID
     *
     * @return the Id value
     */
    public int getProbeID(){
        return bridge.getProbeID();
    };

    /**
     * Probe name
     *
     * @return the probe name
     */
    public String getProbeName(){
        return bridge.getProbeName();
    };

    /**
     * Serial number of the probe
     *
     * @return the serial number
     */
    public String getProbeSerialNumber(){
        return bridge.getProbeSerialNumber();
    };

    //SCAN_PROPERTIES

    /**
     * Returns the default time-gain compensation (TGC) value.
     *
     * @return Default TGC value
     */
    public int getScanDefaultTGC (){
        return bridge.getScanDefaultTGC();
    };

    /**
     * Returns the maximum time-gain compensation (TGC) value.
     *
     * @return Maximum TGC value
     */
    public int getScanMaxTGC (){
        return bridge.getScanMaxTGC();
    };

    /**
     * Returns the minimum time-gain compensation (TGC) value.
     *
     * @return Minimum TGC value
     */
    public int getScanMinTGC(){
        return bridge.getScanMinTGC();
    };

    /**
     * Returns the number of time-gain compensation (TGC) entries.
     *
     * @return Number of TGC entries
     */
    public int getScanNumberOfTGCs(){
        return bridge.getScanNumberOfTGCs();
    };

    /**
     * Manually triggers attach handling for all USB devices currently present,
     * without waiting for the ACTION_USB_DEVICE_ATTACHED broadcast.
     */
    public void openAttachedDevices() {
        // Every device in the list is handed to a fresh receiver, not only probes. This allows a
        // probe plugged in before construction to be picked up.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            HashMap<String, android.hardware.usb.UsbDevice> deviceList = usbManager.getDeviceList();
            for (android.hardware.usb.UsbDevice device : deviceList.values()) {
                UsbAttachReceiver myBroadcastReceiver = new UsbAttachReceiver(this);
                Logger.logDebug("VerifyProbeConnected", "USB device attached: name: "
                        + device.getDeviceName()
                );

                //Our custom mechanism for mocking the ACTION_USB_DEVICE_ATTACHED intent
                myBroadcastReceiver.onDeviceAttached(context, device);
            }
        }
    }

    /**
     * Stops the ultrasound capture if the bridge is capturing.
     */
    public void stopCapture() {
        //Close the streamer only if there is one running
        if(bridge.isCapturing()){
            // The flag is true whenever status is not READY, for example after an open error. The
            // restart path in startAcquisition passes false, and the disconnect path passes true.
            bridge.stopAcquisition(status != DeviceStatus.READY);
        }
    }

    /**
     * Register the Attach and Detach Broadcast
     *
     * @param context Context
     */
    private void registerAttachReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(attachReceiver, filter);

    }

    /**
     * Enables or disables the shot-noise filter.
     *
     * @param enabled {@code true} to enable the filter, {@code false} to disable
     */
    public void setShotNoiseFilter(boolean enabled){
        bridge.setShotNoiseFilter(enabled);
    };

    /**
     * Enables or disables the Up/Down mode.
     */
    public void setUpDown(boolean enabled){
        bridge.setUpDown(enabled);
    };

    /**
     * Configures the probe steering angle.
     *
     * @param angle Steering angle value
     */
    public void setSteeringAngle(int angle){
        bridge.setSteeringAngle(angle);
    };

    /**
     * Enables or disables the left/right mode.
     */
    public void setLeftRight(boolean enabled){
        bridge.setLeftRight(enabled);
    };

    /**
     * Returns the default steering angle for the probe.
     *
     * @return Default steering angle value
     */
    public int getDefaultSteeringAngle(){
        return bridge.getDefaultSteeringAngle();
    };

    /**
     * Returns the maximum steering angle allowed by the probe.
     *
     * @return maximum steering angle value
     */
    public int getMaxSteeringAngle(){
        return bridge.getMaxSteeringAngle();
    };

    /**
     * Returns the default value of the probe's shot-noise filter.
     *
     * @return default shot-noise filter value
     */
    public int getDefaultShotNoiseFilterValue(){
        return bridge.getDefaultShotNoiseFilterValue();
    };

    /**
     * Sets the probe focus value by index.
     *
     * @param index Index of the supported focus option
     * @return the result code of the native bridge
     */
    public int setFocus(int index){
        return bridge.setFocus(index);
    };

    @Override
    public void onStateChanged(
            DeviceStatus newStatus,
            UsbDevice device,
            UsbDeviceConnection connection
    ) {
        // Status is stored before the switch so that an open failure can overwrite it. The
        // listener then receives the final value. For example, READY with open code -3 is reported
        // as DEVICE_NOT_SUPPORTED.
        status = newStatus;
        switch (newStatus) {
            case READY: {
                if(connection != null) {
                    // The descriptor of the connection Android already opened is passed to the
                    // bridge, together with the product compatibility check for this device.
                    int openCode = bridge.openDeviceFileDescriptor(connection.getFileDescriptor(), FirmwareLoader.isCompatibleProduct(device));
                    switch (openCode)
                    {
                        case 0:
                            startPolling();
                            break;   // Success

                        case -1:
                            status = DeviceStatus.DEVICE_INIT_ERROR;
                            break;

                        case -2:
                            status = DeviceStatus.DEVICE_OPEN_ERROR;
                            break;

                        case -3:
                            status = DeviceStatus.DEVICE_NOT_SUPPORTED;
                            break;

                        case -4:
                            status = DeviceStatus.DEVICE_EEPROM_ERROR;
                            break;

                        case -5:
                            status = DeviceStatus.ANOTHER_DEVICE_CONNECTED;
                            break;

                        // Any other code leaves status at READY, but polling is not started.
                        default:
                            break;
                    }
                } else {
                    // With no connection, status stays READY and is still passed to the listener,
                    // even though nothing was opened.
                    Logger.logDebug("USB Device", "Device Ready but no connection provided");
                }
                break;
            }

            case DISCONNECTED: {
                Logger.logDebug("USB Device", "Disconnected");
                // Polling is stopped before acquisition so checkButton no longer queries the
                // bridge while it shuts down.
                if (pollingThread != null) {
                    pollingThread.requestStop();
                    try {
                        // The wait is capped at 500 ms. The reference is then cleared even if the
                        // thread has not ended yet.
                        pollingThread.join(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    pollingThread = null;
                }
                bridge.stopAcquisition(true);
                break;
            }

        }
        // Every status is forwarded, including those with no branch above, on whatever thread
        // delivered the change.
        if (listener != null) {
            listener.onStateChanged(status);
        }
    }

    /**
     * Selects the imaging depth option by index.
     *
     * @param index Index of the depth option in the probe's depth list
     * @return the result code of the native bridge
     */
    public int setDepth(int index){
        return bridge.setDepth(index);
    };

    /**
     * Starts image acquisition and forwards frames to the given
     * {@link FrameListener}.
     * <p>
     *     Does nothing unless the status is {@code READY}. If a capture
     *     session is already active, it is stopped first.
     * </p>
     *
     * @param listener Callback to receive image and lifecycle events
     */
    public void startAcquisition(FrameListener listener, float contrast, float gamma) {
        // Any other status makes this call do nothing. Frames only flow after a successful open.
        if (status == DeviceStatus.READY) {
            if(bridge.isCapturing()){
                //Make a call to Stop the capture
                bridge.stopAcquisition(false);
            }
            // The callback is replaced before acquisition starts, so the first frame of the new
            // session reaches the new listener and not the previous one.
            bridge.setCallback(listener);
            bridge.startAcquisition(contrast, gamma);
        }
    }

    /**
     * Sets a time-gain compensation (TGC) value for a specific entry.
     *
     * @param index Index of the TGC entry to update
     * @param value TGC value to apply
     */
    public void setTGC(int index, int value){
        bridge.setTGC(index, value);
    };

    /**
     * Sets doubler feature
     *
     * @param enabled {@code true} to enable the doubler, {@code false} to disable
     */
    public void setDoubler(boolean enabled){
        if(enabled){
            bridge.enableDoubler();
        } else {
            bridge.disableDoubler();
        }
    }
}
