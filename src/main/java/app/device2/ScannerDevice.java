/*
 * Wraps an UltrasoundProbe driver that is created in the constructor, and relays the driver's
 * events to one DeviceListener. Setters and most getters hand their arguments and results straight
 * through to the driver. start() first resets the frame and error counters. It then asks the
 * driver to acquire, registering this object as the frame listener. Each delivered frame goes to
 * the listener along with the driver's current actual depth, and is counted afterwards. Status
 * changes and button releases are forwarded only when a listener is set.
 */
package app.device2;

import android.content.Context;
import android.graphics.Bitmap;

import usb.probe.control.FrameListener;
import usb.probe.control.ProbeCallback;
import usb.probe.control.UltrasoundProbe;

/**
 * Forwards driver callbacks to a DeviceListener. Each public accessor returns exactly the driver
 * value named in its body.
 */
public class ScannerDevice implements FrameListener, ProbeCallback {

    private DeviceListener listener;

    private int bufferSize = 20;
    /**
     * Reset to zero by start() and raised after each frame is forwarded, so it covers only the
     * current acquisition.
     */
    private int frameCount = 0;
    private int frameErrorCount = 0;
    private double[] samples = new double[bufferSize];
    private UltrasoundProbe driver;

    public ScannerDevice(Context context, DeviceListener deviceListener) {
        listener = deviceListener;
        // Passing this lets the driver call back into the callback methods implemented below.
        driver = new UltrasoundProbe(context, this);
        // Each of the bufferSize slots, 20 by default, starts at 10.
        for (int i = 0; i < bufferSize; i++) {
            samples[i] = 10;
        }
    }

    public int getScanNumberOfTGCs() {
        return driver.getScanNumberOfTGCs();
    }

    public void openAttachedDevices() {
        driver.openAttachedDevices();
    }

    public void stopStream() {
        driver.stopCapture();
    }

    public void start(float contrast, float gamma) {
        // Both counters are cleared before the driver starts. Frames or errors that arrive once
        // acquisition begins therefore count toward this run only.
        frameCount = 0;
        frameErrorCount = 0;
        driver.startAcquisition(this, contrast, gamma);
    }

    public void setLeftRight(boolean enabled) {
        driver.setLeftRight(enabled);
    }

    public void setUpDown(boolean enabled) {
        driver.setUpDown(enabled);
    }

    /**
     * The driver's int result is returned unchanged, as it is for setDepth, setFocus and
     * setFrequency.
     */
    public int setHighVoltage(int index) {
        return driver.setHighVoltage(index);
    }

    public void setSteeringAngle(int angle) {
        driver.setSteeringAngle(angle);
    }

    public int getMaxSteeringAngle() {
        return driver.getMaxSteeringAngle();
    }

    public float getMmPerPixel() {
        return driver.getMmPerPixel();
    }

    public int getProbeDefaultDepthIndex() {
        return driver.getProbeDefaultDepthIndex();
    }

    public int getProbeDefaultDoublerValue() {
        return driver.getProbeDefaultDoublerValue();
    }

    public int getProbeDefaultFocusIndex() {
        return driver.getProbeDefaultFocusIndex();
    }

    public int getProbeDefaultFrequencyIndex() {
        return driver.getProbeDefaultFrequencyIndex();
    }

    public int getProbeDefaultHighVoltageIndex() {
        return driver.getProbeDefaultHighVoltageIndex();
    }

    public Boolean getProbeReferenceLeft() {
        return driver.getProbeReferenceLeft();
    }

    public int getDefaultSteeringAngle() {
        return driver.getDefaultSteeringAngle();
    }

    public Boolean getProbeDefaultUpDown() {
        return driver.getProbeDefaultUpDown();
    }

    public int[] getProbeDepthValues() {
        return driver.getProbeDepthValues();
    }

    public int[] getProbeFocusValues() {
        return driver.getProbeFocusValues();
    }

    public int[] getProbeFrequencyValues() {
        return driver.getProbeFrequencyValues();
    }

    public int[] getProbeHighVoltageValues() {
        return driver.getProbeHighVoltageValues();
    }

    /**
     * Returns the probe ID reported by the driver.
     */
    public int getFrameRate() {
        return driver.getProbeID();
    }

    /**
     * Returns the driver's probe name. The serial number itself comes from getProbeSerialNumber().
     */
    public String getSerial() {
        return driver.getProbeName();
    }

    public String getProbeSerialNumber() {
        return driver.getProbeSerialNumber();
    }

    public int getScanDefaultTGC() {
        return driver.getScanDefaultTGC();
    }

    public int getScanMaxTGC() {
        return driver.getScanMaxTGC();
    }

    public int getScanMinTGC() {
        return driver.getScanMinTGC();
    }

    public int setDepth(int index) {
        return driver.setDepth(index);
    }

    public int setFocus(int index) {
        return driver.setFocus(index);
    }

    public int setFrequency(int index) {
        return driver.setFrequency(index);
    }

    public void simulateButtonRelease() {
        driver.simulateButtonRelease();
    }

    public int getDefaultShotNoiseFilterValue() {
        return driver.getDefaultShotNoiseFilterValue();
    }

    /**
     * Does not touch the driver. The given ID is looked up in DeviceModelNames, so the result does
     * not depend on whether a device is open.
     */
    public String getModelName(int probeId) {
        return DeviceModelNames.getModelName(probeId);
    }


    @Override
    public void onFrame(Bitmap bitmap, long buildTime) {
        // Depth is queried from the driver as each frame arrives, not cached here. frameCount
        // rises only after the listener returns, so an exception thrown by the listener leaves
        // that frame uncounted.
        listener.onFrame(bitmap, buildTime, driver.getProbeActualDepth());
        frameCount++;
    }

    @Override
    public void onFrameError() {
        // Counts each frame error since the last start() call.
        frameErrorCount++;
        listener.onFrameError();
    }

    @Override
    public void onStartRead() {
        System.currentTimeMillis();
    }

    @Override
    public void onStateChanged(DeviceListener.DeviceStatus error) {
        // With a null listener, status changes are dropped. Despite its name, the parameter
        // carries any DeviceStatus, READY included.
        if (listener != null) {
            listener.onStatusChanged(error);
        }
    }

    /**
     * A button release is passed on to the listener.
     */
    @Override
    public void onButtonReleased() {
        // With a null listener, the release is dropped.
        if (listener != null) {
            listener.onButtonReleased();
        }
    }

    @Override
    public void onStartBuild() {
        System.currentTimeMillis();
    }

    public void setTGC(int index, int value) {
        driver.setTGC(index, value);
    }

    public void setShotNoiseFilter(boolean enabled) {
        driver.setShotNoiseFilter(enabled);
    }

    public void setDoubler(boolean enabled) {
        driver.setDoubler(enabled);
    }
}
