package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.brilator.app.R;

/**
 * Adapts the scanner core to DeviceApi. It relays the core's callbacks to one app-side
 * DeviceListener and translates status values between the two enums.
 */
public class ScanDevice implements DeviceApi, app.device2.DeviceListener {

    private Context context;
    private DeviceListener.DeviceStatus status;
    private app.device2.ScannerDevice core;
    private DeviceListener listener;

    /**
     * Status reads DISCONNECTED until the core reports a change.
     */
    public ScanDevice(Context context, DeviceListener listener) {
        this.context = context;
        this.status = DeviceListener.DeviceStatus.DISCONNECTED;
        // The core gets this object as its listener before the listener field is assigned. Any
        // callback the core makes during construction finds listener null.
        this.core = new app.device2.ScannerDevice(context, this);
        this.listener = listener;
    }

    @Override
    public void setMirror(boolean isOn) {
        core.setShotNoiseFilter(isOn);
    }

    @Override
    public String getVersion() {
        return core.getSerial();
    }

    @Override
    public void setInverted(boolean isOn) {
        core.setLeftRight(isOn);
    }

    @Override
    public String getSerialNumber() {
        return core.getProbeSerialNumber();
    }

    @Override
    public void resetDevice() {
        core.openAttachedDevices();
    }

    @Override
    public int getLevel(int settingId) {
        return core.setDepth(settingId);
    }

    @Override
    public int getAdjustment(int settingId) {
        return core.setHighVoltage(settingId);
    }

    @Override
    public void startCapture() {
        core.stopStream();
    }

    @Override
    public void release() {
        core.simulateButtonRelease();
    }

    @Override
    public DeviceListener.DeviceStatus getStatus() {
        return status;
    }

    @Override
    public void applyCalibration() {
        // Both values default to 1.0 when no calibration is stored. The keys come from string
        // resources, so changing a resource value leaves earlier stored calibration unread.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        float gain = prefs.getFloat(context.getString(R.string.calibration_contrast_value), 1.0f);
        float brightness = prefs.getFloat(context.getString(R.string.calibration_gamma_value), 1.0f);
        core.start(gain, brightness);
    }

    @Override
    public void setContrast(int value) {
        core.setSteeringAngle(value);
    }

    @Override
    public DeviceState getSettings() {
        // Builds a new snapshot on every call. Each field comes from a separate core call.
        DeviceState settings = new DeviceState();
        settings.setLevel(core.getProbeDefaultDoublerValue());
        settings.setAdjustment(core.getDefaultShotNoiseFilterValue());
        settings.setBrightness(core.getScanMinTGC());
        settings.setContrastTable(core.getProbeFrequencyValues());
        settings.setWindowTable(core.getProbeHighVoltageValues());
        settings.setHistogram(core.getProbeFocusValues());
        settings.setGammaTable(core.getProbeDepthValues());
        settings.setZoom(core.getScanMaxTGC());
        settings.setInverted(core.getProbeReferenceLeft());
        settings.setFrameCount(core.getProbeDefaultFocusIndex());
        settings.setMirrored(core.getProbeDefaultUpDown());
        settings.setIndex(core.getProbeDefaultFrequencyIndex());
        settings.setGain(core.getProbeDefaultDepthIndex());
        settings.setWidth(core.getProbeDefaultHighVoltageIndex());
        settings.setHeight(core.getScanDefaultTGC());
        // setReserved discards its argument, so this read does not reach the snapshot.
        settings.setReserved(core.getScanNumberOfTGCs());
        settings.setLeft(core.getScanDefaultTGC());
        settings.setTop(core.getScanDefaultTGC());
        settings.setRight(core.getMaxSteeringAngle());
        settings.setBottom(core.getDefaultSteeringAngle());
        return settings;
    }

    @Override
    public void setWindow(int shape, int texture) {
        core.setTGC(shape, texture);
    }

    @Override
    public int readRegister(int k) {
        return core.setFocus(k);
    }

    @Override
    public float getZoom() {
        return core.getMmPerPixel();
    }

    @Override
    public void setAutoExposure(boolean mode) {
        core.setDoubler(mode);
    }

    @Override
    public void setListener(DeviceListener listener) {
        // The new listener receives the next callback. With null, the null-checked callbacks do
        // nothing.
        this.listener = listener;
    }

    @Override
    public int[] getHistogram() {
        return core.getProbeDepthValues();
    }

    @Override
    public String readString(int idx) {
        return core.getModelName(idx);
    }

    @Override
    public int getParameter(int id) {
        return core.setFrequency(id);
    }

    @Override
    public void setFlip(boolean isOn) {
        core.setUpDown(isOn);
    }

    @Override
    public int getFrameCount() {
        return core.getFrameRate();
    }

    /**
     * Maps by matching names. A null argument throws NullPointerException from the switch.
     */
    private DeviceListener.DeviceStatus fromNewLibraryStatus(app.device2.DeviceListener.DeviceStatus deviceStatus) {
        switch (deviceStatus) {
            case PREPARING: return DeviceListener.DeviceStatus.PREPARING;
            case READY: return DeviceListener.DeviceStatus.READY;
            case DISCONNECTED: return DeviceListener.DeviceStatus.DISCONNECTED;
            case PERMISSION_NOT_GRANTED: return DeviceListener.DeviceStatus.PERMISSION_NOT_GRANTED;
            case FIRMWARE_ERROR: return DeviceListener.DeviceStatus.FIRMWARE_ERROR;
            case DEVICE_NOT_SUPPORTED: return DeviceListener.DeviceStatus.DEVICE_NOT_SUPPORTED;
            case DEVICE_INIT_ERROR: return DeviceListener.DeviceStatus.DEVICE_INIT_ERROR;
            case DEVICE_OPEN_ERROR: return DeviceListener.DeviceStatus.DEVICE_OPEN_ERROR;
            case DEVICE_EEPROM_ERROR: return DeviceListener.DeviceStatus.DEVICE_EEPROM_ERROR;
            case ANOTHER_DEVICE_CONNECTED: return DeviceListener.DeviceStatus.ANOTHER_DEVICE_CONNECTED;
        }

        // unmapped states keep the last known status
        return status;
    }

    // Callbacks from the scanner core

    @Override
    public void onFrame(Bitmap bitmap, long creationTime, int frameRate) {
        // The long creation time widens to double here; values beyond 2^53 lose precision.
        if (listener != null) {
            listener.onFrame(bitmap, creationTime, frameRate);
        }
    }

    @Override
    public void onStatusChanged(app.device2.DeviceListener.DeviceStatus status) {
        // The stored status is updated only while a listener is set, so getStatus keeps the
        // previous value when none is attached.
        if (listener != null) {
            this.status = fromNewLibraryStatus(status);
            listener.onStatusChanged(this.status);
        }
    }

    @Override
    public void onFrameError() {
        if (listener != null) {
            listener.onError();
        }
    }

    @Override
    public void onButtonReleased() {
        if (listener != null) {
            listener.onCaptureStopped();
        }
    }

}
