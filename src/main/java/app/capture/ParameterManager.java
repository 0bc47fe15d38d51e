/*
 * Keeps a probe's imaging settings in step in three places: the device, its DeviceState settings
 * object, and a cache of ParameterValue entries that listeners read. loadFromProbe() fills the
 * cache from the device settings, and applyConfig() copies a saved ScanConfig into the settings
 * and the cache. setParameter() pushes one change to the device, records it in the settings, and
 * caches what the device returned. Every cache write notifies all listeners with that type, and
 * bulk loads end with ALL. setProbe() must run first, since the other methods read the probe or
 * its settings.
 */
package app.capture;

import app.capture.ParameterListener.ParameterType;

import app.device.DeviceApi;
import app.device.DeviceState;

import com.brilator.app.persistence.entity.ScanConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Caches one ParameterValue per type and notifies listeners on every store. Its index is the
 * position in the probe's option list, where the type has one.
 */
public class ParameterManager {

    private DeviceApi probe;

    private HashMap<ParameterType, ParameterValue> parameterValues;
    private Set<ParameterListener> listeners;
    /**
     * Set from the probe in loadFromProbe(); applyConfig() and setParameter() modify this object
     * instead of fetching it again.
     */
    private DeviceState probeSettings;

    /**
     * True after setParameter() or applyConfig(), false after setProbe() or loadFromProbe(); only
     * isApplying() reads it.
     */
    private boolean applying;

    public ParameterManager() {
        this.parameterValues = new HashMap<>();
        this.listeners = new HashSet<>();
        this.applying = false;
    }

    private void notifyListeners(ParameterType type) {
        // Listeners are called synchronously, in HashSet iteration order, which is unspecified.
        for(ParameterListener listener : listeners) {
            listener.onParameterChanged(type);
        }
    }

    public void setProbe(DeviceApi probe) {
        this.probe = probe;
        this.applying = false;
        loadFromProbe();
    }

    public boolean isApplying() {
        return this.applying;
    }

    public void loadFromProbe() {
        this.applying = false;
        // Reassigns the settings reference on every load.
        probeSettings = this.probe.getSettings();

        // Booleans are cached as 1 or 0, and types without an option list get index 0. Each store
        // notifies its own type, so listeners get one call per type and then ALL.
        storeParameter(ParameterType.FLIP_HORIZONTAL, probeSettings.getLeftRight() ? 1 : 0, 0);
        storeParameter(ParameterType.FLIP_VERTICAL, probeSettings.getUpDown() ? 1 : 0, 0);

        // Indexed types cache the actual value together with its position in the option list.
        storeParameter(ParameterType.FREQUENCY, probeSettings.getFrequency(), probeSettings.getFrequencyIndex());
        storeParameter(ParameterType.DEPTH, probeSettings.getDepth(), probeSettings.getDepthIndex());

        storeParameter(ParameterType.TGC_NEAR, probeSettings.getTgcNear(), 0);
        storeParameter(ParameterType.TGC_MIDDLE, probeSettings.getTgcMiddle(), 0);
        storeParameter(ParameterType.TGC_FAR, probeSettings.getTgcFar(), 0);

        storeParameter(ParameterType.HIGH_VOLTAGE, probeSettings.getHighVoltage(), probeSettings.getHighVoltageIndex());

        storeParameter(ParameterType.STEERING, probeSettings.getSteeringAngle(), 0);

        storeParameter(ParameterType.FOCUS, probeSettings.getFocus(), probeSettings.getFocusIndex());

        storeParameter(ParameterType.DOUBLER, probeSettings.getDoubler(), 0);
        storeParameter(ParameterType.SHOT_NOISE_FILTER, probeSettings.getShotNoiseFilter(), 0);

        notifyListeners(ParameterType.ALL);
    }

    /**
     * Sends the current settings back to the device through setParameter(), so each type is stored
     * and notified again. Indexed types pass their index, which setParameter() treats as the
     * position to look up. DOUBLER and SHOT_NOISE_FILTER are not sent again.
     */
    public void refreshValues() {
        setParameter(ParameterType.TGC_NEAR, probeSettings.getTgcNear());
        setParameter(ParameterType.TGC_MIDDLE, probeSettings.getTgcMiddle());
        setParameter(ParameterType.TGC_FAR, probeSettings.getTgcFar());
        setParameter(ParameterType.FREQUENCY, probeSettings.getFrequencyIndex());
        setParameter(ParameterType.DEPTH, probeSettings.getDepthIndex());
        setParameter(ParameterType.HIGH_VOLTAGE, probeSettings.getHighVoltageIndex());
        setParameter(ParameterType.FLIP_HORIZONTAL, probeSettings.getLeftRight() ? 1 : 0);
        setParameter(ParameterType.FLIP_VERTICAL, probeSettings.getUpDown() ? 1 : 0);
        setParameter(ParameterType.STEERING, probeSettings.getSteeringAngle());
        setParameter(ParameterType.FOCUS, probeSettings.getFocusIndex());
    }

    public void removeListener(ParameterListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Writes only into the settings object and the cache; no probe setter is called here, and
     * DOUBLER and SHOT_NOISE_FILTER keep their cached values.
     */
    public void applyConfig(ScanConfig config) {
        this.applying = true;

        // getTgcArray() needs at least three entries: near, middle and far.
        probeSettings.setTgcNear(config.getTgcArray()[0]);
        probeSettings.setTgcMiddle(config.getTgcArray()[1]);
        probeSettings.setTgcFar(config.getTgcArray()[2]);
        // The config's frequency, depth, high-voltage and focus fields are option indexes, so each
        // must lie inside its option list or the array lookups below throw.
        probeSettings.setFrequencyIndex(config.getFrequency());
        probeSettings.setDepthIndex(config.getDepth());
        probeSettings.setHighVoltageIndex(config.getHighVoltage());
        probeSettings.setLeftRight(config.getFlipHorizontal() == 1);
        probeSettings.setUpDown(config.getFlipVertical() == 1);
        probeSettings.setSteeringAngle(config.getSteeringAngle());

        storeParameter(ParameterType.FLIP_HORIZONTAL, probeSettings.getLeftRight() ? 1 : 0, 0);
        storeParameter(ParameterType.FLIP_VERTICAL, probeSettings.getUpDown() ? 1 : 0, 0);

        // The index is read back from the settings so the value and index agree. For example,
        // index 2 stores getFrequencyValues()[2] with index 2.
        int index = probeSettings.getFrequencyIndex();
        storeParameter(ParameterType.FREQUENCY, probeSettings.getFrequencyValues()[index], index);

        index = probeSettings.getDepthIndex();
        storeParameter(ParameterType.DEPTH, probeSettings.getDepthValues()[index], index);

        storeParameter(ParameterType.TGC_NEAR, probeSettings.getTgcNear(), 0);
        storeParameter(ParameterType.TGC_MIDDLE, probeSettings.getTgcMiddle(), 0);
        storeParameter(ParameterType.TGC_FAR, probeSettings.getTgcFar(), 0);

        index = probeSettings.getHighVoltageIndex();
        storeParameter(ParameterType.HIGH_VOLTAGE, probeSettings.getHighVoltageValues()[index], index);

        storeParameter(ParameterType.STEERING, probeSettings.getSteeringAngle(), 0);

        // Focus is taken straight from the config and set here, after the other types.
        index = config.getFocus();
        probeSettings.setFocusIndex(index);
        storeParameter(ParameterType.FOCUS, probeSettings.getFocusValues()[index], index);

        notifyListeners(ParameterType.ALL);
    }

    public DeviceState getProbeSettings() {
        return this.probeSettings;
    }

    /**
     * For FREQUENCY, DEPTH, HIGH_VOLTAGE and FOCUS the argument is an option index, and the device
     * call returns the matching value, which is cached with that index. For example,
     * setParameter(DEPTH, 3) stores index 3 with whatever setDepth(3) returned. Every other type
     * caches the argument itself.
     */
    public void setParameter(ParameterType type, int value) {
        this.applying = true;

        // Stays 0 for non-indexed types, so their index is always 0.
        int index = 0;
        int valueToSend = value;

        switch (type) {

            case TGC_NEAR:
                // TGC bands are addressed as 0 for near, 1 for middle and 2 for far.
                this.probe.setTGC(0, value);
                probeSettings.setTgcNear(value);
                break;

            case TGC_MIDDLE:
                this.probe.setTGC(1, value);
                probeSettings.setTgcMiddle(value);
                break;

            case TGC_FAR:
                this.probe.setTGC(2, value);
                probeSettings.setTgcFar(value);
                break;

            case FREQUENCY:
                index = value;
                probeSettings.setFrequencyIndex(index);
                valueToSend = probe.setFrequency(index);
                break;

            case DEPTH:
                index = value;
                probeSettings.setDepthIndex(index);
                valueToSend = probe.setDepth(index);
                break;

            case HIGH_VOLTAGE:
                index = value;
                probeSettings.setHighVoltageIndex(index);
                valueToSend = probe.setHighVoltage(index);
                break;

            case FLIP_HORIZONTAL:
                boolean horizontalFlip = value == 1;
                probeSettings.setLeftRight(horizontalFlip);
                probe.setLeftRight(horizontalFlip);
                break;

            case FLIP_VERTICAL:
                boolean verticalFlip = value == 1;
                probeSettings.setUpDown(verticalFlip);
                probe.setUpDown(verticalFlip);
                break;

            case STEERING:
                this.probeSettings.setSteeringAngle(value);
                this.probe.setSteeringAngle(value);
                break;

            case FOCUS:
                index = value;
                probeSettings.setFocusIndex(index);
                valueToSend = probe.setFocus(index);
                break;

            case DOUBLER:
                // DOUBLER and SHOT_NOISE_FILTER reach the device but not the settings object.
                this.probe.setDoubler(value == 1);
                break;

            case SHOT_NOISE_FILTER:
                this.probe.setShotNoiseFilter(value == 1);
                break;

        }

        // Types without a case, such as CONTRAST or GAMMA, are only cached and notified.
        storeParameter(type, valueToSend, index);
    }

    private void storeParameter(ParameterType type, int value, int index) {
        // An existing entry is updated in place, so references taken from getParameterValue() see
        // the new value.
        ParameterValue pv = getParameterValue(type);
        if(pv != null) {
            pv.setValue(value);
            pv.setIndex(index);
        }else{
            this.parameterValues.put(type, new ParameterValue(type).setValue(value).setIndex(index));
        }

        notifyListeners(type);
    }

    public ParameterValue getParameterValue(ParameterType type) {
        // Null until that type has been stored once.
        return this.parameterValues.get(type);
    }

    public String getProbeSerial() {
        try {
            // Returns null when no probe has been set, or when the call itself throws
            // NullPointerException.
            return this.probe.getSerialNumber();
        }catch (NullPointerException e) {
            return null;
        }
    }

    public String getProbeName() {
        try {
            return this.probe.getVersion();
        }catch (NullPointerException e) {
            return null;
        }
    }

    public void addListener(ParameterListener listener) {
        if(!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }

        // Runs on every call, even for a listener that is already registered, so the caller hears
        // ALL at once and can read the current cache.
        listener.onParameterChanged(ParameterType.ALL);

    }
}
