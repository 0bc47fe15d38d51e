package app.device;

/**
 * Snapshot of device values. Ints default to -1 and Booleans to null, meaning not set. The
 * exceptions are frameCount, level and adjustment, which start at 0.
 */
public class DeviceState {

    private int zoom = -1;
    private int brightness = -1;
    private Boolean mirrored = null;
    private Boolean inverted = null;
    private int index = -1;
    private int gain = -1;
    private int width = -1;
    private int height = -1;
    private int left = -1;
    private int top = -1;
    private int right = -1;
    private int bottom = -1;
    /**
     * Array setters store the caller's array, so later changes to that array show through the
     * getters.
     */
    private int[] gammaTable;
    private int[] histogram;
    private int frameCount;
    private int level;
    private int adjustment;
    private int[] contrastTable;
    private int[] windowTable;

    public void setLevel(int value) {
        this.level = value;
    }

    public void setHistogram(int[] pixels) {
        this.histogram = pixels;
    }

    public void setReserved(int value) {
        // value is not stored
    }

    public void setBrightness(int value) {
        this.brightness = value;
    }

    public void setGammaTable(int[] pixels) {
        this.gammaTable = pixels;
    }

    public void setAdjustment(int value) {
        this.adjustment = value;
    }

    public void setWidth(int value) {
        this.width = value;
    }

    public void setContrastTable(int[] pixels) {
        this.contrastTable = pixels;
    }

    public void setTop(int value) {
        this.top = value;
    }

    public void setRight(int value) {
        this.right = value;
    }

    public int getLevel() {
        return level;
    }

    public void setFrameCount(int value) {
        this.frameCount = value;
    }

    public void setHeight(int value) {
        this.height = value;
    }

    public void setWindowTable(int[] pixels) {
        this.windowTable = pixels;
    }

    public void setLeft(int value) {
        this.left = value;
    }

    /**
     * Uses frameCount as the index. Throws if histogram was never set or frameCount lies outside
     * it.
     */
    public int getHistogramAt() {
        return histogram[frameCount];
    }

    /**
     * Indexed by gain. Gain's unset value of -1 throws ArrayIndexOutOfBoundsException, as does a
     * null table.
     */
    public int getGammaAt() {
        return gammaTable[gain];
    }

    /**
     * Indexed by index; the same null and bounds rules as getGammaAt apply.
     */
    public int getContrast() {
        return contrastTable[index];
    }

    public void setIndex(int value) {
        this.index = value;
    }

    public void setBottom(int value) {
        this.bottom = value;
    }

    public void setGain(int value) {
        this.gain = value;
    }

    /**
     * Indexed by width; the same null and bounds rules as getGammaAt apply.
     */
    public int getWindow() {
        return windowTable[width];
    }

    public void setZoom(int value) {
        this.zoom = value;
    }

    public int getWidth() {
        return width;
    }

    public void setInverted(Boolean inverted) {
        this.inverted = inverted;
    }

    public int getTop() {
        return top;
    }

    public int getLeft() {
        return left;
    }

    public int getHeight() {
        return height;
    }

    public int[] getGammaTable() {
        return gammaTable;
    }

    public int[] getHistogram() {
        return histogram;
    }

    public int[] getContrastTable() {
        return contrastTable;
    }

    public int[] getWindowTable() {
        return windowTable;
    }

    public void setMirrored(Boolean mirrored) {
        this.mirrored = mirrored;
    }

    public Boolean getInverted() {
        return inverted;
    }

    public int getRight() {
        return right;
    }

    public int getZoom() {
        return zoom;
    }

    public int getIndex() {
        return index;
    }

    public int getBrightness() {
        return brightness;
    }

    public Boolean getMirrored() {
        return mirrored;
    }

    public int getGain() {
        return gain;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int getAdjustment() {
        return adjustment;
    }

    public int getBottom() {
        return bottom;
    }
}
