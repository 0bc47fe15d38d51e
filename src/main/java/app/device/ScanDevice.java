/*
 * Adapts the scanner core to DeviceApi and relays the core's callbacks to one app-level
 * DeviceListener. Commands go straight to the core, except startAcquisition, which first reads
 * calibration values from preferences, and getSettings, which assembles a DeviceState from many
 * core reads. The status starts as DISCONNECTED and changes only when a core status callback
 * arrives while a listener is set; getStatus returns that cached value. Frames, frame errors and
 * button releases are dropped while no listener is set.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.brilator.app.R;

public class ScanDevice implements DeviceApi, app.device2.DeviceListener {

    private Context context;
    /**
     * Cached app-level status; it stays DISCONNECTED until a core status report reaches
     * onStatusChanged with a listener present.
     */
    private DeviceListener.DeviceStatus status;
    private app.device2.ScannerDevice core;
    private DeviceListener listener;

    public ScanDevice(Context context, DeviceListener listener) {
        this.context = context;
        this.status = DeviceListener.DeviceStatus.DISCONNECTED;
        // Registering this object with the core routes the core's callbacks to the methods at the
        // end of this class.
        this.core = new app.device2.ScannerDevice(context, this);
        this.listener = listener;
    }

    @Override
    public void setShotNoiseFilter(boolean enabled) {
        core.setShotNoiseFilter(enabled);
    }

    @Override
    public String getVersion() {
        // Answers with core.getSerial(), a different core call from the probe serial that
        // getSerialNumber returns.
        return core.getSerial();
    }

    @Override
    public void setLeftRight(boolean enabled) {
        core.setLeftRight(enabled);
    }

    @Override
    public String getSerialNumber() {
        return core.getProbeSerialNumber();
    }

    @Override
    public void openAttachedDevices() {
        core.openAttachedDevices();
    }

    @Override
    public int setDepth(int index) {
        return core.setDepth(index);
    }

    @Override
    public int setHighVoltage(int index) {
        return core.setHighVoltage(index);
    }

    @Override
    public void stopCapture() {
        core.stopStream();
    }

    @Override
    public void simulateButtonRelease() {
        core.simulateButtonRelease();
    }

    @Override
    public DeviceListener.DeviceStatus getStatus() {
        return status;
    }

    @Override
    public void startAcquisition() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Contrast and gamma come from default shared preferences under keys named by string
        // resources; each falls back to 1.0 when never saved.
        float contrast = prefs.getFloat(context.getString(R.string.calibration_contrast_value), 1.0f);
        float gamma = prefs.getFloat(context.getString(R.string.calibration_gamma_value), 1.0f);
        core.start(contrast, gamma);
    }

    @Override
    public void setSteeringAngle(int angle) {
        core.setSteeringAngle(angle);
    }

    @Override
    public DeviceState getSettings() {
        // Builds a fresh DeviceState on each call and never caches it, so later setter calls do
        // not change a snapshot already handed out.
        DeviceState settings = new DeviceState();
        settings.setDoubler(core.getProbeDefaultDoublerValue());
        settings.setShotNoiseFilter(core.getDefaultShotNoiseFilterValue());
        settings.setMinTgc(core.getScanMinTGC());
        settings.setFrequencyValues(core.getProbeFrequencyValues());
        settings.setHighVoltageValues(core.getProbeHighVoltageValues());
        settings.setFocusValues(core.getProbeFocusValues());
        settings.setDepthValues(core.getProbeDepthValues());
        settings.setMaxTgc(core.getScanMaxTGC());
        settings.setLeftRight(core.getProbeReferenceLeft());
        settings.setFocusIndex(core.getProbeDefaultFocusIndex());
        settings.setUpDown(core.getProbeDefaultUpDown());
        settings.setFrequencyIndex(core.getProbeDefaultFrequencyIndex());
        settings.setDepthIndex(core.getProbeDefaultDepthIndex());
        settings.setHighVoltageIndex(core.getProbeDefaultHighVoltageIndex());
        // tgcNear, tgcMiddle and tgcFar each get their own getScanDefaultTGC call, so all three
        // start from the same core getter.
        settings.setTgcNear(core.getScanDefaultTGC());
        // setNumberOfTgcs discards its argument, so this read does not reach the snapshot.
        settings.setNumberOfTgcs(core.getScanNumberOfTGCs());
        settings.setTgcMiddle(core.getScanDefaultTGC());
        settings.setTgcFar(core.getScanDefaultTGC());
        settings.setMaxSteeringAngle(core.getMaxSteeringAngle());
        settings.setSteeringAngle(core.getDefaultSteeringAngle());
        return settings;
    }

    @Override
    public void setTGC(int index, int value) {
        core.setTGC(index, value);
    }

    @Override
    public int setFocus(int index) {
        return core.setFocus(index);
    }

    @Override
    public float getMmPerPixel() {
        return core.getMmPerPixel();
    }

    @Override
    public void setDoubler(boolean enabled) {
        core.setDoubler(enabled);
    }

    @Override
    public void setListener(DeviceListener listener) {
        // Replacing the listener redirects every later callback; null silences them and also stops
        // status updates from being cached.
        this.listener = listener;
    }

    @Override
    public int[] getProbeDepthValues() {
        return core.getProbeDepthValues();
    }

    @Override
    public String getModelName(int probeId) {
        return core.getModelName(probeId);
    }

    @Override
    public int setFrequency(int index) {
        return core.setFrequency(index);
    }

    @Override
    public void setUpDown(boolean enabled) {
        core.setUpDown(enabled);
    }

    @Override
    public int getFrameCount() {
        // Answers with core.getFrameRate().
        return core.getFrameRate();
    }

    /**
     * Pairs core states with app states of the same name. A null deviceStatus throws
     * NullPointerException at the switch.
     */
    private DeviceListener.DeviceStatus fromCoreStatus(app.device2.DeviceListener.DeviceStatus deviceStatus) {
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
    public void onFrame(Bitmap bitmap, long buildTime, int depth) {
        // The long build time widens to double here; values beyond 2^53 lose precision.
        if (listener != null) {
            listener.onFrame(bitmap, buildTime, depth);
        }
    }

    @Override
    public void onStatusChanged(app.device2.DeviceListener.DeviceStatus status) {
        // Conversion and caching sit inside the null check, so a status reported while no listener
        // is set is lost and getStatus keeps the older value.
        if (listener != null) {
            this.status = fromCoreStatus(status);
            listener.onStatusChanged(this.status);
        }
    }

    @Override
    public void onFrameError() {
        // As with the other relays, nothing is queued for a listener set later.
        if (listener != null) {
            listener.onFrameError();
        }
    }

    @Override
    public void onButtonReleased() {
        if (listener != null) {
            listener.onButtonReleased();
        }
    }

}
