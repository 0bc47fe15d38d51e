package app.capture;

import app.capture.ParameterListener.ParameterType;

import app.device.DeviceApi;
import app.device.DeviceState;

import com.brilator.app.persistence.entity.ScanConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Caches one ParameterValue per type and notifies listeners on every store. The secondary holds
 * the index into the probe's option list, where the type has one.
 */
public class ParameterManager {

    private DeviceApi probe;

    private HashMap<ParameterType, ParameterValue> parameterValues;
    private Set<ParameterListener> listeners;
    private DeviceState probeSettings;

    /**
     * Set by applyConfig() and setParameter(). Cleared only by setProbe() and loadFromProbe().
     */
    private boolean applying;

    public ParameterManager() {
        this.parameterValues = new HashMap<>();
        this.listeners = new HashSet<>();
        this.applying = false;
    }

    /**
     * A listener that adds or removes listeners inside its callback makes the HashSet iterator
     * throw ConcurrentModificationException.
     */
    private void notifyListeners(ParameterType type) {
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

    /**
     * Requires setProbe(). Each store notifies its own type, and a single ALL follows at the end.
     */
    public void loadFromProbe() {
        this.applying = false;
        probeSettings = this.probe.getSettings();

        storeParameter(ParameterType.FLIP_HORIZONTAL, probeSettings.getInverted() ? 1 : 0, 0);
        storeParameter(ParameterType.FLIP_VERTICAL, probeSettings.getMirrored() ? 1 : 0, 0);

        storeParameter(ParameterType.FREQUENCY, probeSettings.getContrast(), probeSettings.getIndex());
        storeParameter(ParameterType.DEPTH, probeSettings.getGammaAt(), probeSettings.getGain());

        storeParameter(ParameterType.TGC_NEAR, probeSettings.getHeight(), 0);
        storeParameter(ParameterType.TGC_MIDDLE, probeSettings.getLeft(), 0);
        storeParameter(ParameterType.TGC_FAR, probeSettings.getTop(), 0);

        storeParameter(ParameterType.HIGH_VOLTAGE, probeSettings.getWindow(), probeSettings.getWidth());

        storeParameter(ParameterType.STEERING, probeSettings.getBottom(), 0);

        storeParameter(ParameterType.FOCUS, probeSettings.getHistogramAt(), probeSettings.getFrameCount());

        storeParameter(ParameterType.DOUBLER, probeSettings.getLevel(), 0);
        storeParameter(ParameterType.SHOT_NOISE_FILTER, probeSettings.getAdjustment(), 0);

        notifyListeners(ParameterType.ALL);
    }

    /**
     * Requires loaded settings. Indexed types pass their index, because setParameter() converts an
     * index into the probe's value. DOUBLER and SHOT_NOISE_FILTER are not re-sent.
     */
    public void refreshValues() {
        setParameter(ParameterType.TGC_NEAR, probeSettings.getHeight());
        setParameter(ParameterType.TGC_MIDDLE, probeSettings.getLeft());
        setParameter(ParameterType.TGC_FAR, probeSettings.getTop());
        setParameter(ParameterType.FREQUENCY, probeSettings.getIndex());
        setParameter(ParameterType.DEPTH, probeSettings.getGain());
        setParameter(ParameterType.HIGH_VOLTAGE, probeSettings.getWidth());
        setParameter(ParameterType.FLIP_HORIZONTAL, probeSettings.getInverted() ? 1 : 0);
        setParameter(ParameterType.FLIP_VERTICAL, probeSettings.getMirrored() ? 1 : 0);
        setParameter(ParameterType.STEERING, probeSettings.getBottom());
        setParameter(ParameterType.FOCUS, probeSettings.getFrameCount());
    }

    public void removeListener(ParameterListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Config indices index the probe's option arrays, so an out-of-range index throws
     * ArrayIndexOutOfBoundsException. For the flips, only a config value of 1 means flipped.
     */
    public void applyConfig(ScanConfig config) {
        this.applying = true;

        // getTgcArray() needs at least three entries: near, middle and far.
        probeSettings.setHeight(config.getTgcArray()[0]);
        probeSettings.setLeft(config.getTgcArray()[1]);
        probeSettings.setTop(config.getTgcArray()[2]);
        probeSettings.setIndex(config.getFrequency());
        probeSettings.setGain(config.getDepth());
        probeSettings.setWidth(config.getHighVoltage());
        probeSettings.setInverted(config.getFlipHorizontal() == 1);
        probeSettings.setMirrored(config.getFlipVertical() == 1);
        probeSettings.setBottom(config.getSteeringAngle());

        storeParameter(ParameterType.FLIP_HORIZONTAL, probeSettings.getInverted() ? 1 : 0, 0);
        storeParameter(ParameterType.FLIP_VERTICAL, probeSettings.getMirrored() ? 1 : 0, 0);

        // The index is read back from the settings so the value and secondary agree. For example,
        // index 2 stores getFrequencies()[2] with secondary 2.
        int index = probeSettings.getIndex();
        storeParameter(ParameterType.FREQUENCY, probeSettings.getContrastTable()[index], index);

        index = probeSettings.getGain();
        storeParameter(ParameterType.DEPTH, probeSettings.getGammaTable()[index], index);

        storeParameter(ParameterType.TGC_NEAR, probeSettings.getHeight(), 0);
        storeParameter(ParameterType.TGC_MIDDLE, probeSettings.getLeft(), 0);
        storeParameter(ParameterType.TGC_FAR, probeSettings.getTop(), 0);

        index = probeSettings.getWidth();
        storeParameter(ParameterType.HIGH_VOLTAGE, probeSettings.getWindowTable()[index], index);

        storeParameter(ParameterType.STEERING, probeSettings.getBottom(), 0);

        index = config.getFocus();
        probeSettings.setFrameCount(index);
        storeParameter(ParameterType.FOCUS, probeSettings.getHistogram()[index], index);

        notifyListeners(ParameterType.ALL);
    }

    public DeviceState getProbeSettings() {
        return this.probeSettings;
    }

    /**
     * For FREQUENCY, DEPTH, HIGH_VOLTAGE and FOCUS, value is an index that the probe turns into
     * the stored value. The other types store value as given.
     */
    public void setParameter(ParameterType type, int value) {
        this.applying = true;

        // Stays 0 for non-indexed types, so their secondary is always 0.
        int index = 0;
        int valueToSend = value;

        switch (type) {

            case TGC_NEAR:
                this.probe.setWindow(0, value);
                probeSettings.setHeight(value);
                break;

            case TGC_MIDDLE:
                this.probe.setWindow(1, value);
                probeSettings.setLeft(value);
                break;

            case TGC_FAR:
                this.probe.setWindow(2, value);
                probeSettings.setTop(value);
                break;

            case FREQUENCY:
                index = value;
                probeSettings.setIndex(index);
                valueToSend = probe.getParameter(index);
                break;

            case DEPTH:
                index = value;
                probeSettings.setGain(index);
                valueToSend = probe.getLevel(index);
                break;

            case HIGH_VOLTAGE:
                index = value;
                probeSettings.setWidth(index);
                valueToSend = probe.getAdjustment(index);
                break;

            case FLIP_HORIZONTAL:
                boolean invertedFlip = value == 1;
                probeSettings.setInverted(invertedFlip);
                probe.setInverted(invertedFlip);
                break;

            case FLIP_VERTICAL:
                boolean verticalFlip = value == 1;
                probeSettings.setMirrored(verticalFlip);
                probe.setFlip(verticalFlip);
                break;

            case STEERING:
                this.probeSettings.setBottom(value);
                this.probe.setContrast(value);
                break;

            case FOCUS:
                index = value;
                probeSettings.setFrameCount(index);
                valueToSend = probe.readRegister(index);
                break;

            // DOUBLER and SHOT_NOISE_FILTER are sent to the probe but not written into the cached
            // settings.
            case DOUBLER:
                this.probe.setAutoExposure(value == 1);
                break;

            case SHOT_NOISE_FILTER:
                this.probe.setMirror(value == 1);
                break;

        }

        storeParameter(type, valueToSend, index);
    }

    /**
     * Updates an existing entry in place, so a ParameterValue already returned by
     * getParameterValue() shows the new value.
     */
    private void storeParameter(ParameterType type, int value, int index) {
        ParameterValue pv = getParameterValue(type);
        if(pv != null) {
            pv.setValue(value);
            pv.setSecondary(index);
        }else{
            this.parameterValues.put(type, new ParameterValue(type).setValue(value).setSecondary(index));
        }

        notifyListeners(type);
    }

    public ParameterValue getParameterValue(ParameterType type) {
        return this.parameterValues.get(type);
    }

    /**
     * Any NullPointerException, including a missing probe, yields null.
     */
    public String getProbeSerial() {
        try {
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

    /**
     * A listener that is already registered still receives ALL again.
     */
    public void addListener(ParameterListener listener) {
        if(!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }

        listener.onParameterChanged(ParameterType.ALL);

    }
}
