/*
 * Holds one sensor's set of six correction values, three along x, y and z and three for yaw, pitch
 * and roll, plus a sensor id and a correction type string, as a plain mutable bean built on
 * SerializableBase. Every field starts at zero or the empty string, so a fresh instance applies no
 * offset and names no sensor.
 */
package nl.zendefen.core.datastructures;

import nl.zendefen.core.utils.json.SerializableBase;

public class LeverArmConfig extends SerializableBase {
	/**
	 * The setters store whatever they are given, including null; only the initial values are
	 * guaranteed non-null.
	 */
	private String sensor_id = "";

	private double correction_x = 0.0;
	private double correction_y = 0.0;
	private double correction_z = 0.0;

	private double correction_yaw = 0.0;
	private double correction_pitch = 0.0;
	private double correction_roll = 0.0;

	/**
	 * This is a free-form string; nothing here checks it against a set of allowed values.
	 */
	private String correction_type = "";

	public LeverArmConfig() {

	}

	public String getSensorId() {
		return sensor_id;
	}

	public void setSensorId(String sensorId) {
		this.sensor_id = sensorId;
	}

	public double getCorrectionX() {
		return correction_x;
	}

	public void setCorrectionX(double correctionX) {
		this.correction_x = correctionX;
	}

	public double getCorrectionY() {
		return correction_y;
	}

	public void setCorrectionY(double correctionY) {
		this.correction_y = correctionY;
	}

	public double getCorrectionZ() {
		return correction_z;
	}

	public void setCorrectionZ(double correctionZ) {
		this.correction_z = correctionZ;
	}

	public double getCorrectionYaw() {
		return correction_yaw;
	}

	public void setCorrectionYaw(double correctionYaw) {
		this.correction_yaw = correctionYaw;
	}

	public double getCorrectionPitch() {
		return correction_pitch;
	}

	public void setCorrectionPitch(double correctionPitch) {
		this.correction_pitch = correctionPitch;
	}

	public double getCorrectionRoll() {
		return correction_roll;
	}

	public void setCorrectionRoll(double correctionRoll) {
		this.correction_roll = correctionRoll;
	}

	public String getCorrectionType() {
		return correction_type;
	}

	public void setCorrectionType(String correctionType) {
		this.correction_type = correctionType;
	}
}
