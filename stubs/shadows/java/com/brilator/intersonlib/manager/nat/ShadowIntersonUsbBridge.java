// Stand-in for the native interson-usb-lib behind IntersonUsbBridge (the USB probe, a device): a
// Robolectric shadow that plays a plain probe. It reports a fixed name, serial, id and option tables,
// keeps the settings the app sends, has a button that a test or the start command can press, and
// while acquiring delivers generated grey-scale frames through the bridge's onEcoImage.
package com.brilator.intersonlib.manager.nat;

import android.graphics.Bitmap;

import com.brilator.calibrationlib.manager.ShadowCalibrationManagerBridge;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(IntersonUsbBridge.class)
public class ShadowIntersonUsbBridge {

    public static final String PROBE_NAME = "GP-3.5";
    public static final String PROBE_SERIAL = "GP35-000001";
    /** DeviceModelNames knows 0x01 as "GP-3.5". */
    public static final int PROBE_ID = 0x01;

    /** Frames are 512 px wide and square, so one pixel is depth / 512 mm both ways. */
    public static final int WIDTH = 512;
    public static final int HEIGHT = 512;
    private static final long FRAME_MILLIS = 50;

    private static final int[] FREQUENCIES = {2500000, 3500000, 5000000};
    private static final int[] DEPTHS = {40, 60, 80, 100, 120, 150, 180, 220};
    private static final int[] FOCUS_VALUES = {20, 40, 60, 80, 100, 120};
    private static final int[] HIGH_VOLTAGES = {30, 45, 60, 75, 90};
    private static final int DEFAULT_FREQUENCY_INDEX = 1;
    private static final int DEFAULT_DEPTH_INDEX = 5;
    private static final int DEFAULT_FOCUS_INDEX = 2;
    private static final int DEFAULT_HIGH_VOLTAGE_INDEX = 2;
    private static final int TGC_MIN = 0;
    private static final int TGC_MAX = 100;
    private static final int TGC_DEFAULT = 50;
    private static final int TGC_COUNT = 3;
    private static final int MAX_STEERING = 20;

    private static volatile boolean buttonPressed;
    private static volatile ShadowIntersonUsbBridge current;
    private static final Set<ShadowIntersonUsbBridge> acquiring = new HashSet<>();

    @RealObject
    private IntersonUsbBridge bridge;

    private volatile int frequencyIndex = DEFAULT_FREQUENCY_INDEX;
    private volatile int depthIndex = DEFAULT_DEPTH_INDEX;
    private volatile int focusIndex = DEFAULT_FOCUS_INDEX;
    private volatile int highVoltageIndex = DEFAULT_HIGH_VOLTAGE_INDEX;
    private final int[] tgc = {TGC_DEFAULT, TGC_DEFAULT, TGC_DEFAULT};
    private volatile int steering = 0;
    private volatile boolean leftRight = true;
    private volatile boolean upDown = true;
    private volatile boolean doubler = false;
    private volatile boolean shotNoiseFilter = false;
    private volatile int[] calibrationTable = ShadowCalibrationManagerBridge.lookupTable(1f, 1f);
    private volatile Thread captureThread;

    public ShadowIntersonUsbBridge() {
        current = this;
    }

    /**
     * The empty body replaces the bridge class's static initializer under Robolectric, so none of
     * that initializer runs.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    // Hooks for tests and the start command

    /** The probe's button: the app polls it and acts when it goes from pressed to released. */
    public static void setButtonPressed(boolean pressed) {
        buttonPressed = pressed;
    }

    /** Presses the button and lets it go 300 ms later, long enough for the 100 ms polling. */
    public static void pressButton() {
        buttonPressed = true;
        Thread release = new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            buttonPressed = false;
        }, "probe-button");
        release.setDaemon(true);
        release.start();
    }

    /** The shadow of the bridge created last, to read what the probe was set to. */
    public static ShadowIntersonUsbBridge current() {
        return current;
    }

    /** Stops every capture and lets the button go; call it between tests. */
    @Resetter
    public static void reset() {
        ShadowIntersonUsbBridge[] running;
        synchronized (acquiring) {
            running = acquiring.toArray(new ShadowIntersonUsbBridge[0]);
        }
        for (ShadowIntersonUsbBridge shadow : running) {
            shadow.stopAcquisition(true);
        }
        buttonPressed = false;
        current = null;
    }

    public int getFrequency() {
        return FREQUENCIES[frequencyIndex];
    }

    public int getDepth() {
        return DEPTHS[depthIndex];
    }

    public int getFocus() {
        return FOCUS_VALUES[focusIndex];
    }

    public int getHighVoltage() {
        return HIGH_VOLTAGES[highVoltageIndex];
    }

    public int getTgc(int index) {
        return tgc[index];
    }

    public int getSteering() {
        return steering;
    }

    public boolean isLeftRight() {
        return leftRight;
    }

    public boolean isUpDown() {
        return upDown;
    }

    public boolean isDoubler() {
        return doubler;
    }

    public boolean isShotNoiseFilter() {
        return shotNoiseFilter;
    }

    // The natives the app calls

    @Implementation
    protected int openDeviceFileDescriptor(int deviceFileDescriptor, boolean frameLoss) {
        return 0;
    }

    /** The app passes the stored display contrast and gamma here; frames are shown with them. */
    @Implementation
    protected void startAcquisition(float contrast, float gamma) {
        stopAcquisition(false);
        calibrationTable = ShadowCalibrationManagerBridge.lookupTable(contrast, gamma);
        Thread thread = new Thread(this::captureLoop, "probe-capture");
        thread.setDaemon(true);
        captureThread = thread;
        synchronized (acquiring) {
            acquiring.add(this);
        }
        thread.start();
    }

    @Implementation
    protected void stopAcquisition(boolean kill) {
        Thread thread = captureThread;
        captureThread = null;
        synchronized (acquiring) {
            acquiring.remove(this);
        }
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Implementation
    protected boolean isCapturing() {
        return captureThread != null;
    }

    /** The button belongs to the probe created last, so bridges left from earlier runs never see it. */
    @Implementation
    protected boolean isButtonPressed() {
        return buttonPressed && current == this;
    }

    @Implementation
    protected void setShotNoiseFilter(boolean enabled) {
        shotNoiseFilter = enabled;
    }

    @Implementation
    protected int getDefaultShotNoiseFilterValue() {
        return 0;
    }

    @Implementation
    protected void setLeftRight(boolean isLeft) {
        leftRight = isLeft;
    }

    /** The probe's marker side shows on the left by default (the app's FLIP_HORIZONTAL 1). */
    @Implementation
    protected boolean getProbeReferenceLeft() {
        return true;
    }

    @Implementation
    protected void setUpDown(boolean isUp) {
        upDown = isUp;
    }

    /** The skin shows at the top by default (the app's FLIP_VERTICAL 1: ruler 0 and marker at the top). */
    @Implementation
    protected boolean getProbeDefaultUpDown() {
        return true;
    }

    @Implementation
    protected void setTGC(int index, int value) {
        if (index >= 0 && index < TGC_COUNT) {
            tgc[index] = value;
        }
    }

    @Implementation
    protected int getScanMinTGC() {
        return TGC_MIN;
    }

    @Implementation
    protected int getScanMaxTGC() {
        return TGC_MAX;
    }

    @Implementation
    protected int getScanDefaultTGC() {
        return TGC_DEFAULT;
    }

    @Implementation
    protected int getScanNumberOfTGCs() {
        return TGC_COUNT;
    }

    @Implementation
    protected int getMaxSteeringAngle() {
        return MAX_STEERING;
    }

    @Implementation
    protected void setSteeringAngle(int angle) {
        steering = angle;
    }

    @Implementation
    protected int getDefaultSteeringAngle() {
        return 0;
    }

    @Implementation
    protected int[] getProbeFrequencyValues() {
        return FREQUENCIES.clone();
    }

    @Implementation
    protected int getProbeDefaultFrequencyIndex() {
        return DEFAULT_FREQUENCY_INDEX;
    }

    @Implementation
    protected int[] getProbeFocusValues() {
        return FOCUS_VALUES.clone();
    }

    @Implementation
    protected int getProbeDefaultFocusIndex() {
        return DEFAULT_FOCUS_INDEX;
    }

    @Implementation
    protected int[] getProbeDepthValues() {
        return DEPTHS.clone();
    }

    @Implementation
    protected int getProbeDefaultDepthIndex() {
        return DEFAULT_DEPTH_INDEX;
    }

    @Implementation
    protected int[] getProbeHighVoltageValues() {
        return HIGH_VOLTAGES.clone();
    }

    @Implementation
    protected int getProbeDefaultHighVoltageIndex() {
        return DEFAULT_HIGH_VOLTAGE_INDEX;
    }

    /** The option setters apply the index and return the value applied, or -1 for a bad index. */
    @Implementation
    protected int setFrequency(int index) {
        if (index < 0 || index >= FREQUENCIES.length) {
            return -1;
        }
        frequencyIndex = index;
        return FREQUENCIES[index];
    }

    @Implementation
    protected int setFocus(int index) {
        if (index < 0 || index >= FOCUS_VALUES.length) {
            return -1;
        }
        focusIndex = index;
        return FOCUS_VALUES[index];
    }

    @Implementation
    protected int setDepth(int index) {
        if (index < 0 || index >= DEPTHS.length) {
            return -1;
        }
        depthIndex = index;
        return DEPTHS[index];
    }

    @Implementation
    protected int setHighVoltage(int index) {
        if (index < 0 || index >= HIGH_VOLTAGES.length) {
            return -1;
        }
        highVoltageIndex = index;
        return HIGH_VOLTAGES[index];
    }

    @Implementation
    protected int getProbeDefaultDoublerValue() {
        return 0;
    }

    @Implementation
    protected void enableDoubler() {
        doubler = true;
    }

    @Implementation
    protected void disableDoubler() {
        doubler = false;
    }

    @Implementation
    protected String getProbeName() {
        return PROBE_NAME;
    }

    @Implementation
    protected String getProbeSerialNumber() {
        return PROBE_SERIAL;
    }

    @Implementation
    protected int getProbeID() {
        return PROBE_ID;
    }

    @Implementation
    protected float getMmPerPixel() {
        return DEPTHS[depthIndex] / (float) HEIGHT;
    }

    @Implementation
    protected int getProbeActualDepth() {
        return DEPTHS[depthIndex];
    }

    // Frames

    /** Builds a frame about every 50 ms (20 fps) and hands it over with its build time in ms. */
    private void captureLoop() {
        long frameNumber = 0;
        while (captureThread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            Bitmap frame = buildFrame(frameNumber++);
            long buildMillis = System.currentTimeMillis() - start;
            if (captureThread != Thread.currentThread()) {
                break;
            }
            bridge.onEcoImage(frame, buildMillis);
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * A test object seen through the current settings. With up/down set, rows run from the skin
     * (top) to the set depth (bottom), as the app's ruler and marker expect; without it the image
     * is upside down, and without left/right it is mirrored sideways. Scale: depth / 512 mm per
     * pixel both ways, the centre column at 0 mm laterally.
     * In it: a bright horizontal line every 20 mm of depth, a dark round cyst of 10 mm radius
     * centred 40 mm deep, and a bright point of 2 mm radius 15 mm right of centre and 70 mm deep,
     * on a speckle background. The TGC values set the brightness of the near, middle and far
     * parts, the high voltage the overall brightness, the focus a brighter band at its depth, the
     * frequency the speckle size and the fall-off with depth; steering slants the objects, the
     * doubler halves the lateral speckle size, the shot-noise filter removes the frame-to-frame
     * noise.
     */
    private Bitmap buildFrame(long frameNumber) {
        int depth = DEPTHS[depthIndex];
        int frequency = FREQUENCIES[frequencyIndex];
        double mmPerPixel = depth / (double) HEIGHT;
        double tanSteering = Math.tan(Math.toRadians(steering));
        double speckleMm = 0.5 * 3500000.0 / frequency;
        double lateralSpeckleMm = doubler ? speckleMm / 2 : speckleMm;
        double attenuation = frequency / 1000000.0 * 0.0015;
        double power = 0.5 + 0.5 * HIGH_VOLTAGES[highVoltageIndex] / (double) HIGH_VOLTAGES[HIGH_VOLTAGES.length - 1];
        double focus = FOCUS_VALUES[focusIndex];
        double lineHalfWidth = Math.max(0.5, mmPerPixel);
        boolean noise = !shotNoiseFilter;
        boolean flipX = !leftRight;
        boolean flipY = !upDown;
        int[] table = calibrationTable;
        int[] pixels = new int[WIDTH * HEIGHT];

        for (int y = 0; y < HEIGHT; y++) {
            double depthMm = (y + 0.5) * mmPerPixel;
            double gain = tgcGain(depthMm / depth) * power * Math.exp(-attenuation * depthMm)
                    * (1 + 0.4 * Math.exp(-Math.pow((depthMm - focus) / 10, 2)));
            double toLine = Math.abs(depthMm - 20 * Math.round(depthMm / 20));
            boolean onLine = depthMm > 10 && toLine < lineHalfWidth;
            int row = (flipY ? HEIGHT - 1 - y : y) * WIDTH;
            for (int x = 0; x < WIDTH; x++) {
                double lateralMm = (x + 0.5 - WIDTH / 2.0) * mmPerPixel - depthMm * tanSteering;
                double value;
                double cyst = lateralMm * lateralMm + (depthMm - 40) * (depthMm - 40);
                double point = (lateralMm - 15) * (lateralMm - 15) + (depthMm - 70) * (depthMm - 70);
                if (point < 4) {
                    value = 1.0;
                } else if (cyst < 100) {
                    value = 0.02;
                } else if (onLine) {
                    value = 0.9;
                } else {
                    int speckle = hash((int) Math.floor(lateralMm / lateralSpeckleMm),
                            (int) Math.floor(depthMm / speckleMm), 0);
                    value = 0.15 + 0.4 * speckle / 255.0;
                }
                value *= gain;
                if (noise) {
                    value += ((hash(x, y, (int) frameNumber + 1) & 0x1f) - 16) / 255.0;
                }
                int level = table[(int) Math.round(Math.min(1.0, Math.max(0.0, value)) * 255)];
                pixels[row + (flipX ? WIDTH - 1 - x : x)] = 0xff000000 | (level << 16) | (level << 8) | level;
            }
        }

        Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        frame.setPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        return frame;
    }

    /** Gain at a fraction of the depth, between the near (0), middle (0.5) and far (1) TGCs. */
    private double tgcGain(double fraction) {
        double t = fraction < 0.5
                ? tgc[0] + (tgc[1] - tgc[0]) * fraction * 2
                : tgc[1] + (tgc[2] - tgc[1]) * (fraction - 0.5) * 2;
        return 0.4 + 1.2 * (t - TGC_MIN) / (TGC_MAX - TGC_MIN);
    }

    private static int hash(int a, int b, int c) {
        int h = a * 73856093 ^ b * 19349663 ^ c * 83492791;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        h ^= h >>> 15;
        return h & 0xff;
    }
}
