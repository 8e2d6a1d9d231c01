/*
 * Holds the settings a recording worker needs: the recording root, the worker and data-type
 * directory names, and three lever-arm offsets, three angles and a type. Gson fills the fields on
 * load, and the constructor supplies defaults, including a root chosen for the platform.
 * RecordingWorkerBase binds properties to the correction fields by their Java names through
 * reflection, so renaming a field breaks those bindings. createLeverArmConfig copies the current
 * values into a LeverArmConfig that is saved for each recording.
 */
package nl.zendefen.mms.workers;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import nl.zendefen.core.API;
import nl.zendefen.core.datastructures.LeverArmConfig;
import nl.zendefen.mms.configuration.MMSConfiguration;

/**
 * Configuration for workers supporting recording.
 *
 */
@SuppressWarnings("unused")
public class RecordingWorkerConfig extends MMSConfiguration {

	//region Attributes
	@SuppressWarnings("CanBeFinal")
	private String dirname_datatype;

	/**
	 * Defaults to "Worker"; setWorkerDirectoryName rejects null.
	 */
	@SuppressWarnings("CanBeFinal")
	private String dirname_worker;

	/**
	 * Validated only when set through RecordingRootProperty; setRecordingRoot itself checks only
	 * for null.
	 */
	@SuppressWarnings("CanBeFinal")
	private String path_recording_root;

	/**
	 * With these Gson annotations, the hyphenated key is written and either the hyphenated or the
	 * underscore key is accepted on read. The same rule applies to every correction field below.
	 */
	@SuppressWarnings("CanBeFinal")
	@SerializedName(value = "correction-x",alternate = "correction_x")
	private Double correction_x;

	@SuppressWarnings("CanBeFinal")
	@SerializedName(value = "correction-y",alternate = "correction_y")
	private Double correction_y;

	@SuppressWarnings("CanBeFinal")
	@SerializedName(value = "correction-z",alternate = "correction_z")
	private Double correction_z;

	@SuppressWarnings("CanBeFinal")
	@SerializedName(value = "correction-yaw",alternate = "correction_yaw")
	private Double correction_yaw;

	@SuppressWarnings("CanBeFinal")
	@SerializedName(value = "correction-pitch",alternate = "correction_pitch")
	private Double correction_pitch;

	@SuppressWarnings("CanBeFinal")
	@SerializedName(value = "correction-roll",alternate = "correction_roll")
	private Double correction_roll;

	@SuppressWarnings("CanBeFinal")
	@SerializedName(value = "correction-type",alternate = "correction_type")
	private String correction_type;

	/**
	 * If no platform check matches, the root stays "". dirname_datatype is left null, so the
	 * recording type's name is used for that directory.
	 */
	public RecordingWorkerConfig() {
		dirname_worker = "Worker";
		path_recording_root = "";
		correction_x = 0.0;
		correction_y = 0.0;
		correction_z = 0.0;
		correction_yaw = 0.0;
		correction_pitch = 0.0;
		correction_roll = 0.0;
		correction_type = "";

		// Set default paths for files
		if (API.runningOnWindows()) {
			path_recording_root = "C:\\MMSdata";
		} else if (API.runningOnAndroid()) {
			path_recording_root = "/mnt/MMSdata";
		} else if (API.runningOnLinux()) {
			path_recording_root = "/MMSdata";
		}
	}
	//endregion

	//region Accessors

	/**
	 * Returns the name of the worker subdirectory used for recording files.
	 *
	 * @return name for the worker subdirectory
	 */
	public String getWorkerDirectoryName() {
		return dirname_worker;
	}

	/**
	 * Returns the dataType subdirectory name override used for recording files.
	 * If null or empty, the name of the worker's recording type will be used.
	 *
	 * @return name for the sensor subdirectory
	 */
	public String getDataTypeDirectoryName() {
		return dirname_datatype;
	}

	/**
	 * Overrides the dataType subdirectory name used for recordings.
	 * If null, the name of the worker's recording type will be used.
	 *
	 * @param dirname_datatype name for the sensor subdirectory
	 */
	public void setDataTypeDirectoryName(String dirname_datatype) {
		this.dirname_datatype = dirname_datatype;
	}

	public void setWorkerDirectoryName(String dirname_worker) {
		// Throws NullPointerException for null instead of storing it.
		this.dirname_worker = Objects.requireNonNull(dirname_worker);
	}

	public String getRecordingRootPath() {
		return path_recording_root;
	}

	public void setRecordingRoot(String path_recording_root) {
		// Accepts any non-null string, including "" and relative paths.
		this.path_recording_root = Objects.requireNonNull(path_recording_root);
	}

	public double getCorrectionX() {
		// Unboxes the Double field, so a field left null, for example by an explicit JSON null,
		// throws NullPointerException here. The same holds for every correction getter.
		return correction_x;
	}

	public void setCorrectionX(double correction_x) {
		this.correction_x = correction_x;
	}

	public double getCorrectionY() {
		return correction_y;
	}

	public void setCorrectionY(double correction_y) {
		this.correction_y = correction_y;
	}

	public double getCorrectionZ() {
		return correction_z;
	}

	public void setCorrectionZ(double correction_z) {
		this.correction_z = correction_z;
	}

	public double getCorrectionRoll() {
		return correction_roll;
	}

	public void setCorrectionRoll(double correction_roll) {
		this.correction_roll = correction_roll;
	}

	public double getCorrectionPitch() {
		return correction_pitch;
	}

	public void setCorrectionPitch(double correction_pitch) {
		this.correction_pitch = correction_pitch;
	}

	public double getCorrectionYaw() {
		return correction_yaw;
	}

	public void setCorrectionYaw(double correction_yaw) {
		this.correction_yaw = correction_yaw;
	}

	public String getCorrectionType() {
		return correction_type;
	}

	/**
	 * Not validated. An empty or null value is replaced with the subclass default only when a
	 * RecordingWorkerBase is constructed.
	 */
	public void setCorrectionType(String correction_type) {
		this.correction_type = correction_type;
	}
	//endregion

	/**
	 * Generates an up-to-date leverarm configuration object, based on this recording config
	 *
	 * @return leverarm configuration object
	 */
	public LeverArmConfig createLeverArmConfig() {
		// Builds a new object each call from the current values. Later edits to this config do not
		// change a LeverArmConfig that has already been created.
		LeverArmConfig cfg_leverarm = new LeverArmConfig();
		cfg_leverarm.setSensorId(this.getMMSWorkerId());
		cfg_leverarm.setCorrectionX(this.getCorrectionX());
		cfg_leverarm.setCorrectionY(this.getCorrectionY());
		cfg_leverarm.setCorrectionZ(this.getCorrectionZ());
		cfg_leverarm.setCorrectionYaw(this.getCorrectionYaw());
		cfg_leverarm.setCorrectionPitch(this.getCorrectionPitch());
		cfg_leverarm.setCorrectionRoll(this.getCorrectionRoll());
		cfg_leverarm.setCorrectionType(this.getCorrectionType());

		return cfg_leverarm;
	}
}
