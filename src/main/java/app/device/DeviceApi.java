package app.device;

/**
 * Device operations used by the app. ScanDevice forwards each one to a single core call, so
 * behaviour follows the core method it maps to rather than this name.
 */
public interface DeviceApi {
    String getVersion();
    void setInverted(boolean isOn);
    String getSerialNumber();
    void resetDevice();
    int getLevel(int settingId);
    int getAdjustment(int settingId);
    void startCapture();
    void release();
    DeviceListener.DeviceStatus getStatus();
    void applyCalibration();
    void setContrast(int value);
    DeviceState getSettings();
    void setWindow(int shape, int texture);
    int readRegister(int k);
    float getZoom();
    void setAutoExposure(boolean mode);
    void setListener(DeviceListener listener);
    int[] getHistogram();
    String readString(int idx);
    int getParameter(int id);
    void setFlip(boolean isOn);
    void setMirror(boolean isOn);
    int getFrameCount();
}
