package com.brilator.app.persistence.entity;

import java.util.Arrays;
import java.util.Objects;

/**
 * Scan settings of a preset. The TGC array is kept as a private copy, so no caller shares it.
 */
public class ScanConfig {
    private long id;
    private int probeType;
    private int mainGain;
    private int dynamicRange;
    private String name;
    private int depth;
    private int frequency;
    private int highVoltage;
    private int flipHorizontal;
    private int flipVertical;
    private int[] tgcArray;
    private int steeringAngle;
    private int focus;

    public ScanConfig() {
    }

    /**
     * Id, probe type, main gain and dynamic range are not taken here and start at 0.
     */
    public ScanConfig(String name,
                      int depth,
                      int frequency,
                      int highVoltage,
                      int flipHorizontal,
                      int flipVertical,
                      int[] tgcArray,
                      int steeringAngle,
                      int focus) {

        this.name = name;
        this.depth = depth;
        this.frequency = frequency;
        this.highVoltage = highVoltage;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        // Copying keeps later changes to the caller's array out of this config. The TGC array
        // must be non-null here.
        this.tgcArray = tgcArray.clone();
        this.steeringAngle = steeringAngle;
        this.focus = focus;
    }

    public String getName() {
        return name;
    }

    public int getDepth() {
        return depth;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getHighVoltage() {
        return highVoltage;
    }

    public int getFlipHorizontal() {
        return flipHorizontal;
    }

    public int getFlipVertical() {
        return flipVertical;
    }

    /**
     * Hands out a copy so callers cannot change the stored array. If no TGC array was ever set, it
     * returns an empty array rather than null.
     */
    public int[] getTgcArray() {
        if (tgcArray != null)
            return tgcArray.clone();
        return new int[0];
    }

    public int getSteeringAngle() {
        return steeringAngle;
    }

    public int getFocus() {
        return focus;
    }

    public int getMainGain() {
        return mainGain;
    }

    public int getProbeType() {
        return probeType;
    }

    public int getDynamicRange() {
        return dynamicRange;
    }

    public long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setHighVoltage(int highVoltage) {
        this.highVoltage = highVoltage;
    }

    public void setFlipHorizontal(int flipHorizontal) {
        this.flipHorizontal = flipHorizontal;
    }

    public void setFlipVertical(int flipVertical) {
        this.flipVertical = flipVertical;
    }

    /**
     * Same copy rule as the constructor: the passed array is not kept.
     */
    public void setTgcArray(int[] tgcArray) {
        this.tgcArray = tgcArray.clone();
    }

    public void setSteeringAngle(int steeringAngle) {
        this.steeringAngle = steeringAngle;
    }

    public void setFocus(int focus) {
        this.focus = focus;
    }

    public void setMainGain(int mainGain) {
        this.mainGain = mainGain;
    }

    public void setProbeType(int probeType) {
        this.probeType = probeType;
    }

    public void setDynamicRange(int dynamicRange) {
        this.dynamicRange = dynamicRange;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Equal only to an object of exactly this class, with every field matching, id included.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o == null)
            result = false;
        else if (!o.getClass().equals(ScanConfig.class)) {
            result = false;
        } else if (o == this)
            result = true;
        else {
            ScanConfig that = (ScanConfig) o;
            // Arrays.equals compares the TGC arrays element by element, not by reference.
            result = that.getProbeType() == this.probeType
                    && that.getSteeringAngle() == this.steeringAngle
                    && Objects.equals(that.getName(), this.name)
                    && that.getDepth() == this.depth
                    && that.getFrequency() == this.frequency
                    && that.getHighVoltage() == this.highVoltage
                    && that.getFlipHorizontal() == this.flipHorizontal
                    && that.getFlipVertical() == this.flipVertical
                    && Arrays.equals(that.getTgcArray(), this.getTgcArray())
                    && that.getFocus() == this.focus
                    && that.getDynamicRange() == this.dynamicRange
                    && that.getMainGain() == this.mainGain
                    && that.getId() == this.id;
        }
        return result;
    }

    /**
     * Built from the same fields as equals, so equal configs give equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(probeType, steeringAngle, name, depth, frequency, highVoltage, flipHorizontal, flipVertical, Arrays.hashCode(getTgcArray()),
                focus, dynamicRange, mainGain, id);
    }
}
