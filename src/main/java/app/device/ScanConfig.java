package app.device;

import app.navigation.Orientation;

/**
 * Holds scan metadata. With the no-argument constructor, all fields start null or zero.
 */
public class ScanConfig {

	private String serialNumber;
	private String version;
	private String modelName;
	private float gain;
	private int index;
	private Orientation calibration;
	private String firmware;
	private String note;

	public ScanConfig() { }

	/**
	 * Copies field by field, but the copy and the prototype share the same Orientation
	 * reference. A null prototype throws NullPointerException.
	 */
	public ScanConfig(ScanConfig prototype) {
		setCalibration(prototype.getCalibration());
		setSerialNumber(prototype.getSerialNumber());
		setGain(prototype.getGain());
		setIndex(prototype.getIndex());
		setModelName(prototype.getModelName());
		setVersion(prototype.getVersion());
		setFirmware(prototype.getFirmware());
		setNote(prototype.getNote());
	}

	public void setSerialNumber(String value) {
		this.serialNumber = value;
	}

	public void setVersion(String value) {
		this.version = value;
	}

	public void setModelName(String value) {
		this.modelName = value;
	}

	public void setGain(float value) {
		this.gain = value;
	}

	public void setIndex(int value) {
		this.index = value;
	}

	public String getSerialNumber() {
		return this.serialNumber;
	}

	public String getVersion() {
		return version;
	}

	public String getModelName() {
		return modelName;
	}

	public float getGain() {
		return gain;
	}

	public int getIndex() {
		return index;
	}

	public void setCalibration(Orientation calibration) {
		this.calibration = calibration;
	}

	public Orientation getCalibration() {
		return calibration;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public String getFirmware() {
		return firmware;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getNote() {
		return note;
	}
}
