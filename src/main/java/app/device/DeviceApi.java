/*
 * Abstract view of a scanner probe: opening devices, status, acquisition start and stop, imaging
 * parameter setters, and reads of probe values. Frames and status arrive through the listener
 * given to setListener.
 */
package app.device;

/**
 * Device operations used by the app. ScanDevice forwards each one to a single core call.
 */
public interface DeviceApi {
    String getVersion();
    void setLeftRight(boolean enabled);
    String getSerialNumber();
    void openAttachedDevices();
    int setDepth(int index);
    int setHighVoltage(int index);
    void stopCapture();
    void simulateButtonRelease();
    DeviceListener.DeviceStatus getStatus();
    void startAcquisition();
    void setSteeringAngle(int angle);
    DeviceState getSettings();
    void setTGC(int index, int value);
    int setFocus(int index);
    float getMmPerPixel();
    void setDoubler(boolean enabled);
    void setListener(DeviceListener listener);
    int[] getProbeDepthValues();
    String getModelName(int probeId);
    int setFrequency(int index);
    void setUpDown(boolean enabled);
    void setShotNoiseFilter(boolean enabled);
    /**
     * ScanDevice answers this with the core's frame rate.
     */
    int getFrameCount();
}
