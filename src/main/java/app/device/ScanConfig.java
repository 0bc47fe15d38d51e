/*
 * Plain bean describing how a frame sequence was scanned: probe name, depth as a number and as
 * text, frequency, focus, frame rate, millimetres per pixel and orientation. FrameCache keeps one
 * as the source of its loaded frames, taken from the MediaItem in startLoad.
 */
package app.device;

import app.navigation.Orientation;

public class ScanConfig {

	private String probeName;
	private String depthString;
	private String frequency;
	/**
	 * Reads 0.0 until set, as depth reads 0 and the object fields read null.
	 */
	private float mmPerPixel;
	private int depth;
	private Orientation orientation;
	private String focus;
	/**
	 * focus and frameRate are kept only as text, unlike depth, which has both an int and a string
	 * form.
	 */
	private String frameRate;

	public ScanConfig() { }

	/**
	 * Copies field by field, but the copy and the prototype share the same Orientation
	 * reference. A null prototype throws NullPointerException.
	 */
	public ScanConfig(ScanConfig prototype) {
		setOrientation(prototype.getOrientation());
		setProbeName(prototype.getProbeName());
		setMmPerPixel(prototype.getMmPerPixel());
		setDepth(prototype.getDepth());
		setFrequency(prototype.getFrequency());
		setDepthString(prototype.getDepthString());
		setFocus(prototype.getFocus());
		setFrameRate(prototype.getFrameRate());
	}

	public void setProbeName(String value) {
		this.probeName = value;
	}

	public void setDepthString(String value) {
		this.depthString = value;
	}

	public void setFrequency(String value) {
		this.frequency = value;
	}

	public void setMmPerPixel(float value) {
		this.mmPerPixel = value;
	}

	public void setDepth(int value) {
		this.depth = value;
	}

	public String getProbeName() {
		return this.probeName;
	}

	public String getDepthString() {
		return depthString;
	}

	public String getFrequency() {
		return frequency;
	}

	public float getMmPerPixel() {
		return mmPerPixel;
	}

	public int getDepth() {
		return depth;
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}

	public Orientation getOrientation() {
		return orientation;
	}

	public void setFocus(String focus) {
		this.focus = focus;
	}

	public String getFocus() {
		return focus;
	}

	public void setFrameRate(String frameRate) {
		this.frameRate = frameRate;
	}

	public String getFrameRate() {
		return frameRate;
	}
}
