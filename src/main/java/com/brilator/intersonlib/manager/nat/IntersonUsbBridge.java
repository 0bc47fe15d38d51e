/*
 * Bridge between Java and the native USB probe library, which is loaded and initialised once when
 * the class loads. Control flows down through the native methods: open the probe from a file
 * descriptor, choose settings such as frequency, focus, depth, TGC and steering, then start and
 * stop acquisition. Results flow back up through the public on* methods. Native code calls these,
 * and each forwards its event to the FrameListener set by setCallback.
 */
package com.brilator.intersonlib.manager.nat;

import android.graphics.Bitmap;

import usb.probe.control.FrameListener;

public class IntersonUsbBridge {

    /**
     * One listener is shared by all callbacks. setCallback must run before acquisition starts,
     * because each on* method calls the listener directly and a null listener throws
     * NullPointerException.
     */
    private FrameListener scanListener;

    static {
        System.loadLibrary("interson-usb-lib");
        init();
    }

    private static native void init();

    public void setCallback(FrameListener callback) {
        scanListener = callback;
    }

    /**
     * This is the callback method called by native code when a new
     * bitmap was generated
     *
     * @param frame     the bitmap
     * @param buildTime the time the bitmap took to build, in milliseconds
     */
    public void onEcoImage(Bitmap frame, long buildTime) {
        // The bitmap is passed on unchanged, together with its build time in milliseconds.
        scanListener.onFrame(frame, buildTime);
    }

    /**
     * This is the callback method called by native code when a frame error occured
     */
    public void onFrameError() {
        scanListener.onFrameError();
    }

    /**
     * This is the callback method called by native code when it starts building
     */
    public void onStartBuild() {
        scanListener.onStartBuild();
    }

    /**
     * This is the callback method called by native code when it starts reading
     */
    public void onStartRead() {
        scanListener.onStartRead();
    }

    /**
     * Native code receives a descriptor the caller has already opened for the probe; frameLoss is
     * passed through as given.
     */
    public native int openDeviceFileDescriptor(int deviceFileDescriptor, boolean frameLoss);

    public native void startAcquisition(float contrast, float gamma);

    public native void stopAcquisition(boolean kill);

    public native boolean isCapturing();

    public native boolean isButtonPressed();

    public native void setShotNoiseFilter(boolean enabled);

    public native int getDefaultShotNoiseFilterValue();

    public native void setLeftRight(boolean isLeft);

    public native boolean getProbeReferenceLeft();

    public native void setUpDown(boolean isUp);

    public native boolean getProbeDefaultUpDown();

    public native void setTGC(int tgc, int value);

    public native int getScanMinTGC();

    public native int getScanMaxTGC();

    public native int getScanDefaultTGC();

    public native int getScanNumberOfTGCs();

    public native int getMaxSteeringAngle();

    public native void setSteeringAngle(int angle);

    public native int getDefaultSteeringAngle();

    /**
     * Frequency, focus, depth and high voltage each pair a value array with a default index; the
     * matching set methods below take an int index.
     */
    public native int[] getProbeFrequencyValues();

    public native int getProbeDefaultFrequencyIndex();

    public native int[] getProbeFocusValues();

    public native int getProbeDefaultFocusIndex();

    public native int[] getProbeDepthValues();

    public native int getProbeDefaultDepthIndex();

    public native int[] getProbeHighVoltageValues();

    public native int getProbeDefaultHighVoltageIndex();

    public native int setFrequency(int index);

    public native int setFocus(int index);

    public native int setDepth(int index);

    public native int setHighVoltage(int index);

    public native int getProbeDefaultDoublerValue();

    public native void enableDoubler();

    public native void disableDoubler();

    public native String getProbeName();

    public native String getProbeSerialNumber();

    public native int getProbeID();

    public native float getMmPerPixel();

    public native int getProbeActualDepth();
}
