/*
 * Holds every setting of the SmartPano video recording worker as JSON-mapped fields, each read
 * from a hyphenated key or an underscored alternate, with defaults filled in by the no-argument
 * constructor. getInstance lazily builds one shared instance through load, which walks the two
 * storage paths in priority order and returns the first file that loads without error. When none
 * does, createAndSave renames any file already at the primary path to a timestamped backup and
 * writes a fresh default config there, so a broken file is replaced rather than retried forever.
 * The rest are accessors; a few reject null or out-of-range input, and the recording-stream
 * getters substitute the constructor's defaults when a field holds null.
 */
package nl.zendefen.smartpano.mms.worker;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.utils.json.SerializableBase;
import nl.zendefen.mms.workers.RecordingWorkerConfig;
import nl.zendefen.multimedia.codecs.WellknownCodec;
import nl.zendefen.smartpano.enums.IsoValue;
import nl.zendefen.smartpano.enums.LabpanoVideoFramerate;
import nl.zendefen.smartpano.enums.PreviewMode;
import nl.zendefen.smartpano.enums.SmartPanoResolution;
import nl.zendefen.smartpano.enums.StitchingDistance;
import nl.zendefen.smartpano.enums.VideoFormat;
import nl.zendefen.smartpano.enums.WhiteBalance;
import nl.zendefen.smartpano.mms.streaming.StreamConfig;
import nl.zendefen.smartpano.mms.worker.enums.PreferredGPSSource;

/**
 * This class contains the configuration for the SmartPano Video worker.
 */
public class SmartPanoVideoWorkerConfig extends RecordingWorkerConfig {
    /** Log tag to be used to filter the log output. */
    public static final String logtag = "SmartPanoVideoWorkerConfig";
    /** Paths which will be tried for the configuration, in order of priority, which are the most preferred first. */
    private static final String[] DEFAULT_CONFIG_PATHS = {"/storage/self/primary/setting/zendefen.config",
            "/storage/emulated/0/setting/zendefen.config"};
    /** Static instance of the global configuration ({@link #getInstance()}). */
    private static SmartPanoVideoWorkerConfig globalInstance = null;
    /** Whether to start at boot. */
    @SerializedName(value = "start-at-boot", alternate = "start_at_boot")
    private Boolean start_at_boot;
    /** The frame rate setting for recording. */
    @SerializedName(value = "frame-rate", alternate = "frame_rate")
    private LabpanoVideoFramerate frame_rate;
    /** The minimum system status level to observe. */
    @SerializedName(value = "minimum-system-status-level", alternate = "minimum_system_status_level")
    private Integer minimum_system_status_level;
    /** The output format to be used when recording. */
    @SerializedName(value = "output-video-format", alternate = "output_video_format")
    private VideoFormat output_video_format;
    /** The rate for injecting data into the video. */
    @SerializedName(value = "video-data-injection-rate", alternate = "video_data_injection_rate")
    private Integer video_data_injection_rate;
    /** The maximum size for MP4 files in gigabytes. */
    @SerializedName(value = "max-file-size-mp4", alternate = "max_file_size")
    private Float max_file_size_mp4;
    /** The time in seconds for the motion timeout */
    @SerializedName(value = "motion-timeout", alternate = "motion_timeout")
    private Integer motion_timeout;
    /** The value to exceed for triggering motion */
    @SerializedName(value = "motion-threshold", alternate = "motion_threshold")
    private Float motion_threshold;
    /** Whether recording should start based on motion */
    @SerializedName(value = "motion-start-enable", alternate = "motion_start_enable")
    private Boolean motion_start_enable;
    /** Whether the GPMF GPS subseconds should be stripped. */
    @SerializedName(value = "gpmf-gopro-gps-subseconds", alternate = "gpmf_gopro_gps_subseconds")
    private Boolean gpmf_strip_gpsu_subsecs;
    /** Whether to use the internal GPS/IMU data. */
    @SerializedName(value = "use-internal-gps-imu", alternate = "use_internal_gps_imu")
    private Boolean use_internal_gps_imu;
    /** Whether to send SMD pulses. */
    @SerializedName(value = "smd-pulse-send-enable", alternate = "smd_pulse_send_enable")
    private Boolean smd_pulse_send_enable;
    /** The ISO value to set before/while recording. */
    @SerializedName("iso")
    private IsoValue iso;
    /** The resolution representing the width to be recorded to file. */
    @SerializedName(value = "video-width", alternate = "video_width")
    private Integer video_width;
    /** keyframe only mode (default: false). */
    @SerializedName(value = "video-keyframe-only", alternate = "video_keyframe_only")
    private Boolean video_keyframe_only;
    /** The video codec to be used if not in keyframe-only mode. */
    @SerializedName(value = "video-codec", alternate = "video_codec")
    private WellknownCodec video_codec;
    /** The stitching distance. */
    @SerializedName(value = "stitching-distance", alternate = "stitching_distance")
    private StitchingDistance stitching_distance;
    /** The exposure value (offset). */
    @SerializedName("exposure")
    private Integer exposure;
    /** The white balance value. */
    @SerializedName(value = "white-balance", alternate = "white_balance")
    private WhiteBalance white_balance;
    /** Whether the white balance should be set to auto on recording. */
    @SerializedName(value = "set-auto-white-balance-on-record", alternate = "set_auto_white_balance_on_record")
    private Boolean set_auto_white_balance_on_record;
    /** Disk free minimum in gigabytes. */
    @SerializedName(value = "disk-free-minimum", alternate = "disk_free_minimum")
    private Float disk_free_minimum;
    /** Whether stitching should be doing while recording. */
    @SerializedName(value = "use-stitching", alternate = "use_stitching")
    private Boolean use_stitching;
    /** Video streams. */
    @SerializedName(value = "video-streams", alternate = "video_streams")
    private final ArrayList<StreamConfig> video_streams;
    /** The preview type to be used while recording and idle. */
    @SerializedName(value = "display-mode", alternate = "display_mode")
    private PreviewMode display_mode;
    /** The preview image width. */
    @SerializedName(value = "preview-width", alternate = "preview_width")
    private Integer preview_width;
    /** The preview image quality percentage. */
    @SerializedName(value = "preview-quality-percentage", alternate = "preview_quality_percentage")
    private Byte preview_quality_percentage;
    /** The maximum age in milliseconds which a GPS position has to be, before it can be used. */
    @SerializedName(value = "gps-max-age-millis", alternate = "gps_max_age_millis")
    private Long gps_max_age_millis;
    /** Whether the GPS age should be checked. */
    @SerializedName(value = "gps-age-check-enable", alternate = "gps_age_check_enable")
    private Boolean gps_age_check_enable;
    /** Whether the preview should be enabled. */
    @SerializedName(value = "mms-preview-enable", alternate = "mms_preview_enable")
    private Boolean mms_preview_enable;
    /** Whether to use legacy graphics. */
    @SerializedName(value = "legacy-graphics", alternate = "legacy_graphics")
    private Boolean legacy_graphics;
    /** The preferred GPS source, if there are multiple options. */
    @SerializedName(value = "preferred-gps-source", alternate = "preferred_gps_source")
    private PreferredGPSSource preferred_gps_source;
    /** Whether the log file logger should be used. */
    @SerializedName(value = "log-file-enable", alternate = "log_file_enable")
    private Boolean log_file_enable;
    /** Whether the frame file for encoded frames should be used. */
    @SerializedName(value = "frame-file-encoded-enable", alternate = "frame_file_encoded_enable")
    private Boolean frame_file_encoded_enable;
    /** Whether the frame file for source frames should be used. */
    @SerializedName(value = "frame-file-source-enable", alternate = "frame_file_source_enable")
    private Boolean frame_file_source_enable;
    /** Whether recording is enabled. */
    @SerializedName(value = "recording-enable", alternate = "recording_enable")
    private Boolean recording_enable;
    /** Whether streaming is allowed while recording. */
    @SerializedName(value = "allow-stream-while-recording", alternate = "allow_stream_while_recording")
    private Boolean allow_stream_while_recording;
    /** Whether the recording should be mirrored. */
    @SerializedName(value = "recording-mirror-enable", alternate = "recording_mirror_enable")
    private Boolean recording_mirror_enable;
    /** The port of the TCP server of the mirror function. */
    @SerializedName(value = "recording-mirror-port", alternate = "recording_mirror_port")
    private Integer recording_mirror_port;
    /** Whether the recording should be streamed. */
    @SerializedName(value = "recording-stream-enable", alternate = "recording_stream_enable")
    private Boolean recording_stream_enable;
    /** The port of the TCP server of the recording stream function. */
    @SerializedName(value = "recording-stream-port", alternate = "recording_stream_port")
    private Integer recording_stream_port;
    /** The buffer size in megabytes of the TCP server of the recording stream function. */
    @SerializedName(value = "recording-stream-buffer-mb", alternate = "recording_stream_buffer_mb")
    private Integer recording_stream_buffer_mb;
    /** Whether the distance filter is enabled. */
    @SerializedName(value = "distance-filter-enable", alternate = "distance_filter_enable")
    private Boolean distance_filter_enable;
    /** The minimum distance in meters the receiver should be from the previous geoFix (if the DistanceFilter is enabled). */
    @SerializedName(value = "distance-filter-min-dist-meters", alternate = "distance_filter_min_dist_meters")
    private Double distance_filter_min_dist_meters;

    /** Constructor. */
    public SmartPanoVideoWorkerConfig() {
        // Every field gets a value here, so a freshly built instance, such as the one
        // createAndSave writes out, carries a complete set of settings; the fields are boxed
        // types, and several getters further down treat a null field as the default chosen in this
        // constructor.
        this.start_at_boot = true;
        this.frame_rate = LabpanoVideoFramerate.FrameRate7FPS;
        this.minimum_system_status_level = 0;
        // Stored as an enum value; setOutputVideoFormat rejects null, so once set through the
        // setter this field cannot become null again.
        this.output_video_format = VideoFormat.MPEGTSKLV;
        this.video_data_injection_rate = 7;
        // The value is in gigabytes as a float and is read back unchanged by
        // getMaxFileSizeGigabytes; its JSON key is max-file-size-mp4, with max_file_size accepted
        // as the alternate spelling.
        this.max_file_size_mp4 = 40f;
        this.motion_timeout = 10;
        // Motion detection defaults: a threshold of 0.05, a 10 second timeout and motion-triggered
        // start switched on, each exposed through its own getter and setter pair below.
        this.motion_threshold = 0.05f;
        this.motion_start_enable = true;
        this.gpmf_strip_gpsu_subsecs = true;
        this.use_internal_gps_imu = false;
        this.smd_pulse_send_enable = true;
        this.iso = IsoValue.Auto;
        // Only the width is kept; getVideoResolution rebuilds a SmartPanoResolution from this
        // number and setVideoResolution stores nothing but resolution.width, so the JSON file
        // carries just the integer.
        this.video_width = 7680;
        this.video_keyframe_only = false;
        this.video_codec = WellknownCodec.H264;
        // Unlike frame rate, ISO and codec, the stitching distance setter does not check for null,
        // so this default can later be replaced by null.
        this.stitching_distance = StitchingDistance.TwoMeters;
        this.exposure = 0;
        this.white_balance = WhiteBalance.Auto;
        this.set_auto_white_balance_on_record = true;
        this.disk_free_minimum = 1f;
        this.use_stitching = true;
        // Created once and held in a final field, so getVideoStreams always hands out this same
        // list; streams are added to it rather than the list being replaced.
        this.video_streams = new ArrayList<>();
        // Planet is the starting preview mode, and setDisplayMode accepts any PreviewMode value
        // including null.
        this.display_mode = PreviewMode.Planet;
        this.preview_width = 720; // Equirectangular, so the height will be 360
        this.preview_quality_percentage = 90;
        this.gps_max_age_millis = 5000L; // Maximum age 5 seconds for GPS position
        this.gps_age_check_enable = true; // GPS age check is enabled by default
        this.mms_preview_enable = true; // The preview is enabled by default
        this.legacy_graphics = false; // Legacy graphics are disabled by default
        this.preferred_gps_source = PreferredGPSSource.XSens;
        this.log_file_enable = false; // Log file is disabled by default
        this.frame_file_encoded_enable = false; // Frame file is disabled by default
        this.frame_file_source_enable = false; // Frame file is disabled by default
        this.recording_enable = true; // Recording is enabled by default
        this.allow_stream_while_recording = false; // Stream while recording isn't allowed by default
        // The default is chained from allow_stream_while_recording, and the next two chained
        // defaults follow it, so mirror, recording stream and distance filter all start false;
        // changing the default on the line above changes all three.
        this.recording_mirror_enable = this.allow_stream_while_recording; // The mirror is disabled by default
        // The literals 5602, 5604 and 128 here are repeated as null fallbacks in
        // getRecordingMirrorPort, getRecordingStreamPort and getRecordingStreamBufferMb, so a
        // change to one of these defaults has to be made in both places.
        this.recording_mirror_port = 5602; // Default port for the TCP mirror server
        this.recording_stream_enable = this.recording_mirror_enable; // The stream from recording is disabled by default
        this.recording_stream_port = 5604; // Default port for the TCP server streaming data
        this.recording_stream_buffer_mb = 128; // Default buffer size for the TCP stream
        this.distance_filter_enable = this.recording_stream_enable; // The distance filter is disabled by default
        this.distance_filter_min_dist_meters = 5.0; // Default minimum distance in meters is 5

        // Identity values go through inherited setters after the fields are set, so every new
        // instance, including the default file written by createAndSave, carries this worker id,
        // display name and correction type.
        this.setMMSWorkerId("smartpanovideo");
        this.setMMSDisplayName("SmartPano Video");
        this.setCorrectionType("smartpano");
    }

    /**
     * Get the global configuration instance.
     * @return the global configuration instance.
     */
    public static SmartPanoVideoWorkerConfig getInstance() {
        // The first call loads and caches the configuration; later calls return the same object,
        // so a setter call on it is seen by every caller of getInstance.
        if (globalInstance == null) {
            try {
                // load throws IOException only when writing a fresh default file fails; it is
                // rethrown unchecked and globalInstance stays null, so the next call to
                // getInstance attempts the whole load again.
                globalInstance = SmartPanoVideoWorkerConfig.load();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return globalInstance;
    }

    /**
     * This static method generates the default config and saves it to the right location.
     * @param filename the file to write to
     * @param overwrite_existing overwrite existing file (and create a backup of it)
     * @return the generated default configuration.
     * @throws IOException in case the saving of the config fails.
     */
    public static SmartPanoVideoWorkerConfig createAndSave(String filename, boolean overwrite_existing) throws IOException {
        // When the file is absent or overwrite_existing is false, the backup step is skipped and
        // the default configuration is still saved to filename.
        File f = new File(filename);
        if (f.exists() && overwrite_existing) {
            // Creating the backup filename with timestamp
            String timestamp = new SimpleDateFormat("yyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // replace swaps every occurrence of .config, so
            // /storage/emulated/0/setting/zendefen.config becomes
            // /storage/emulated/0/setting/zendefen_invalid_ followed by the timestamp and
            // .config; a filename without .config is returned unchanged.
            String backupFilename = filename.replace(".config", "_invalid_" + timestamp + ".config");
            Logger.info(logtag, "Saving backup file: " + backupFilename);
            File backup = new File(backupFilename);
            // A failed rename is only logged; the method carries on and saves the new default
            // configuration to filename regardless.
            if (!f.renameTo(backup)) {
                Logger.error(logtag, "Rename of old config file failed!");
            }
        }
        SmartPanoVideoWorkerConfig config = new SmartPanoVideoWorkerConfig();
        // The path is put on the instance before saving, because save receives no file name of its
        // own and is given only a three-space string and a flag.
        config.setLoadedFilePath(filename);
        Logger.info(logtag, "Saving new configuration to: " + filename);
        config.save("   ", true);
        // The returned object is the in-memory default that was just written, so load hands
        // callers the same values that are now on disk.
        return config;
    }

    /**
     * Load the configuration file, trying the known locations in order of priority.
     * @return the SmartPanoVideoConfig instance, loaded from the best known location.
     * @throws IOException only in case there is an exception for writing a new config to disk.
     */
    public static SmartPanoVideoWorkerConfig load() throws IOException {
        // First try the files in order of priority
        for(String config_path : SmartPanoVideoWorkerConfig.DEFAULT_CONFIG_PATHS) {
            // Check if the file exists and load it, return if that succeeded
            if (new File(config_path).exists()) {
                // Any exception from reading or parsing is caught, not only IOException, so a
                // malformed file at one path is logged and the next path in the list is tried.
                try {
                    Logger.info(SmartPanoVideoWorkerConfig.logtag, "Trying to load configuration from " + config_path);
                    // Returns at the first path that loads, so a good file at the first path
                    // always wins over one at the second path.
                    return SerializableBase.load(config_path, SmartPanoVideoWorkerConfig.class);
                } catch(Exception e) {
                    // Once every path is missing or fails, the method falls through to
                    // createAndSave on the first path with overwrite set, so even when only the
                    // second path held a broken file, the new default is written at the first path
                    // and the second file stays untouched.
                    Logger.error(SmartPanoVideoWorkerConfig.logtag, "Got error loading configuration from " + config_path + "! " + e.getMessage());
                }
            }
        }
        // Seems like we have no working config or config directory/path yet, try to save a new one
        return createAndSave(SmartPanoVideoWorkerConfig.DEFAULT_CONFIG_PATHS[0], true);
    }

    /**
     * @return the configured framerate.
     */
    public LabpanoVideoFramerate getFramerate() {
        // Returns the stored enum; setFramerate keeps this non-null once the setter has been used.
        return frame_rate;
    }

    /**
     * Set the framerate.
     * @param framerate the framerate to set.
     */
    public void setFramerate(LabpanoVideoFramerate framerate) {
        // requireNonNull throws NullPointerException for null, the same rule applied to output
        // format, ISO value and video codec, while the other enum setters store null without
        // complaint.
        this.frame_rate = Objects.requireNonNull(framerate);
    }

    /**
     * @return the configured minimum to observe system status level.
     */
    public int getMinimumSystemStatusLevel() {
        // The boxed field is unboxed to an int for the caller; the default is 0.
        return minimum_system_status_level;
    }

    /**
     * Set the minimum to observe system status level.
     * @param minimum_system_status_level the minimum to observe system status level.
     */
    public void setMinimumSystemStatusLevel(int minimum_system_status_level) {
        this.minimum_system_status_level = minimum_system_status_level;
    }

    /**
     * @return the configured output video format.
     */
    public VideoFormat getOutputVideoFormat() {
        return output_video_format;
    }

    /**
     * Set the format to be used for outputting the video.
     * @param output_video_format the output video format to set.
     */
    public void setOutputVideoFormat(VideoFormat output_video_format) {
        this.output_video_format = Objects.requireNonNull(output_video_format);
    }

    /**
     * @return the configured video data injection rate.
     */
    public int getVideoDataInjectionRate() {
        // Returned as an int; the constructor default is 7.
        return video_data_injection_rate;
    }

    /**
     * Set the video data injection rate.
     * @param video_data_injection_rate the video data injection rate to set.
     */
    public void setVideoDataInjectionRate(int video_data_injection_rate) {
        // Any int is stored; no range is checked.
        this.video_data_injection_rate = video_data_injection_rate;
    }

    /**
     * @return the configured max file size in gigabytes.
     */
    public float getMaxFileSizeGigabytes() {
        // The getter and setter names speak of gigabytes while the field is named after MP4 files;
        // the float passes through with no unit conversion.
        return max_file_size_mp4;
    }

    /**
     * Set the max file size.
     * @param max_file_size_gb the max file size in gigabytes to set.
     */
    public void setMaxFileSizeGigabytes(float max_file_size_gb) {
        this.max_file_size_mp4 = max_file_size_gb;
    }

    /**
     * @return the configured motion timeout in seconds.
     */
    public int getMotionTimeoutSeconds() {
        // Seconds, as stored; the constructor default is 10.
        return motion_timeout;
    }

    /**
     * Set the motion timeout.
     * @param motion_timeout the motion timeout to set in seconds.
     */
    public void setMotionTimeoutSeconds(int motion_timeout) {
        this.motion_timeout = motion_timeout;
    }

    /**
     * @return the configured motion threshold.
     */
    public float getMotionThreshold() {
        // Returns the float threshold, 0.05 by default; no range is enforced by the setter.
        return motion_threshold;
    }

    // GPMFStripSubseconds set and get
    public boolean getGPMFStripSubseconds() {
        // The JSON key for this flag is gpmf-gopro-gps-subseconds, which differs from the field
        // name gpmf_strip_gpsu_subsecs.
        return gpmf_strip_gpsu_subsecs;
    }
    public void setGPMFStripSubseconds(boolean gpmf_strip_gpsu_subsecs) {
        this.gpmf_strip_gpsu_subsecs = gpmf_strip_gpsu_subsecs;
    }


    /**
     * Set the motion trigger threshold for starting the recording.
     * @param motion_threshold the motion threshold to set.
     */
    public void setMotionThreshold(float motion_threshold) {
        // Any float is accepted, including negative values.
        this.motion_threshold = motion_threshold;
    }

    /**
     * @return whether motion should be used to start recording.
     */
    public boolean getEnableMotionStart() {
        // Default true, so a config written by createAndSave starts recording on motion.
        return motion_start_enable;
    }

    /**
     * Set whether motion should be used to start recording.
     * @param motion_start_enable
     */
    public void setEnableMotionStart(boolean motion_start_enable) {
        this.motion_start_enable = motion_start_enable;
    }

    // IMU use option
    public boolean getUseInternalGpsImu() {
        // Default false, as set in the constructor.
        return use_internal_gps_imu;
    }

    public void setUseInternalGpsImu(boolean use_internal_gps_imu) {
        this.use_internal_gps_imu = use_internal_gps_imu;
    }

    // SMD pulse sending enable
    public boolean getEnableSMDPulseSend() {
        // Default true, as set in the constructor.
        return smd_pulse_send_enable;
    }

    public void setEnableSMDPulseSend(boolean smd_pulse_send_enable) {
        this.smd_pulse_send_enable = smd_pulse_send_enable;
    }

    /**
     * @return the configured iso value.
     */
    public IsoValue getIsoValue() {
        return iso;
    }

    /**
     * Set the ISO value to be set to the camera.
     * @param iso the ISO value to set.
     */
    public void setIsoValue(IsoValue iso) {
        // Null is rejected with NullPointerException, keeping the ISO setting always set once
        // assigned through here.
        this.iso = Objects.requireNonNull(iso);
    }

    /**
     * @return the configured video resolution.
     */
    public SmartPanoResolution getVideoResolution() {
        // The stored width is mapped back through SmartPanoResolution.fromWidth on every call, so
        // with the default width of 7680 the result is whatever fromWidth returns for 7680.
        return SmartPanoResolution.fromWidth(video_width);
    }

    /**
     * Set the video resolution to record the data to.
     * @param resolution the resolution to set.
     */
    public void setVideoResolution(SmartPanoResolution resolution) {
        // Reads resolution.width, so passing null throws NullPointerException before anything is
        // stored.
        this.video_width = resolution.width;
    }

    /**
     * @return the configured stitching distance.
     */
    public StitchingDistance getStitchingDistance() {
        // Returns whatever was last stored, which may be null because the setter does not check.
        return stitching_distance;
    }

    /**
     * Set the stitching distance.
     * @param stitching_distance the stitching distance to set.
     */
    public void setStitchingDistance(StitchingDistance stitching_distance) {
        this.stitching_distance = stitching_distance;
    }

    /**
     * @return the configured exposure value.
     */
    public int getExposure() {
        return exposure;
    }

    /**
     * Set the exposure value.
     * @param exposure the exposure value to set.
     */
    public void setExposure(int exposure) {
        // Stored as a signed offset with no range check; the default is 0.
        this.exposure = exposure;
    }

    public WhiteBalance getWhiteBalance() {
        return white_balance;
    }

    public void setWhiteBalance(WhiteBalance whiteBalance) {
        // Stored as given, null included.
        this.white_balance = whiteBalance;
    }

    /**
     * @return whether the whitebalance should be set to auto before recording.
     */
    public boolean getSetAutoWhiteBalanceOnRecord() {
        // Default true, as set in the constructor.
        return set_auto_white_balance_on_record;
    }

    /**
     * Whether the whitebalance should be set to auto before recording.
     * @param set_auto_white_balance_on_record
     */
    public void setAutoWhiteBalanceOnRecord(boolean set_auto_white_balance_on_record) {
        this.set_auto_white_balance_on_record = set_auto_white_balance_on_record;
    }

    /**
     * @return the disk free minimum in gigabytes.
     */
    public float getDiskFreeMinimumGigabytes() {
        // Gigabytes as a float; the constructor default is 1.
        return disk_free_minimum;
    }

    /**
     * Set the free disk space minimum in gigabytes.
     * @param disk_free_minimum the available space minimum in gigabytes to be used.
     */
    public void setDiskFreeMinimumGigabytes(float disk_free_minimum) {
        // Any float is accepted; no range is checked.
        this.disk_free_minimum = disk_free_minimum;
    }

    /**
     * @return whether video stitching should be used.
     */
    public boolean getUseStitching() {
        // Default true, as set in the constructor.
        return use_stitching;
    }

    /**
     * Set whether to use stitching or not.
     * @param use_stitching {@code TRUE} in case stitching should be used.
     */
    public void setUseStitching(boolean use_stitching) {
        this.use_stitching = use_stitching;
    }

    /**
     * @return the configured preview width.
     */
    public int getPreviewWidth() {
        return preview_width;
    }

    /**
     * Set the width of the preview image.
     * @param preview_width the preview width to set (the height will be half of it).
     */
    public void setPreviewWidth(int preview_width) {
        // No check on the width; getPreviewHeight derives the height from whatever is stored here.
        this.preview_width = preview_width;
    }

    /**
     * Automatically calculated preview height, which is an equirectangular image, so always half of the width.
     * @return the height of the preview image.
     */
    public int getPreviewHeight() {
        // Integer division: the default width of 720 gives 360, and an odd width such as 721 also
        // gives 360.
        return preview_width / 2;
    }

    /**
     * @return the configured preview quality percentage.
     */
    public byte getPreviewQualityPercentage() {
        // Default 90; setPreviewQualityPercentage keeps the value between 0 and 100.
        return preview_quality_percentage;
    }

    /**
     * Set the preview image quality percentage. No enums or option values used, so any value from 0 to and including 100.
     * @param preview_quality_percentage the preview image quality to set (0 to and including 100).
     */
    public void setPreviewQualityPercentage(byte preview_quality_percentage) {
        // The parameter is a byte, so nothing above 127 can arrive; the check rejects -128 to -1
        // and 101 to 127, for example 101 throws IllegalArgumentException while 100 is stored.
        if (preview_quality_percentage < 0 || preview_quality_percentage > 100) {
            throw new IllegalArgumentException("Preview quality percentage may not be lower than zero or higher than 100!");
        }
        this.preview_quality_percentage = preview_quality_percentage;
    }

    /**
     * Get the preview mode mode.
     * @return the preview mode.
     */
    public PreviewMode getDisplayMode() {
        return display_mode;
    }

    /**
     * Set the preview mode.
     * @param display_mode the preview format to set.
     */
    public void setDisplayMode(PreviewMode display_mode) {
        // Any PreviewMode is stored as given, null included, since no check is made here.
        this.display_mode = display_mode;
    }

    /**
     * @return the configured streams.
     */
    public List<StreamConfig> getVideoStreams() {
        // Returns the field itself, so callers that add or remove StreamConfig entries change this
        // configuration directly.
        return video_streams;
    }

    /**
     * @return whether to start at boot.
     */
    public boolean getStartAtBoot() {
        // Default true, as set in the constructor.
        return start_at_boot;
    }

    /**
     * Set whether to start at boot.
     * @param start_at_boot whether to start at boot.
     */
    public void setStartAtBoot(boolean start_at_boot) {
        this.start_at_boot = start_at_boot;
    }

    /**
     * @return the configured maximum age in milliseconds of the GPS position before it can be used.
     */
    public long getGPSMaxAgeMillis() {
        // Milliseconds; the default 5000 means a position older than 5 seconds exceeds this limit.
        return gps_max_age_millis;
    }

    /**
     * Set the GPS maximum age in milliseconds.
     * @param gps_max_age_millis the GPS maximum age in milliseconds.
     */
    public void setGPSMaxAgeMillis(long gps_max_age_millis) {
        // Any long is stored; no range is checked.
        this.gps_max_age_millis = gps_max_age_millis;
    }

    /**
     * @return whether the GPS age time should be checked.
     */
    public boolean getGPSAgeCheckEnabled() {
        // Default true, so the age limit above applies unless this is switched off.
        return gps_age_check_enable;
    }

    /**
     * Set whether the GPS age time should be checked or not.
     * @param gps_age_check_enable whether the GPS age check should be enabled or not.
     */
    public void setGPSAgeCheckEnabled(boolean gps_age_check_enable) {
        this.gps_age_check_enable = gps_age_check_enable;
    }

    /**
     * @return wether the MMS preview should be enabled or not.
     */
    public boolean getEnableMMSPreview() {
        // Default true, as set in the constructor.
        return mms_preview_enable;
    }

    /**
     * Set whether the mms preview should be enabled or not.
     * @param mms_preview_enable whether the mms preview should be enabled or not.
     */
    public void setEnableMMSPreview(boolean mms_preview_enable) {
        this.mms_preview_enable = mms_preview_enable;
    }

    /**
     * @return wether the legacy graphics option is enabled or not.
     */
    public boolean getLegacyGraphicsEnabled() {
        // Default false, as set in the constructor.
        return this.legacy_graphics;
    }

    /**
     * Set whether the legacy graphics option should be enable or disabled (default).
     * @param legacy_graphics {@code TRUE} in case the legacy graphics option should be enabled, else {@code FALSE}.
     */
    public void setLegacyGraphics(boolean legacy_graphics) {
        this.legacy_graphics = legacy_graphics;
    }

    /**
     * @return the preferred GPS source, if there are multiple options.
     */
    public PreferredGPSSource getPreferredGPSSource() {
        return this.preferred_gps_source;
    }

    /**
     * Set the preferred GPS source, if there are multiple options.
     * @param preferred_gps_source the preferred GPS source, if there are multiple options.
     */
    public void setPreferredGPSSource(PreferredGPSSource preferred_gps_source) {
        // Stored as given, null included; the default is XSens.
        this.preferred_gps_source = preferred_gps_source;
    }

    /**
     * @return wether the log file logger is used or not.
     */
    public boolean getEnableLogFile() {
        // Default false, as set in the constructor.
        return this.log_file_enable;
    }

    /**
     * Set whether the log file logger should be used or disabled (default).
     * @param log_file_enable {@code TRUE} in case the log file logger should be enabled, else {@code FALSE} for no file-based logging.
     */
    public void setEnableLogFile(boolean log_file_enable) {
        this.log_file_enable = log_file_enable;
    }

    /**
     * @return wether the frame file source usage is used or not.
     */
    public boolean getEnableSourceFrameStampsFile() {
        // Default false; encoded and source frame stamp files are switched independently.
        return this.frame_file_source_enable;
    }

    /**
     * Set whether the frame file source usage should be used or disabled (default).
     * @param frame_file_source_enable {@code TRUE} in case the frame file source usage should be enabled, else {@code FALSE} for no file-based frame source usage.
     */
    public void setEnableSourceFrameStampsFile(boolean frame_file_source_enable) {
        this.frame_file_source_enable = frame_file_source_enable;
    }

    /**
     * @return wether the frame file with encoded frames usage is used or not.
     */
    public boolean getEnableEncodedFrameStampsFile() {
        // Default false; this flag is separate from the source frame stamps flag above.
        return this.frame_file_encoded_enable;
    }

    /**
     * Set whether the frame file for encoded frames usage should be used or disabled (default).
     * @param frame_file_encoded_enable {@code TRUE} in case the frame file usage should be enabled, else {@code FALSE} for no file-based frame usage.
     */
    public void setEnableEncodedFrameStampsFile(boolean frame_file_encoded_enable) {
        this.frame_file_encoded_enable = frame_file_encoded_enable;
    }

    /**
     * Get whether recording is enabled.
     * @return whether recording is enabled.
     */
    public boolean getEnableRecording() {
        // A null field counts as enabled, matching the constructor default of true, so a null
        // value still yields true.
        return (this.recording_enable == null || this.recording_enable);
    }

    /**
     * Get whether streaming is allowed while recording.
     * @return whether streaming is allowed while recording.
     */
    public boolean getAllowStreamWhileRecording() {
        // A null field counts as not allowed, matching the constructor default of false.
        return this.allow_stream_while_recording != null && this.allow_stream_while_recording;
    }
    /**
     * Set the enable status of recording.
     * @param recording_enable whether recording is enabled.
     */
    public void setEnableRecording(boolean recording_enable) {
        // Stored boxed, so after this call the null fallback in getEnableRecording no longer
        // applies.
        this.recording_enable = recording_enable;
    }

    /**
     * Get whether the recording mirror TCP server should be enabled.
     * @return whether the recording mirror TCP server should be enabled
     */
    public boolean getEnableRecordingMirror() {
        // A null field counts as disabled, matching the chained default of false.
        return (this.recording_mirror_enable != null && this.recording_mirror_enable);
    }

    /**
     * Get the TCP port for the recording mirror TCP server.
     * @return the TCP port for the recording mirror TCP server.
     */
    public int getRecordingMirrorPort() {
        // Falls back to 5602 when the field is null, the same number the constructor assigns.
        return (this.recording_mirror_port == null) ? 5602 : this.recording_mirror_port;
    }

    /**
     * Get whether the recording stream TCP server should be enabled.
     * @return whether the recording stream TCP server should be enabled
     */
    public boolean getEnableRecordingStream() {
        // A null field counts as disabled, matching the chained default of false.
        return (this.recording_stream_enable != null && this.recording_stream_enable);
    }

    /**
     * Get the TCP port for the recording stream TCP server.
     * @return the TCP port for the recording stream TCP server.
     */
    public int getRecordingStreamPort() {
        // Falls back to 5604 when the field is null, the same number the constructor assigns.
        return (this.recording_stream_port == null) ? 5604 : this.recording_stream_port;
    }

    /**
     * Get the buffer size in megabytes for the recording stream TCP server.
     * @return the buffer size in megabytes for the recording stream TCP server.
     */
    public int getRecordingStreamBufferMb() {
        // Falls back to 128 megabytes when the field is null, the same number the constructor
        // assigns.
        return (this.recording_stream_buffer_mb == null) ? 128 : this.recording_stream_buffer_mb;
    }

    /**
     * Get whether the distance filter is enabled.
     * @return whether the distance filter is enabled.
     */
    public boolean getEnableDistanceFilter() {
        // Unlike the recording stream getters above, no null fallback is applied here; the Boolean
        // is unboxed directly.
        return this.distance_filter_enable;
    }

    /**
     * Set whether the distance filter is enabled.
     * @param enabled whether the distance filter is enabled.
     */
    public void setEnableDistanceFilter(boolean enabled) {
        this.distance_filter_enable = enabled;
    }

    /**
     * Get the distance for the distance filter in meters.
     * @return the distance for the distance filter in meters.
     */
    public double getDistanceFilterMinDistanceMeters() {
        // Meters, unboxed directly; the constructor default is 5.0.
        return this.distance_filter_min_dist_meters;
    }

    /**
     * Set the distance filter minimum distance in meters.
     * @param distance_filter_min_dist_meters the minimum distance in meters to set.
     */
    public void setDistanceFilterMinDistanceMeters(double distance_filter_min_dist_meters) {
        // Any double is stored; no range is checked.
        this.distance_filter_min_dist_meters = distance_filter_min_dist_meters;
    }

    /**
     * @return whether the video keyframe only mode is enabled.
     */
    public boolean getVideoKeyFrameOnlyMode() {
        // Default false; when false, getVideoCodec names the codec in use.
        return this.video_keyframe_only;
    }

    /**
     * Set whether to enable the video keyframe only mode.
     * @param video_keyframe_only whether to enable the video keyframe only mode.
     */
    public void setVideoKeyFrameOnlyMode(boolean video_keyframe_only) {
        this.video_keyframe_only = video_keyframe_only;
    }

    /**
     * Get video codec to be used if not in keyframe-only mode.
     * @return codec to be used if not in keyframe-only mode.
     */
    public WellknownCodec getVideoCodec() {
        // Default H264; only relevant when keyframe-only mode is off.
        return video_codec;
    }

    /**
     * Set the video codec to be used if not in keyframe-only mode.
     * @param video_codec the codec to use.
     */
    public void setVideoCodec(WellknownCodec video_codec) {
        // Null is rejected with NullPointerException, so the codec stays set once assigned through
        // this setter.
        this.video_codec = Objects.requireNonNull(video_codec);
    }
}
