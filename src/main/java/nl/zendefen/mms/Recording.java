/*
 * Describes one recording session: it stamps the start clocks on construction, builds a nested
 * folder path under a recordings root from the data type, the worker and a label, and creates that
 * folder. The constructor captures the start clocks before it resolves the folder, because the
 * fallback label is the start wall-clock time. It also rejects a resolved folder that escapes the
 * root. tagStop records the matching stop clocks, which read -1 until it is called.
 */
package nl.zendefen.mms;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;

public class Recording {

	public static final String logtag = "Recording";

	private final RecordingParameters hub_parameters;
	private final RecordingType type;

	private final String root_path_recordings;
	private final String worker_dirname;
	private final String datatype_dirname;

	private long start_system_currtime_millis = -1;
	private long start_system_nanotime = -1;

	/**
	 * These stay -1 until tagStop runs, so a reader can tell a recording that was never stopped
	 * from one that was.
	 */
	private long stop_system_currtime_millis = -1;
	private long stop_system_nanotime = -1;

	public Recording(RecordingParameters hubParameters, RecordingType type, String root_path_recordings, String worker_dirname, String datatype_dirname)
			throws IOException {
		// The root is checked first, so an empty root never reaches File construction or the
		// containment check below.
		if (root_path_recordings == null || root_path_recordings.isEmpty())
			throw new IllegalArgumentException("Recordings root cannot be left null or empty!");

		// Capture the currtime to speak of wallclock-timestamps of the current system.
		// This should only be used to temporally align data physically coming from the same system.
		this.start_system_nanotime = System.nanoTime();
		this.start_system_currtime_millis = System.currentTimeMillis();

		// A null hubParameters fails here with NullPointerException. A null type is accepted and
		// makes the recording count as not single-file.
		this.hub_parameters = Objects.requireNonNull(hubParameters);
		this.type = type;

		this.root_path_recordings = root_path_recordings;
		this.worker_dirname = worker_dirname;
		this.datatype_dirname = datatype_dirname;

		Logger.debug(logtag, "Tagged recording start nanotime: " +
							                 Long.toString(start_system_nanotime) +
							                 " and system time: " +
							                 Long.toString(start_system_currtime_millis));

		// The path is resolved only after every field is assigned, because the label lookup reads
		// hub_parameters and start_system_currtime_millis.
		File recording_folder = getRecordingFolderPath();

		Path root_dir = new File(root_path_recordings).toPath().toAbsolutePath().normalize();
		// Both sides are made absolute and normalized before the component-wise prefix test. For
		// example, root "/rec" with label "../x" normalizes to "/x", which does not start with
		// "/rec", so an IOException is thrown.
		if (!recording_folder.toPath().toAbsolutePath().normalize().startsWith(root_dir)) {
			throw new IOException("Recording folder lies outside the recordings root: " + recording_folder.toString());
		}

		if(recording_folder.exists() && !recording_folder.isDirectory()) {
			throw new IOException("Path already exists but is not a directory!");
		}

		if (!recording_folder.exists()) {
			Logger.info(logtag, "Attempting creation of recording folder: " + recording_folder.toString());
			// mkdirs returns false on failure, but the folder may still have appeared by another
			// route in the meantime. Finding it present afterwards is accepted as success.
			if (!recording_folder.mkdirs()) {
				if (!recording_folder.exists())
					throw new IOException("Could not create recording folder: " + recording_folder.toString());
			}}
	}

	/**
	 * Only Video counts as single-file. Such a recording may get no label segment in its folder
	 * path.
	 */
	public boolean isSingleFileRecording() {
		return this.type == RecordingType.Video;
	}

	public RecordingParameters getHubParameters() {
		return hub_parameters;
	}

	public void tagStop() {
		// Capture the currtime to speak of wallclock-timestamps of the current system.
		// This should only be used to temporally align data physically coming from the same system.
		this.stop_system_nanotime = System.nanoTime();
		this.stop_system_currtime_millis = System.currentTimeMillis();

		Logger.debug(logtag, "Tagged recording stop nanotime: " +
							                 Long.toString(stop_system_nanotime) +
							                 " and system time: " +
							                 Long.toString(stop_system_currtime_millis));
	}

	public long getStartSystemTimeMillis() {
		return start_system_currtime_millis;
	}

	public long getStartCurrTimeNanos() {
		return start_system_nanotime;
	}

	public long getStopSystemTimeMillis() {
		return stop_system_currtime_millis;
	}

	public long getStopCurrTimeNanos() {
		return stop_system_nanotime;
	}

	public String getRecordingsRootPath() {
		return this.root_path_recordings;
	}

	public String getWorkerDirName() {
		return this.worker_dirname;
	}

	public RecordingType getRecordingType() {
		return this.type;
	}

	/**
	 * The user-defined label takes precedence over the "timestamp" and if neither is defined, will be defaulted to the recording's start time (so as to not overlap with other recordings).
	 * null can only be returned in the instance of a SingleFile recording.
	 *
	 * @return the effective recording folder name for this recording, based on the recording parameters and recording type
	 */
	public String getEffectiveRecordingLabel() {
		// The label wins when it is non-empty, the timestamp is used next, and otherwise the start
		// wall-clock millis are used. For example, with label "" and timestamp null on an Images
		// recording started at 1234567890123, the result is "1234567890123".
		String recording_folder = this.hub_parameters.getLabel();
		String timestamp = this.hub_parameters.getTimestamp();

		if (recording_folder == null || recording_folder.isEmpty()) {

			if (timestamp != null && !timestamp.isEmpty())
				recording_folder = timestamp;
			else
				recording_folder = null;

			// A single-file (Video) recording without a label or timestamp keeps null, so its
			// folder ends at the worker directory.
			if (recording_folder == null && !this.isSingleFileRecording())
				recording_folder = Long.toString(this.start_system_currtime_millis);
		}

		return recording_folder;
	}

	public String getRecordingFolderName() {
		return this.getEffectiveRecordingLabel();
	}

	/**
	 * The path is built as root/datatype/worker/label, leaving out null or empty parts. For
	 * example, root "/rec", datatype "lidar", worker "w1" and label "run1" give
	 * "/rec/lidar/w1/run1".
	 */
	public File getRecordingFolderPath() {
		ArrayList<String> nested_paths = new ArrayList<String>();

		if (this.datatype_dirname != null && !this.datatype_dirname.isEmpty())
			nested_paths.add(this.datatype_dirname);

		if (this.worker_dirname != null && !this.worker_dirname.isEmpty())
			nested_paths.add(this.worker_dirname);

		String recording_folder = this.getRecordingFolderName();
		if (recording_folder != null)
			nested_paths.add(recording_folder);

		String[] path_components= new String[nested_paths.size()];
		nested_paths.toArray(path_components);

		String recordings_root = this.getRecordingsRootPath();
		File path = new File(recordings_root);

		// Each component is appended as a child of the previous File, which keeps the order
		// datatype, then worker, then label.
		for (String component : path_components)
			path = new File(path, component);

		return path;
	}
}
