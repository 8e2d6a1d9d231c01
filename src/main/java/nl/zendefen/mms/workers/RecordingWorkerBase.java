/*
 * Runs one recording at a time for a worker and writes the files that go with it. The constructor
 * puts the lever-arm properties, and optionally a recording-root property, into the worker's
 * property map. startRecording and stopRecording both take recording_lock, which guards
 * recording_curr, the single shared piece of recording state. A start builds a Recording from the
 * configured paths and writes a manifest and a lever-arm JSON into its folder. It then hands over
 * to the subclass's startRecordingInternal. If anything fails, the current recording is cleared,
 * the start is aborted quietly if it got as far as the subclass, and the cause is rethrown.
 */
package nl.zendefen.mms.workers;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import nl.zendefen.core.Logger;
import nl.zendefen.core.datastructures.LeverArmConfig;
import nl.zendefen.core.utils.filesystem.FileSystem;
import nl.zendefen.core.utils.filesystem.SpaceInfo;
import nl.zendefen.mms.Recording;
import nl.zendefen.mms.RecordingManifest;
import nl.zendefen.mms.RecordingType;
import nl.zendefen.mms.core.IProperty;
import nl.zendefen.mms.core.ISpecializedProperty;
import nl.zendefen.mms.core.MMSDefaultActionsConfig;
import nl.zendefen.mms.core.WorkerBase;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.enums.SystemStatus;
import nl.zendefen.mms.settings.adapters.DoubleAdapter;
import nl.zendefen.mms.settings.adapters.PassthroughAdapter;
import nl.zendefen.mms.settings.base.PropertyBase;
import nl.zendefen.mms.settings.base.SpecializedPropertyBase;
import nl.zendefen.mms.settings.properties.ReflectionFieldProperty;

/**
 * The base class for workers supporting recording.
 *
 */
public abstract class RecordingWorkerBase extends WorkerBase {
	/**
	 * Category that all seven lever-arm properties are given, so they show up together.
	 */
	private static final String MMS_PROPCAT_CORRECTION = "Leverarms";
	private static final String MMS_PROPID_CORRECTION_PITCH = "correction_pitch";
	private static final String MMS_PROPID_CORRECTION_ROLL = "correction_roll";
	private static final String MMS_PROPID_CORRECTION_TYPE = "correction_type";
	private static final String MMS_PROPID_CORRECTION_X = "correction_x";
	private static final String MMS_PROPID_CORRECTION_Y = "correction_y";
	private static final String MMS_PROPID_CORRECTION_YAW = "correction_yaw";
	private static final String MMS_PROPID_CORRECTION_Z = "correction_z";
	/**
	 * Id under which RecordingRootProperty is put into the property map; it is public so other
	 * code can look the property up.
	 */
	public static final String MMS_PROPID_REC_ROOT = "rec_root";
	private static final String logtag = "RecordingWorkerBase";
	/**
	 * Each of these properties is bound by reflection to the config field of the same name, so
	 * reads and writes act on cfg_recording directly.
	 */
	private ISpecializedProperty<Double> mms_prop_correction_pitch;
	private ISpecializedProperty<Double> mms_prop_correction_roll;
	private ISpecializedProperty<String> mms_prop_correction_type;
	private ISpecializedProperty<Double> mms_prop_correction_x;
	private ISpecializedProperty<Double> mms_prop_correction_y;
	private ISpecializedProperty<Double> mms_prop_correction_yaw;
	private ISpecializedProperty<Double> mms_prop_correction_z;
	/**
	 * The same object passed to the superclass. The root path is read from it on every
	 * createRecording, so a root change takes effect at the next start.
	 */
	private final RecordingWorkerConfig cfg_recording;
	/**
	 * Null means idle. It is only changed under recording_lock, and a non-null value is what
	 * blocks a second start and any root edit.
	 */
	private Recording recording_curr = null;

	/**
	 * Shared by start, stop, telemetry and RecordingRootProperty, so a root change can never
	 * happen between a start and its stop.
	 */
	private final Object recording_lock = new Object();

	/**
	 * The constructor calls overridable methods (getDefaultCorrectionType,
	 * getExposeRecordingRootProperty) before any subclass constructor has run, so overrides must
	 * not depend on subclass fields.
	 */
	public RecordingWorkerBase(final RecordingWorkerConfig cfg, final String type, final MMSDefaultActionsConfig actionscfg) {
		super(cfg, type, actionscfg);
		cfg_recording = cfg;
		// Must come after cfg_recording is assigned, because every lever-arm property binds to it.
		setupLeverArmProperties();
		if (getExposeRecordingRootProperty()) {
			setupRecordingRootProperty();
		}
	}

	private void setupRecordingRootProperty() {
		// These anonymous adapters give the static nested property class access to this worker's
		// config and recording state without holding a reference to the worker.
		RecordingRootProperty prop = new RecordingRootProperty(new RootStore() {
			@Override
			public String get() {
				return cfg_recording.getRecordingRootPath();
			}

			@Override
			public void set(final String value) {
				cfg_recording.setRecordingRoot(value);
			}
		}, recording_lock, new RecordingState() {
			@Override
			public boolean isRecording() {
				// Read by setValueInternal while it holds recording_lock, so this reads a stable
				// value.
				return recording_curr != null;
			}
		});
		// Map.put replaces any property already registered under the same id.
		Map<String, IProperty> props = mms_properties.getMap();
		props.put(prop.getId(), prop);
	}

	/**
	 * Sets up configuration properties for the leverarm values.
	 */
	private void setupLeverArmProperties() {
		// If correctiontype is empty, set it to the default specified by the subclass
		String type = cfg_recording.getCorrectionType();
		// Both null and "" count as unset. The subclass default is written into the config itself,
		// so it also ends up in the lever-arm file.
		if (type == null || type.isEmpty()) {
			cfg_recording.setCorrectionType(getDefaultCorrectionType());
		}

		Map<String, IProperty> props = mms_properties.getMap();
		ReflectionFieldProperty<String> field_s;

		// The three angle properties share one adapter and the three distance properties share the
		// other.
		DoubleAdapter adapter_angle = new DoubleAdapter(-360, 360, 0.1);
		DoubleAdapter adapter_dist = new DoubleAdapter(-Double.MAX_VALUE, Double.MAX_VALUE, 0.1);

		// Reflection-based construction can throw checked exceptions. They are wrapped in a
		// RuntimeException, so the worker constructor fails instead of running with missing
		// properties.
		try {

			// @formatter:off
			mms_prop_correction_type = field_s = new ReflectionFieldProperty<>(
					MMS_PROPID_CORRECTION_TYPE,
					"LeverArm Type",
					"",
					PassthroughAdapter.get(),
					cfg_recording,
					"correction_type",
					true);
			// The type can only come from the config or the subclass default, never from a
			// property edit.
			field_s.setIsReadOnly(true);
			mms_prop_correction_x = new ReflectionFieldProperty<>(
					MMS_PROPID_CORRECTION_X,
					"LeverArm X",
					"LeverArm X displacement",
					adapter_dist,
					cfg_recording,
					"correction_x",
					true);
			mms_prop_correction_y = new ReflectionFieldProperty<>(
					MMS_PROPID_CORRECTION_Y,
					"LeverArm Y",
					"LeverArm Y displacement",
					adapter_dist,
					cfg_recording,
					"correction_y",
					true);
			mms_prop_correction_z = new ReflectionFieldProperty<>(
					MMS_PROPID_CORRECTION_Z,
					"LeverArm Z",
					"LeverArm Z displacement",
					adapter_dist,
					cfg_recording,
					"correction_z",
					true);
			mms_prop_correction_yaw = new ReflectionFieldProperty<>(
					MMS_PROPID_CORRECTION_YAW,
					"LeverArm Yaw",
					"LeverArm Yaw Angle",
					adapter_angle,
					cfg_recording,
					"correction_yaw",
					true);
			mms_prop_correction_pitch = new ReflectionFieldProperty<>(
					MMS_PROPID_CORRECTION_PITCH,
					"LeverArm Pitch",
					"LeverArm Pitch Angle",
					adapter_angle,
					cfg_recording,
					"correction_pitch",
					true);
			mms_prop_correction_roll = new ReflectionFieldProperty<>(
					MMS_PROPID_CORRECTION_ROLL,
					"LeverArm Roll",
					"LeverArm Roll Angle",
					adapter_angle,
					cfg_recording,
					"correction_roll",
					true);

			// The casts assume that every ReflectionFieldProperty is a PropertyBase; each one is
			// given its category and stored under its own id.
			for (PropertyBase prop : new PropertyBase[]{
					(PropertyBase) mms_prop_correction_type,
					(PropertyBase) mms_prop_correction_yaw,
					(PropertyBase) mms_prop_correction_pitch,
					(PropertyBase) mms_prop_correction_roll,
					(PropertyBase) mms_prop_correction_x,
					(PropertyBase) mms_prop_correction_y,
					(PropertyBase) mms_prop_correction_z,
			}) {
				prop.setCategory(MMS_PROPCAT_CORRECTION);
				props.put(prop.getId(), prop);
			}

		} catch(Exception ex)	{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Stops and cleans up a failed recording silently, by calling {@link #abortRecordingInternal(Recording)}
	 * and suppressing any exceptions that are thrown.
	 *
	 * @param recording the recording to stop
	 */
	private void abortQuietly(Recording recording) {
		// Catches Error as well as Exception, so the original start failure, not a cleanup
		// failure, is what reaches the caller.
		try {
			abortRecordingInternal(recording);
		} catch (Exception | Error ex) {
			Logger.error(logtag, "Failed to clean up after a failed recording start! " + ex);
		}
	}

	/**
	 * Called under recording_lock from startRecording. If the data-type directory is null or
	 * empty, the recording type's name is used instead. For example, a config value of "" with a
	 * type whose toString is "Camera" gives the directory "Camera".
	 */
	protected Recording createRecording(RecordingParameters params) throws IOException {
		String recording_root = cfg_recording.getRecordingRootPath();
		String dirname_worker = cfg_recording.getWorkerDirectoryName();
		String dirname_datatype = cfg_recording.getDataTypeDirectoryName();
		RecordingType type = getRecordingType();

		if (dirname_datatype == null || dirname_datatype.equals("")) {
			dirname_datatype = type.toString();
		}

		return new Recording(params, type, recording_root, dirname_worker, dirname_datatype);
	}

	/**
	 * Starts a new recording, using the specified recording parameters.
	 *
	 * This method may happen asynchronously with respect to certain other operations.
	 *
	 * Subclasses should implement {@link #startRecordingInternal(Recording)} instead.
	 */
	@Override public void startRecording(RecordingParameters params) throws Exception {
		// The whole start runs under the lock, so a concurrent stop, root edit or telemetry read
		// waits for it. A repeated start is logged and ignored rather than rejected with an
		// exception.
		synchronized (recording_lock) {
			if (recording_curr != null) {
				Logger.warning(logtag, "Got recording signal while a recording is already active! Ignoring...");
				return;
			}

			// This sits outside the try block. If createRecording throws, recording_curr keeps its
			// earlier value of null and the IOException goes straight to the caller.
			recording_curr = createRecording(params);
			// cleanup is set only when the subclass start itself failed. cause is non-null on
			// every path that reaches the code after the try.
			boolean cleanup = false;
			Throwable cause = null;
			try {
				File recording_path = recording_curr.getRecordingFolderPath();
				// For example, worker id "gps1" and label "run7" give manifest_gps1_run7.json
				// inside the recording folder.
				File manifest_file = new File(recording_path, String.format("manifest_%s_%s.json", getId(), recording_curr.getEffectiveRecordingLabel()));

				Logger.debug(logtag, "Attempting to save recording manifest to " + manifest_file);

				RecordingManifest manifest = createRecordingManifest();
				// Failing to set the defaults is only logged; the label and timestamp are still
				// written and the start continues.
				try {
					manifest.setDefaults();
				} catch(Exception ex) {
					Logger.error(logtag, "Failed to set common recording manifest information! " + ex);
				}

				RecordingManifest.MMSInfo mms_info = manifest.getMMSInfo();
				mms_info.mms_rec_label = params.getLabel();
				mms_info.mms_rec_timestamp = params.getTimestamp();

				// Failing to save the manifest is also only logged, so a recording can run without
				// a manifest file.
				try {
					manifest.save(manifest_file.toString(), false, "   ", true);
				} catch(Exception ex) {
					Logger.error(logtag, "Failed to save recording manifest! " + ex);
				}

				// Swallows its own errors, so a failed lever-arm write never stops the start.
				writeLeverArmFile(recording_path);

				Logger.info(logtag, "Starting recording in root directory: " + recording_path.getAbsolutePath());
				try {
					startRecordingInternal(recording_curr);
					// Success leaves recording_curr set; only a later stop clears it.
					return;
				} catch(Exception | Error ex) {
					// Only a failed worker start needs to be aborted
					cleanup = true;
					cause = ex;
				}
			} catch(Exception | Error ex) {
				cause = ex;
			}

			// Something went wrong...

			Recording recording = recording_curr;
			// Cleared before the abort so the worker is idle again, and a later start is accepted
			// even if cleanup fails.
			recording_curr = null;

			if (cleanup) {
				abortQuietly(recording);
			}

			// Rethrows the original throwable with its own type. Only Exception or Error can get
			// here, so the cast to Exception is safe for everything else.
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw (Exception) cause;
		}
	}

	/**
	 * Attempts to stop an outstanding recording. Does nothing if recording is idle.
	 *
	 * This method may happen asynchronously with respect to certain other operations.
	 *
	 * Subclasses should implement
	 * {@link #stopRecordingInternal(Recording)} instead.
	 */
	@Override public void stopRecording() throws Exception {
		// A stop while idle is logged and ignored, so calling it twice does no harm.
		synchronized (recording_lock) {
			if (recording_curr == null) {
				Logger.warning(logtag, "Got recording stop signal while no recording is active! Ignoring...");
				return;
			}
			stopLocked();
		}
	}

	/**
	 * Stops the given recording if it is the current recording.
	 */
	public boolean stopRecordingIfCurrent(Recording recording) throws Exception {
		synchronized (recording_lock) {
			// Compares by identity, so a handle kept from an earlier recording returns false and
			// leaves a newer recording running.
			if (recording == null || recording_curr != recording) {
				return false;
			}

			stopLocked();
			return true;
		}
	}

	/**
	 * The caller must hold recording_lock and recording_curr must be non-null. Because of the
	 * finally block, the worker becomes idle even when tagStop or stopRecordingInternal throws,
	 * and the exception still reaches the caller.
	 */
	private void stopLocked() throws Exception {
		Recording recording = recording_curr;
		try {
			recording.tagStop();
			stopRecordingInternal(recording);
		} finally {
			recording_curr = null;
		}
	}

	/**
	 * Creates an empty manifest.
	 *
	 * @return empty manifest
	 */
	protected RecordingManifest createRecordingManifest() {
		return new RecordingManifest();
	}

	/**
	 * Writes the leverarm file for this recording, using the current config
	 *
	 * @param recording_path the folder of the recording
	 */
	private void writeLeverArmFile(File recording_path) {
		// Written next to the manifest as leverarm_<id>.json, using the config values as they are
		// at start time.
		String filename = "leverarm_" + getId() + ".json";
		File file = new File(recording_path, filename);
		Logger.debug(logtag, "Attempting to write lever arm file: " + file);

		try {
			LeverArmConfig cfg_leverarm = cfg_recording.createLeverArmConfig();
			cfg_leverarm.save(file.getPath(), false, "   ", true);
		} catch (Exception ex) {
			Logger.error(logtag, "Failed to write lever arm file " + file + "! " + ex.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void getTelemetryData(Telemetry telemetry) {
		super.getTelemetryData(telemetry);

		// The root path is reported on every call, whether or not a recording is active.
		telemetry.addEntry("Root path", cfg_recording.getRecordingRootPath());

		// Get recording telemetry
		synchronized (recording_lock) {
			// Read under the lock so the recording cannot be cleared between the null check and
			// the path lookup. The size entry is skipped until the folder exists.
			Recording recording = recording_curr;
			if (recording != null) {
				File recording_path = recording.getRecordingFolderPath();
				telemetry.addEntry("Recording path", recording_path.getAbsolutePath());
				if (recording_path.exists()) {
					telemetry.addEntry("Recording size", Long.toString(folderSize(recording_path)));
				}
			}
		}

		// Get disk telemetry
		try {
			String recording_root = cfg_recording.getRecordingRootPath();
			File recording_root_dir = new File(recording_root);
			// Telemetry also creates a missing root. If that fails, the status is escalated to
			// Critical and the method returns before querying disk space.
			if (!recording_root_dir.exists()) {
				if (!recording_root_dir.mkdirs()) {
					telemetry.escalateStatus(SystemStatus.Critical);
					telemetry.appendLine("Recording root " + recording_root + " does not exist and could not be created! Is the disk connected?");
					Logger.error(logtag, "Recording root " + recording_root + " does not exist and could not be created!");
					return;
				}
			}

			SpaceInfo spaceInfo = FileSystem.getVolumeSpace(cfg_recording.getRecordingRootPath());
			// Free space as a percentage of capacity, in double arithmetic. For example, 50 free
			// out of 200 gives 25.0. A capacity of 0 yields NaN or Infinity rather than an
			// exception.
			telemetry.addEntry("Disk Free %", Double.toString(((double) spaceInfo.free / (double) spaceInfo.capacity) * 100.0));
		} catch (Exception ex) {
			// Any failure while creating the root or querying the volume escalates the status to
			// Faulty and adds a line to the telemetry text.
			Logger.error(logtag, "Could not obtain volume space info! " + ex.getMessage());
			telemetry.escalateStatus(SystemStatus.Faulty);
			telemetry.appendLine("Could not obtain disk space statistics! Please validate storage medium! " + ex.getMessage());
			return;
		}
	}

	/**
	 * Sums the sizes of all files below the given folder.
	 */
	private static long folderSize(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return dir.isDirectory() ? 0 : dir.length();
		}
		long size = 0;
		for (File f : files) {
			size += f.isDirectory() ? folderSize(f) : f.length();
		}
		return size;
	}

	/**
	 * Returns the currently running recording.
	 * Note that the current recording may (and usually can) go stale quickly, therefore calls to this method
	 * should <b>always</b> be enclosed in a <code>synchronized (recording_lock) { ... }</code> block.
	 *
	 * @return the current recording, or null if no recording is active
	 */
	protected Recording getCurrentRecording() {
		// The lock is released on return, so the value can already be stale when the caller uses
		// it unless the caller holds recording_lock itself.
		synchronized (recording_lock) {
			return recording_curr;
		}
	}

	/**
	 * Called after a recording failed to start. This gives the worker the chance to stop and clean up
	 * (e.g. close down a socket) without raising further exceptions.
	 * This method is called from {@link #startRecording(RecordingParameters)},
	 * when {@link #startRecordingInternal(Recording)} throws an exception.
	 * A best-effort attempt should be made to cleanup the worker and release its resources
	 * before leaving this method.
	 *
	 * <b>The caller inhibits further exceptions raised by this method.</b>
	 * If anything goes wrong during cleanup, this method should log an error.
	 *
	 * @param recording the recording to stop and clean up
	 * @throws Exception on failure
	 */
	protected void abortRecordingInternal(Recording recording) throws Exception {	}

	/**
	 * @return The default correction type to set in the configuration when the configured type is empty
	 */
	protected abstract String getDefaultCorrectionType();

	/**
	 * Returns whether this worker advertises the recording root folder as a configuration property.
	 * <p>
	 * Disabled by default. Subclasses override this to return <code>true</code>, making the {@link
	 * #MMS_PROPID_REC_ROOT} property visible.
	 * The property is only useful while the worker is idle; edits during a recording are rejected.
	 *
	 * @return <code>true</code> to expose the {@link #MMS_PROPID_REC_ROOT} property
	 */
	protected boolean getExposeRecordingRootProperty() {
		// With false, the root can only be changed through the config object, not through the
		// property map.
		return false;
	}

	/**
	 * Property exposing the worker's recording root folder.
	 *
	 * <p>Backed by the worker configuration's recording root (see
	 * {@link RecordingWorkerConfig#getRecordingRootPath()}) through a {@link RootStore}, so reads
	 * and writes go straight through to the live value the recording path is built from — no
	 * separate cached copy. The value is validated as an absolute path whose last segment is
	 * {@code MMSdata} before it is accepted, and updates are only allowed while the worker is
	 * idle (not recording), which shares the same lock as start/stop.
	 */
	static class RecordingRootProperty extends SpecializedPropertyBase<String> {
		/**
		 * The store, the lock and the recording-state query are all supplied by the owning worker,
		 * which keeps this class free of any direct worker reference.
		 */
		private final RootStore store;
		private final Object lock;
		private final RecordingState isRecording;

		/**
		 * Sole constructor.
		 *
		 * @param store access to the live recording root value (typically backed by the worker configuration)
		 * @param lock the lock shared with start/stop, guarding against concurrent editing during a recording
		 * @param isRecording query for whether a recording is currently active
		 */
		RecordingRootProperty(final RootStore store, final Object lock, final RecordingState isRecording) {
			// A passthrough adapter means the string is handed over unchanged; all checking
			// happens in setValueInternal.
			super(MMS_PROPID_REC_ROOT,
					"Recording root",
					"Folder this worker writes its recordings to. Can only be changed while not recording.",
					PassthroughAdapter.get());
			this.store = store;
			this.lock = lock;
			this.isRecording = isRecording;
			// setValueInternal also checks the recording state under the lock itself, so edits are
			// rejected while recording whatever this flag does.
			setIdleOnlyChange(true);
		}

		/**
		 * Validates a recording root path. The root must be an absolute path whose final
		 * segment is {@code MMSdata} — i.e. the recording root is the {@code MMSdata} folder
		 * itself, not a parent of it.
		 *
		 * @param path the candidate root, nonnull
		 * @return the validated path, trimmed
		 * @throws IllegalArgumentException if the path is blank, not absolute, contains
		 *                                  {@code ..} segments, or does not end in
		 *                                  a {@code MMSdata} segment
		 */
		static String validateRoot(final String path) {
			// Validates using the separator of the platform the code runs on.
			return validateRoot(path, File.separatorChar);
		}

		/**
		 * Validates a recording root path. The root must be an absolute path whose final
		 * segment is {@code MMSdata} — i.e. the recording root is the {@code MMSdata} folder
		 * itself, not a parent of it.
		 *
		 * @param path the candidate root, nonnull
		 * @param separator the active path separator to enforce/interpret, @see {@link File#separatorChar}
		 * @return the validated path, trimmed
		 * @throws IllegalArgumentException if the path is blank, not absolute, contains
		 *                                  {@code ..} segments, or does not end in a
		 *                                  {@code MMSdata} segment
		 */
		static String validateRoot(final String path, final char separator) {
			// Both null and whitespace-only input are rejected before anything else is checked.
			if (path == null || path.trim().isEmpty()) {
				throw new IllegalArgumentException("Recording root cannot be empty");
			}
			String p = path.trim();

			// Check if the path is absolute
			boolean absolute;
			// A backslash separator selects Windows rules; any other character selects Unix rules.
			final boolean windowsOS = (separator == '\\');
			if (windowsOS) { // Windows mode
				// Accepts a drive letter, a colon and then either slash, or two leading slashes.
				// "C:\MMSdata", "C:/MMSdata" and "\\host\share\MMSdata" pass; "C:MMSdata" fails.
				absolute = (p.length() >= 3 && Character.isLetter(p.charAt(0)) && p.charAt(1) == ':' && isSep(p.charAt(2)))
						|| (p.length() >= 2 && isSep(p.charAt(0)) && isSep(p.charAt(1))); // UNC
			} else { // Unix mode
				// Only a leading '/' counts as absolute, so "~/MMSdata" and "MMSdata" are
				// rejected.
				absolute = p.startsWith("/");
			}

			if (!absolute) {
				throw new IllegalArgumentException("Recording root " + p + " must be an absolute path");
			}

			// Windows mode splits on both slashes, while Unix mode splits only on '/', so a
			// backslash is an ordinary character there. Empty segments, from a leading, doubled or
			// trailing separator, are skipped, so "/data//MMSdata/" ends in "MMSdata".
			String[] split = p.split(windowsOS ? "[/\\\\]" : "/");
			String last = null;
			for (String seg : split) {
				// ".." is rejected anywhere in the path, even where it would resolve back inside
				// the path. Single "." segments are not checked.
				if (seg.equals("..")) {
					throw new IllegalArgumentException("Recording root " + p + " must not contain '..'");
				}
				if (!seg.isEmpty()) {
					last = seg;
				}
			}

			// On Windows the match ignores case, so "C:\mmsdata" passes; on Unix "/mmsdata" fails.
			// A bare "/" leaves last null and is rejected.
			boolean isMmsDataFolder = last != null && (windowsOS ? last.equalsIgnoreCase("MMSdata") : last.equals("MMSdata"));
			if (!isMmsDataFolder) {
				throw new IllegalArgumentException("Recording root " + p + " must be the MMSdata folder itself (last path segment MMSdata)");
			}

			// Returns the trimmed input with its separators unchanged, not a normalized path.
			return p;
		}

		/**
		 * Accepts both slash characters, so Windows paths may mix them.
		 */
		private static boolean isSep(char c) {
			return c == '/' || c == '\\';
		}

		@Override
		protected String getValueInternal() {
			// Reads the live config each time, so a change made through the config object is seen
			// at once.
			return store.get();
		}

		@Override
		protected void setValueInternal(final String value) {
			// Validate before taking the lock
			String path = validateRoot(value);
			synchronized (lock) {
				// Checking and writing under the same lock startRecording holds means no start can
				// read the root between this check and the write.
				if (isRecording.isRecording()) {
					throw new IllegalStateException("Rejecting change of recording root to " + value
							+ " while a recording is active");
				}
				// Stores the trimmed path that passed validation, not the raw value.
				store.set(path);
			}
		}
	}

	/**
	 * Reads and writes the live recording root value.
	 * <p>
	 * Implemented by the worker so that the static {@link RecordingRootProperty} can access
	 * the enclosing worker's configuration.
	 */
	interface RootStore {
		/** @return the current recording root value. */
		String get();
		/** @param root the recording root value to set. */
		void set(String root);
	}

	/**
	 * Queries whether the owning worker is currently recording.
	 * <p>
	 * Lets {@link RecordingRootProperty} reject edits during a recording under the lock shared
	 * with start/stop, without reaching back into the worker itself.
	 */
	interface RecordingState {
		/** @return whether a recording is currently active. */
		boolean isRecording();
	}

	/**
	 * This function must indicate which type of recording format this worker-type yields during recording.
	 *
	 * @return The type of data recorded by this worker-type.
	 */
	protected abstract RecordingType getRecordingType();

	/**
	 * Internal implementation for starting a recording, using the specified recording parameters.
	 * Recording path and metadata file have already been initialized at the time of the call.
	 *
	 * @param recording the recording to start
	 * @throws Exception on failure
	 */
	protected abstract void startRecordingInternal(Recording recording) throws Exception;

	/**
	 * Internal implementation for stopping the current recording.
	 *
	 * @param recording the recording to stop
	 * @throws Exception on failure
	 */
	protected abstract void stopRecordingInternal(Recording recording) throws Exception;
}
