/*
 * Mutable holder of probe settings. It keeps value tables for depth, focus, frequency and high
 * voltage, each paired with a selected index, plus TGC bounds and levels, steering angles, the
 * flip flags, doubler and shot noise filter. ScanDevice.getSettings fills one from core reads.
 * getDepth, getFocus, getFrequency and getHighVoltage look up the selected index in its table, so
 * both the table and its index must be set before those reads.
 */
package app.device;

/**
 * Snapshot of device values. Ints default to -1 and Booleans to null, meaning not set. The
 * exceptions are focusIndex, doubler and shotNoiseFilter, which start at 0.
 */
public class DeviceState {

    private int maxTgc = -1;
    private int minTgc = -1;
    private Boolean upDown = null;
    private Boolean leftRight = null;
    private int frequencyIndex = -1;
    private int depthIndex = -1;
    private int highVoltageIndex = -1;
    /**
     * getSettings fills all three TGC levels from the same core getter.
     */
    private int tgcNear = -1;
    private int tgcMiddle = -1;
    private int tgcFar = -1;
    /**
     * No setter checks steeringAngle against maxSteeringAngle, or the TGC levels against minTgc
     * and maxTgc.
     */
    private int maxSteeringAngle = -1;
    private int steeringAngle = -1;
    /**
     * The four value tables are kept by reference: setters don't copy them and getters return the
     * same array, so a change made on either side shows in the snapshot.
     */
    private int[] depthValues;
    private int[] focusValues;
    /**
     * Because this starts at 0, getFocus reads focusValues[0] before setFocusIndex is called,
     * rather than failing on -1 as the other indexes do.
     */
    private int focusIndex;
    private int doubler;
    private int shotNoiseFilter;
    private int[] frequencyValues;
    private int[] highVoltageValues;

    /**
     * Stores an int, while DeviceApi.setDoubler takes a boolean; getSettings writes the core's
     * default doubler value here.
     */
    public void setDoubler(int value) {
        this.doubler = value;
    }

    public void setFocusValues(int[] values) {
        this.focusValues = values;
    }

    public void setNumberOfTgcs(int value) {
        // value is not stored
    }

    public void setMinTgc(int value) {
        this.minTgc = value;
    }

    public void setDepthValues(int[] values) {
        this.depthValues = values;
    }

    public void setShotNoiseFilter(int value) {
        this.shotNoiseFilter = value;
    }

    public void setHighVoltageIndex(int value) {
        this.highVoltageIndex = value;
    }

    public void setFrequencyValues(int[] values) {
        this.frequencyValues = values;
    }

    public void setTgcFar(int value) {
        this.tgcFar = value;
    }

    public void setMaxSteeringAngle(int value) {
        this.maxSteeringAngle = value;
    }

    public int getDoubler() {
        return doubler;
    }

    public void setFocusIndex(int value) {
        this.focusIndex = value;
    }

    public void setTgcNear(int value) {
        this.tgcNear = value;
    }

    public void setHighVoltageValues(int[] values) {
        this.highVoltageValues = values;
    }

    public void setTgcMiddle(int value) {
        this.tgcMiddle = value;
    }

    /**
     * Uses focusIndex as the index. Throws if focusValues was never set or focusIndex lies outside
     * it.
     */
    public int getFocus() {
        return focusValues[focusIndex];
    }

    /**
     * Indexed by depthIndex. Its unset value of -1 throws ArrayIndexOutOfBoundsException, as does a
     * null table.
     */
    public int getDepth() {
        return depthValues[depthIndex];
    }

    /**
     * Indexed by frequencyIndex; the same null and bounds rules as getDepth apply.
     */
    public int getFrequency() {
        return frequencyValues[frequencyIndex];
    }

    public void setFrequencyIndex(int value) {
        this.frequencyIndex = value;
    }

    public void setSteeringAngle(int value) {
        this.steeringAngle = value;
    }

    public void setDepthIndex(int value) {
        this.depthIndex = value;
    }

    /**
     * Indexed by highVoltageIndex; the same null and bounds rules as getDepth apply.
     */
    public int getHighVoltage() {
        return highVoltageValues[highVoltageIndex];
    }

    public void setMaxTgc(int value) {
        this.maxTgc = value;
    }

    public int getHighVoltageIndex() {
        return highVoltageIndex;
    }

    public void setLeftRight(Boolean leftRight) {
        this.leftRight = leftRight;
    }

    public int getTgcFar() {
        return tgcFar;
    }

    public int getTgcMiddle() {
        return tgcMiddle;
    }

    public int getTgcNear() {
        return tgcNear;
    }

    public int[] getDepthValues() {
        return depthValues;
    }

    public int[] getFocusValues() {
        return focusValues;
    }

    public int[] getFrequencyValues() {
        return frequencyValues;
    }

    public int[] getHighVoltageValues() {
        return highVoltageValues;
    }

    public void setUpDown(Boolean upDown) {
        this.upDown = upDown;
    }

    public Boolean getLeftRight() {
        return leftRight;
    }

    public int getMaxSteeringAngle() {
        return maxSteeringAngle;
    }

    public int getMaxTgc() {
        return maxTgc;
    }

    public int getFrequencyIndex() {
        return frequencyIndex;
    }

    public int getMinTgc() {
        return minTgc;
    }

    public Boolean getUpDown() {
        return upDown;
    }

    public int getDepthIndex() {
        return depthIndex;
    }

    public int getFocusIndex() {
        return focusIndex;
    }

    public int getShotNoiseFilter() {
        return shotNoiseFilter;
    }

    public int getSteeringAngle() {
        return steeringAngle;
    }
}
