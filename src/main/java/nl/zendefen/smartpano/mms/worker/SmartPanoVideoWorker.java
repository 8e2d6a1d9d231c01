/*
 * Connects the panoramic camera's recording service to the hub as a video recording worker. It
 * publishes settings bound by reflection to the worker config, device actions, live streams, JPEG
 * previews and periodic telemetry. The constructor builds properties, actions, the config file and
 * streams in that order. Many property callbacks push a change straight to PilotSDK, or rebuild
 * the video stack through RecorderService and then register with the hub again. The base class
 * turns recording starts and stops into the *Internal hooks, which hand them to RecorderService; a
 * marker kept in the files directory stops a restarted app from joining a recording it had already
 * begun. A configuration update ends with the process restarting itself instead of rebuilding in
 * place.
 */
package nl.zendefen.smartpano.mms.worker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pi.pano.PilotSDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;

import nl.zendefen.core.Logger;
import nl.zendefen.core.collections.IReadOnlyCollection;
import nl.zendefen.core.nmea.messages.custom.NFMessage;
import nl.zendefen.core.statistics.window.LongWindow;
import nl.zendefen.core.utils.MathUtils;
import nl.zendefen.mms.Recording;
import nl.zendefen.mms.RecordingType;
import nl.zendefen.mms.actions.CallbackAction;
import nl.zendefen.mms.configuration.configfiles.SerializableMMSConfigFile;
import nl.zendefen.mms.core.IAction;
import nl.zendefen.mms.core.IConfigFile;
import nl.zendefen.mms.core.IProperty;
import nl.zendefen.mms.core.ISpecializedProperty;
import nl.zendefen.mms.core.MMSDefaultActionsConfig;
import nl.zendefen.mms.core.protocol.datastructures.ConfigurationUpdate;
import nl.zendefen.mms.core.protocol.datastructures.ConfigurationUpdateResponse;
import nl.zendefen.mms.core.protocol.datastructures.LightSensorData;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.datastructures.WorkerRegistration;
import nl.zendefen.mms.core.protocol.enums.SystemStatus;
import nl.zendefen.mms.core.workerextensions.ptz.PTZController;
import nl.zendefen.mms.settings.adapters.BooleanAdapter;
import nl.zendefen.mms.settings.adapters.DoubleAdapter;
import nl.zendefen.mms.settings.adapters.EnumAdapter;
import nl.zendefen.mms.settings.adapters.FloatAdapter;
import nl.zendefen.mms.settings.adapters.IntAdapter;
import nl.zendefen.mms.settings.base.PropertyBase;
import nl.zendefen.mms.settings.base.SpecializedPropertyBase;
import nl.zendefen.mms.settings.properties.ReflectionFieldProperty;
import nl.zendefen.mms.settings.properties.ReflectionMethodProperty;
import nl.zendefen.mms.settings.properties.SimpleProperty;
import nl.zendefen.mms.workers.RecordingWorkerBase;
import nl.zendefen.multimedia.codecs.WellknownCodec;
import nl.zendefen.multimedia.metadata.IMetadataEncoder;
import nl.zendefen.multimedia.metadata.encoderupdaters.BroadcastMetadataEncoderUpdater;
import nl.zendefen.multimedia.metadata.providers.AndroidMetadataProvider;
import nl.zendefen.multimedia.metadata.providers.BroadcastMetadataReceiver;
import nl.zendefen.multimedia.metadata.providers.MetadataTee;
import nl.zendefen.smartpano.Globals;
import nl.zendefen.smartpano.RecorderService;
import nl.zendefen.smartpano.Stream;
import nl.zendefen.smartpano.activities.MainActivity;
import nl.zendefen.smartpano.enums.IsoValue;
import nl.zendefen.smartpano.enums.LabpanoVideoFramerate;
import nl.zendefen.smartpano.enums.MetadataSource;
import nl.zendefen.smartpano.enums.SmartPanoResolution;
import nl.zendefen.smartpano.enums.StitchingDistance;
import nl.zendefen.smartpano.enums.VideoFormat;
import nl.zendefen.smartpano.enums.WhiteBalance;
import nl.zendefen.smartpano.mms.Status;
import nl.zendefen.smartpano.mms.storage.StorageRoot;
import nl.zendefen.smartpano.mms.streaming.StreamConfig;
import nl.zendefen.smartpano.mms.utils.TimeUtil;
import nl.zendefen.smartpano.mms.worker.enums.PreferredGPSSource;
import nl.zendefen.smartpano.mms.worker.propertyadapters.PreviewSizeAdapter;
import nl.zendefen.smartpano.mms.worker.propertyadapters.SmartPanoFramerateAdapter;
import nl.zendefen.utils.SatelliteApps;

/**
 * All reflection properties are bound to the single config object held here, so an edit made
 * through a property and a later direct read such as config.getUseInternalGpsImu() see the same
 * value.
 */
public class SmartPanoVideoWorker extends RecordingWorkerBase
{
    public static final String logtag = "SmartPanoVideoWorker";
    /**
     * Built by the static block, which runs before any constructor, and passed to the base
     * constructor. It switches off the kill, process restart, restart and stop defaults, so
     * restarts and shutdowns are offered through the confirmed actions added in
     * setupSmartPanoActions.
     */
    private final static MMSDefaultActionsConfig actionConfig;

    static
    {
        actionConfig = new MMSDefaultActionsConfig();
        actionConfig.kill_enable = false;
        actionConfig.restart_process_enable = false;
        actionConfig.restart_enable = false;
        actionConfig.stop_enable = false;
    }

    /**
     * The same instance is passed to every ReflectionFieldProperty and to
     * SerializableMMSConfigFile, so all of them read and write one shared object.
     */
    private final SmartPanoVideoWorkerConfig config;
    /**
     * Checked for null in the constructor. Nearly every callback, action and telemetry step
     * delegates to it, so a null here would only fail later and far from the cause.
     */
    private final RecorderService recorderService;
    /**
     * Typed handles to the same objects stored in mms_properties. Reading them gives the live
     * value without a lookup by id, as createRecording and updateConfiguration do.
     */
    private ISpecializedProperty<Boolean> mms_prop_recording_enable;
    private ISpecializedProperty<Boolean> mms_prop_internal_gps_imu;
    private ISpecializedProperty<Boolean> mms_prop_smd_pulse_send;
    private ISpecializedProperty<Boolean> mms_prop_mms_preview_enable;
    private ISpecializedProperty<Boolean> mms_prop_legacy_graphics;
    private ISpecializedProperty<Boolean> mms_prop_framelog_encoded_enable;
    private ISpecializedProperty<Boolean> mms_prop_framelog_source_enable;
    private ISpecializedProperty<Boolean> mms_prop_use_stitching;
    private ISpecializedProperty<Boolean> mms_prop_gps_age_check_enable;
    private ISpecializedProperty<Float> mms_prop_min_free_storage_gb;
    private ISpecializedProperty<Float> mms_prop_max_video_size_gb;
    private ISpecializedProperty<Boolean> mms_prop_motion_start;
    private ISpecializedProperty<Integer> mms_prop_motion_timeout;
    private ISpecializedProperty<Float> mms_prop_motion_movement;
    private ISpecializedProperty<SmartPanoResolution> mms_prop_sp_resolution;
    private ISpecializedProperty<LabpanoVideoFramerate> mms_prop_sp_framerate;
    private ISpecializedProperty<Integer> mms_prop_sp_preview_size;
    private ISpecializedProperty<PreferredGPSSource> mms_prop_preferred_gps;
    private ISpecializedProperty<Integer> mms_prop_data_fps;
    private ISpecializedProperty<VideoFormat> mms_prop_video_format;
    private ISpecializedProperty<Boolean> mms_prop_keyframe_only;
    private ISpecializedProperty<Boolean> mms_prop_gpmf_strip_subsecs;
    private ISpecializedProperty<IsoValue> mms_prop_sp_iso_value;
    private ISpecializedProperty<WhiteBalance> mms_prop_sp_white_balance;
    private ISpecializedProperty<StitchingDistance> mms_prop_sp_stitching_distance;
    private ISpecializedProperty<Integer> mms_prop_sp_exposure;
    private ISpecializedProperty<Boolean> mms_prop_set_wb_on_record;
    private ISpecializedProperty<WellknownCodec> mms_prop_video_codec;
    private IAction mms_action_sp_restart;
    private IAction mms_action_sp_shutdown;
    private IAction mms_action_app_restart;
    /**
     * Created lazily by the first stream that uses broadcast metadata, then shared by all later
     * streams of that kind.
     */
    private BroadcastMetadataReceiver meta_receiver_broadcast;
    /**
     * Created lazily by the first stream that uses internal sensors; it writes into
     * meta_tee_internal rather than into a single stream's encoder.
     */
    private AndroidMetadataProvider meta_receiver_internal;
    /**
     * Created eagerly so that every internal-sensor stream can add its encoder here; one sensor
     * provider then feeds all of those streams through this tee.
     */
    private final MetadataTee meta_tee_internal = new MetadataTee();
    /**
     * Built once in setupPTZProperties. They sit in the property map only while legacy graphics is
     * off; see registerPreviewPTZProperties and unregisterPreviewPTZProperties.
     */
    private SpecializedPropertyBase<Float> mms_prop_ptz_shift_x;
    private SpecializedPropertyBase<Float> mms_prop_ptz_shift_y;
    private SpecializedPropertyBase<Float> mms_prop_ptz_zoom_factor;

    /**
     * Collects the PTZ nodes of streams that have PTZ enabled and is handed to the base class
     * through getPTZController.
     */
    private PTZController ptz_controller = new PTZController();

    private SmartPanoPTZNode mms_preview_ptz_node = null;


    /**
     * Scratch bitmap for sendPreview. It is replaced when the frame size changes and is recycled
     * and cleared after every frame.
     */
    private Bitmap previewBitmap;

    /**
     * Holds only the streams whose setup finished without an exception. Telemetry sums their
     * counters, and disposeStreams closes them.
     */
    private List<Stream> video_streams = new ArrayList<>();

    /**
     * These ids are the keys under which the properties are stored in mms_properties. register and
     * unregister look the PTZ entries up again by getId(), so each id must stay unique.
     */
    private static final String MMS_PROPID_RECORDING_ENABLE = "recording_enable";
    private static final String MMS_PROPID_RECORDING_MIRROR_ENABLE = "recording_mirror_enable";
    private static final String MMS_PROPID_RECORDING_STREAM_ENABLE = "recording_stream_enable";
    private static final String MMS_PROPID_INTERNAL_GPS_IMU = "internal_gps_imu";
    private static final String MMS_PROPID_SMD_PULSE_SEND = "smd_pulse_send_enable";
    private static final String MMS_PROPID_ENABLE_PREVIEW = "mms_preview_enable";
    private static final String MMS_PROPID_PREFERRED_GPS_SOURCE = "mms_preferred_gps_source";
    private static final String MMS_PROPID_LEGACY_GRAPHICS = "legacy_graphics";
    private static final String MMS_PROPID_FRAMELOG_ENCODED_ENABLE = "framelog_encoded_enable";
    private static final String MMS_PROPID_FRAMELOG_SOURCE_ENABLE = "framelog_source_enable";
    private static final String MMS_PROPID_GPS_AGE_CHECK = "gps_age_check_enable";
    private static final String MMS_PROPID_STORAGE_MIN_FREE_GB = "storage_min_free_gb";
    private static final String MMS_PROPID_STORAGE_MAX_FILESIZE_GB = "storage_max_filesize_gb";
    private static final String MMS_PROPID_MOTION_START = "motion_start";
    private static final String MMS_PROPID_MOTION_TIMEOUT = "motion_timeout";
    private static final String MMS_PROPID_MOTION_MOVEMENT = "motion_movement";
    private static final String MMS_PROPID_WB_ON_RECORD = "video_wb_on_record";
    private static final String MMS_PROPID_GPMF_STRIP_SUBSECS = "video_gpmf_strip_subsecs";
    private static final String MMS_PROPID_SP_FRAMERATE = "video_sp_framerate";
    private static final String MMS_PROPID_SP_RESOLUTION = "video_sp_resolution";
    private static final String MMS_PROPID_SP_PREVIEW_SIZE = "video_sp_preview_size";
    private static final String MMS_PROPID_SP_WHITE_BALANCE = "video_sp_white_balance";
    private static final String MMS_PROPID_SP_ISO_VALUE = "video_sp_iso_value";
    private static final String MMS_PROPID_SP_EXPOSURE = "video_sp_exposure";
    private static final String MMS_PROPID_SP_STITCHING_DISTANCE = "video_sp_stitching_distance";
    private static final String MMS_PROPID_USE_STITCHING = "video_sp_use_stitching";
    private static final String MMS_PROPID_VIDEO_FORMAT = "video_format";
    private static final String MMS_PROPID_VIDEO_KEYFRAMEONLY = "video_keyframe_only";
    private static final String MMS_PROPID_VIDEO_CODEC = "video_codec";

    private static final String MMS_PROPID_PTZ_SHIFT_X = "ptz_shift_x";
    private static final String MMS_PROPID_PTZ_SHIFT_Y = "ptz_shift_y";
    private static final String MMS_PROPID_PTZ_ZOOM = "ptz_zoom";
    private static final String MMS_PROPID_METADATA_RATE = "video_metadata_rate";
    /**
     * Category labels that group related properties. Properties without a category are left
     * ungrouped.
     */
    private static final String MMS_PROPCAT_PTZ = "Preview PTZ Control";
    private static final String MMS_PROPCAT_MOTION = "Motion";
    private static final String MMS_PROPCAT_STORAGE = "Storage";
    private static final String MMS_PROPCAT_FILES = "Files";

    /**
     * Window of recording-size samples, one added per telemetry cycle while recording. The
     * difference between its smallest and largest sample, divided by its duration, gives the
     * reported writing speed.
     */
    private LongWindow stats_recording_size = new LongWindow(-1, 20 * 1000 * 1000);

    /** Name of a recording this camera refused to join again after an app restart; reported in the telemetry
     *  until the next successful start or a stop. */
    private volatile String refusedRecording = null;

    /**
     * Adds device-wide actions to the base action map, keyed by their ids. Every one requires
     * confirmation first. Reboot and power-off are shell commands run through runCommandDelayed
     * after 5000 ms, so the action can return its answer before the device goes down.
     */
    private void setupSmartPanoActions()
    {
        Map<String, IAction> map = mms_actions.getMap();

        CallbackAction sp_restart_action = new CallbackAction("android_restart", "Restart SmartPano", "Restarts the entire SmartPano", () -> recorderService.runCommandDelayed("reboot", 5 * 1000));
        sp_restart_action.setShouldConfirm(true);

        CallbackAction sp_shutdown_action = new CallbackAction("android_shutdown", "Shutdown SmartPano", "Shuts down the entire SmartPano", () -> recorderService.runCommandDelayed("reboot -p", 5 * 1000));
        sp_shutdown_action.setShouldConfirm(true);

        // Restarting the apps goes through onRestartApps, which first cycles the satellite apps
        // and then ends this process.
        CallbackAction app_restart = new CallbackAction("apps_restart", "Restart apps", "Restarts ZendeFen apps on the device", this::onRestartApps);
        app_restart.setShouldConfirm(true);

        mms_action_sp_restart = sp_restart_action;
        mms_action_sp_shutdown = sp_shutdown_action;
        mms_action_app_restart = app_restart;

        // Stored by getId(), so an action whose id is already in the map replaces the earlier
        // entry.
        for (IAction action : new IAction[]{sp_shutdown_action, sp_restart_action, app_restart})
            map.put(action.getId(), action);

        // The update action takes parameters, unlike the callbacks above, and its description says
        // it must not run during a recording.
        CallbackAction app_update = new CallbackAction("app_update", "Install app update",
                "Downloads the newest SmartPano Video app from the hub's Update tab and installs it; "
                        + "the app restarts. Not during a recording.",
                (params) -> {
            // Copies the parameters into a plain HashMap, so startAppUpdate gets keys and values
            // that do not depend on the params object. Null params give an empty map.
            Map<String, String> copy = new HashMap<>();
            if (params != null)
                for (String key : params.getKeys())
                    copy.put(key, params.getByKey(key));
            recorderService.startAppUpdate(copy);
        });
        app_update.setShouldConfirm(true);
        map.put(app_update.getId(), app_update);
    }

    /**
     * Builds the properties first because the base recording flow reaches createRecording, which
     * reads mms_prop_video_format and mms_prop_use_stitching. Streams are set up last, from the
     * finished config.
     */
    public SmartPanoVideoWorker(RecorderService recorderService, SmartPanoVideoWorkerConfig config)
    {
        // actionConfig is already filled in here because a static initializer completes before the
        // first constructor call.
        super(config, "ZendeFen", actionConfig);
        this.config = config;
        // Fails at once with a NullPointerException instead of at the first callback that needs
        // the service.
        this.recorderService = Objects.requireNonNull(recorderService);

        setupProperties();
        setupSmartPanoActions();
        setupConfigFiles();
        setupStreams();
    }

    /**
     * Creates the three preview PTZ properties but does not put them in the map. Whether they are
     * shown depends on legacy graphics and is decided by registerPreviewPTZProperties or
     * unregisterPreviewPTZProperties.
     */
    private void setupPTZProperties()
    {
        // Shift X has no real bound, shift Y stays within -0.5..0.5, and zoom runs from 1.0 (no
        // zoom) to 10.0. All three step by 0.1.
        FloatAdapter e_adapter_f_absolute = new FloatAdapter(-Float.MAX_VALUE, Float.MAX_VALUE, 0.1f);
        FloatAdapter e_adapter_f_percentage = new FloatAdapter(-0.5f, 0.5f, 0.1f);
        FloatAdapter e_adapter_f_multiplier = new FloatAdapter(1.0f, 10.0f, 0.1f);

        try
        {
            SimpleProperty<Float> shift_x = new SimpleProperty<>(MMS_PROPID_PTZ_SHIFT_X, "PTZ Shift X", "PTZ shift from the left to right in screen space coordinates", e_adapter_f_absolute, 0.0f);
            SimpleProperty<Float> shift_y = new SimpleProperty<>(MMS_PROPID_PTZ_SHIFT_Y, "PTZ Shift Y", "PTZ shift from bottom to top in screen space coordinates", e_adapter_f_percentage, 0.0f);
            SimpleProperty<Float> zoom_factor = new SimpleProperty<>(MMS_PROPID_PTZ_ZOOM, "PTZ Zoom Factor", "Zoom multiplier. 1.0 is base level. Higher values mean more zoom", e_adapter_f_multiplier, 1f);

            mms_prop_ptz_shift_x = shift_x;
            mms_prop_ptz_shift_y = shift_y;
            mms_prop_ptz_zoom_factor = zoom_factor;

            PropertyBase<?> props[] =
            {
                shift_x,
                shift_y,
                zoom_factor,
            };

            for (PropertyBase<?> prop : props)
            {
                prop.setCategory(MMS_PROPCAT_PTZ);
                // Only beforeChangeValue does any work. It calls onPTZChanged, which reads all
                // three properties and sends them together, so a single edit always forwards a
                // complete zoom and shift triple.
                prop.setCallbacks(new PropertyBase.Callbacks()
                {
                    @Override
                    public void valueChanged(String old_value, String new_value)
                    {

                    }

                    @Override
                    public void beforeChangeValue(String old_value, String new_value)
                    {
                        onPTZChanged();
                    }
                });
            }
        }
        catch (Exception ex)
        {
            // Any failure while building the properties is rethrown unchecked, which makes the
            // constructor fail.
            throw new RuntimeException(ex);
        }
    }

    /**
     * One fixed list used both to register and to unregister, so the two methods always touch the
     * same three entries.
     */
    private Collection<SpecializedPropertyBase<Float>> getPreviewPTZProperties()
    {
        return Arrays.asList(mms_prop_ptz_shift_x, mms_prop_ptz_shift_y, mms_prop_ptz_zoom_factor);
    }

    /**
     * Map.put by id replaces an existing entry, so calling this again, for example after each
     * stack rebuild, leaves a single copy of each property.
     */
    private void registerPreviewPTZProperties()
    {
        Map<String, IProperty> map = mms_properties.getMap();

        for (SpecializedPropertyBase<Float> prop : getPreviewPTZProperties())
            map.put(prop.getId(), prop);
    }

    /**
     * Removing an id that is absent does nothing, so this is harmless when legacy graphics was
     * already on.
     */
    private void unregisterPreviewPTZProperties()
    {
        Map<String, IProperty> map = mms_properties.getMap();

        for (SpecializedPropertyBase<Float> prop : getPreviewPTZProperties())
            map.remove(prop.getId());

    }

    /**
     * Both storage limits use a range of 0..1024 GB in 1 GB steps and are bound to the config
     * fields disk_free_minimum and max_file_size_mp4.
     */
    private void setupStorageProperties()
    {
        Map<String, IProperty> map = mms_properties.getMap();

        FloatAdapter e_adapter_f_disk_space = new FloatAdapter(0.0f, 1024, 1.0f);

        try
        {
            ReflectionFieldProperty<Float> storage_min_free_gb = new ReflectionFieldProperty<>(MMS_PROPID_STORAGE_MIN_FREE_GB, "Minimum free storage (GB)", "Minimum amount of free storage required to start a recording. Value is in gigabytes", e_adapter_f_disk_space, config, "disk_free_minimum", true);
            ReflectionFieldProperty<Float> storage_max_filesize_gb = new ReflectionFieldProperty<>(MMS_PROPID_STORAGE_MAX_FILESIZE_GB, "Maximum filesize (GB)", "Maximum size of video files. If the maximum size is reached, the recording continues in a new file", e_adapter_f_disk_space, config, "max_file_size_mp4", true);

            mms_prop_min_free_storage_gb = storage_min_free_gb;
            mms_prop_max_video_size_gb = storage_max_filesize_gb;

            PropertyBase<?> properties[] =
            {
                storage_min_free_gb,
                storage_max_filesize_gb
            };

            for (PropertyBase<?> prop : properties)
            {
                prop.setCategory(MMS_PROPCAT_STORAGE);
                map.put(prop.getId(), prop);
            }
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The motion timeout is limited to 1..600 seconds (10 * 60) and the movement threshold to
     * 0.001..1.0 in steps of 0.01. All three write straight into the config fields.
     */
    private void setupMotionProperties()
    {
        Map<String, IProperty> map = mms_properties.getMap();

        BooleanAdapter e_adapter_bool = new BooleanAdapter("On", "Off");
        IntAdapter e_adapter_int_secs = new IntAdapter(1, 10 * 60, 1);
        FloatAdapter e_adapter_f_percentage = new FloatAdapter(0.001f, 1.0f, 0.01f);

        try
        {
            ReflectionFieldProperty<Boolean> po_motion_start = new ReflectionFieldProperty<>(MMS_PROPID_MOTION_START, "Motion Start", "Start recording on motion detection", e_adapter_bool, config, "motion_start_enable", true);
            ReflectionFieldProperty<Integer> po_motion_timeout = new ReflectionFieldProperty<>(MMS_PROPID_MOTION_TIMEOUT, "Motion Timeout", "", e_adapter_int_secs, config, "motion_timeout", true);
            ReflectionFieldProperty<Float> po_motion_movement = new ReflectionFieldProperty<>(MMS_PROPID_MOTION_MOVEMENT, "Motion Movement", "", e_adapter_f_percentage, config, "motion_threshold", true);

            mms_prop_motion_start = po_motion_start;
            mms_prop_motion_movement = po_motion_movement;
            mms_prop_motion_timeout = po_motion_timeout;

            PropertyBase<?> props[] =
            {
                po_motion_start,
                po_motion_movement,
                po_motion_timeout
            };

            for (PropertyBase<?> prop : props)
            {
                map.put(prop.getId(), prop);
                prop.setCategory(MMS_PROPCAT_MOTION);
            }
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Camera settings fall into three groups. ISO, white balance, stitching distance and exposure
     * go to PilotSDK as soon as the value is stored. Stitching on or off re-initialises the
     * preview. Resolution, preview size and some framerate changes rebuild the whole stack.
     */
    private void setupSmartPanoProperties()
    {
        Map<String, IProperty> map = mms_properties.getMap();

        try
        {
            EnumAdapter<SmartPanoResolution> e_adapter_resolution = new EnumAdapter<>(SmartPanoResolution.class);
            SmartPanoFramerateAdapter e_adapter_framerate = new SmartPanoFramerateAdapter();
            PreviewSizeAdapter e_adapter_preview_size = new PreviewSizeAdapter();
            EnumAdapter<IsoValue> e_adapter_iso_value = new EnumAdapter<>(IsoValue.class);
            EnumAdapter<StitchingDistance> e_adapter_stitching_distance = new EnumAdapter<>(StitchingDistance.class);
            EnumAdapter<WhiteBalance> e_adapter_white_balance = new EnumAdapter<>(WhiteBalance.class);
            // Exposure compensation is an integer in -4..4 and is passed unchanged to
            // PilotSDK.setExposureCompensation.
            IntAdapter e_adapter_exposure = new IntAdapter(-4, 4, 1);
            BooleanAdapter e_adapter_bool = new BooleanAdapter("On", "Off");

            // Unlike the rest, this property is bound by the method name VideoResolution and not
            // by a field; the config also has getVideoResolution and setVideoResolution, which
            // updateConfiguration uses.
            ReflectionMethodProperty<SmartPanoResolution> resolution = new ReflectionMethodProperty<>(MMS_PROPID_SP_RESOLUTION, "Resolution", "Video resolution", e_adapter_resolution, config, SmartPanoResolution.class, "VideoResolution", true);
            ReflectionFieldProperty<LabpanoVideoFramerate> framerate = new ReflectionFieldProperty<>(MMS_PROPID_SP_FRAMERATE, "Framerate", "Video framerate", e_adapter_framerate, config, "frame_rate", true);
            ReflectionFieldProperty<Integer> preview_size = new ReflectionFieldProperty<>(MMS_PROPID_SP_PREVIEW_SIZE, "Preview size", "Preview size", e_adapter_preview_size, config, "preview_width", true);
            ReflectionFieldProperty<IsoValue> iso_value = new ReflectionFieldProperty<>(MMS_PROPID_SP_ISO_VALUE, "Iso value", "ISO value", e_adapter_iso_value, config, "iso", true);
            ReflectionFieldProperty<StitchingDistance> stitching_distance = new ReflectionFieldProperty<>(MMS_PROPID_SP_STITCHING_DISTANCE, "Stitching Distance", "Stitching distance", e_adapter_stitching_distance, config, "stitching_distance", true);
            ReflectionFieldProperty<WhiteBalance> white_balance = new ReflectionFieldProperty<>(MMS_PROPID_SP_WHITE_BALANCE, "White Balance", "White Balance", e_adapter_white_balance, config, "white_balance", true);
            ReflectionFieldProperty<Integer> exposure = new ReflectionFieldProperty<>(MMS_PROPID_SP_EXPOSURE, "Exposure", "Exposure", e_adapter_exposure, config, "exposure", true);
            ReflectionFieldProperty<Boolean> use_stitching = new ReflectionFieldProperty<>(MMS_PROPID_USE_STITCHING, "Use Stitching", "Enable to record panoramic video, disable to record individual cameras", e_adapter_bool, config, "use_stitching", true);
            ReflectionFieldProperty<Boolean> set_white_balance = new ReflectionFieldProperty<>(MMS_PROPID_WB_ON_RECORD, "Set white balance on record", "Send white balance control to camera before starting recording", e_adapter_bool, config, "set_auto_white_balance_on_record", true);

            // valueChanged runs after the new value is stored, so the SDK always receives the
            // value the property now holds; beforeValueChange is left empty.
            iso_value.setCallbacks(new SpecializedPropertyBase.Callbacks<IsoValue>()
            {
                @Override
                public void valueChanged(IsoValue oldValue, IsoValue newValue)
                {
                    onIsoChanged(oldValue, newValue);
                }

                @Override
                public void beforeValueChange(IsoValue oldValue, IsoValue newValue)
                {

                }
            });

            white_balance.setCallbacks(new SpecializedPropertyBase.Callbacks<WhiteBalance>()
            {
                @Override
                public void valueChanged(WhiteBalance oldValue, WhiteBalance newValue)
                {
                    onWhiteBalanceChanged(oldValue, newValue);
                }

                @Override
                public void beforeValueChange(WhiteBalance oldValue, WhiteBalance newValue)
                {

                }
            });

            stitching_distance.setCallbacks(new SpecializedPropertyBase.Callbacks<StitchingDistance>()
            {
                @Override
                public void valueChanged(StitchingDistance oldValue, StitchingDistance newValue)
                {
                    onStitchingDistanceChanged(oldValue, newValue);
                }

                @Override
                public void beforeValueChange(StitchingDistance oldValue, StitchingDistance newValue)
                {

                }
            });

            exposure.setCallbacks(new SpecializedPropertyBase.Callbacks<Integer>()
            {
                @Override
                public void valueChanged(Integer oldValue, Integer newValue)
                {
                    onExposureChanged(oldValue, newValue);
                }

                @Override
                public void beforeValueChange(Integer oldValue, Integer newValue)
                {

                }
            });

            use_stitching.setCallbacks(new SpecializedPropertyBase.Callbacks<Boolean>()
            {
                @Override
                public void valueChanged(Boolean oldValue, Boolean newValue)
                {
                    onUseStitchingChanged(oldValue, newValue);
                }

                @Override
                public void beforeValueChange(Boolean oldValue, Boolean newValue)
                {

                }
            });

            // Resolution uses the untyped PropertyBase callbacks, which pass old and new values as
            // strings. Those strings are not needed here because the whole stack is rebuilt
            // anyway.
            resolution.setCallbacks(new PropertyBase.Callbacks()
            {
                @Override
                public void valueChanged(String old_value, String new_value)
                {
                    updateGraphicsAndVideoStack();
                }

                @Override
                public void beforeChangeValue(String old_value, String new_value)
                {

                }
            });

            preview_size.setCallbacks(new SpecializedPropertyBase.Callbacks<Integer>()
            {
                @Override
                public void valueChanged(Integer oldValue, Integer newValue)
                {
                    updateGraphicsAndVideoStack();
                }

                @Override
                public void beforeValueChange(Integer oldValue, Integer newValue)
                {

                }
            });

            // The stack is rebuilt only when the framerate crosses the 7 fps boundary, because
            // preview and live streams are handled differently at 7 fps or lower. For example, an
            // actual rate going from 10 to 5 flips low-fps from false to true and rebuilds; going
            // from 30 to 25 keeps both false and returns early.
            framerate.setCallbacks(new SpecializedPropertyBase.Callbacks<LabpanoVideoFramerate>()
            {
                @Override
                public void valueChanged(LabpanoVideoFramerate oldValue, LabpanoVideoFramerate newValue)
                {
                    boolean old_lowfps = oldValue.getActualFPS() <= 7.0;
                    boolean new_lowfps = newValue.getActualFPS() <= 7.0;
                    if (old_lowfps == new_lowfps)
                        return;

                    updateGraphicsAndVideoStack();
                }

                @Override
                public void beforeValueChange(LabpanoVideoFramerate oldValue, LabpanoVideoFramerate newValue)
                {

                }
            });

            mms_prop_sp_resolution = resolution;
            mms_prop_sp_preview_size = preview_size;
            mms_prop_sp_framerate = framerate;
            mms_prop_sp_iso_value = iso_value;
            mms_prop_sp_stitching_distance = stitching_distance;
            mms_prop_sp_white_balance = white_balance;
            mms_prop_sp_exposure = exposure;
            mms_prop_use_stitching = use_stitching;
            mms_prop_set_wb_on_record = set_white_balance;

            // These three change the pipeline built by setupPanoStack, so they may only be changed
            // while idle, not in the middle of a recording.
            resolution.setIdleOnlyChange(true);
            preview_size.setIdleOnlyChange(true);
            framerate.setIdleOnlyChange(true);

            // Only properties listed here reach the map; a property left out still exists but is
            // never shown.
            PropertyBase<?> properties[] =
            {
                framerate,
                preview_size,
                resolution,
                iso_value,
                stitching_distance,
                white_balance,
                exposure,
                use_stitching,
                set_white_balance
            };

            for (PropertyBase<?> prop : properties)
                map.put(prop.getId(), prop);
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Rebuilds the pano stack before MMS, keeps the PTZ properties in step with the current
     * legacy-graphics setting, and then registers with the hub again so it sees the changed
     * property set.
     */
    private void updateGraphicsAndVideoStack()
    {
        recorderService.setupPanoStack();
        recorderService.setupMMS();

        if (config.getLegacyGraphicsEnabled())
            unregisterPreviewPTZProperties();
        else
            registerPreviewPTZProperties();

        try
        {
            // An IOException here is rethrown unchecked into whichever property callback triggered
            // the rebuild.
            hub.sendRegistration();
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Distance filtering settings: an on/off switch and a minimum spacing of 0..9999 m in 1 m
     * steps. Their ids are literal strings, not MMS_PROPID constants.
     */
    private void setupFilterProperties()
    {
        Map<String, IProperty> map = mms_properties.getMap();

        BooleanAdapter e_adapter_bool_yesno = new BooleanAdapter("Yes", "No");
        DoubleAdapter e_adapter_double = new DoubleAdapter(0.0, 9999.0, 1.0);

        try
        {
            ReflectionFieldProperty<Boolean> po_enable = new ReflectionFieldProperty<>("distance_filter_enable", "Enable Distance Filter", "Enables or disables distance-based frame filtering", e_adapter_bool_yesno, config, "distance_filter_enable", true);
            ReflectionFieldProperty<Double> po_mindist = new ReflectionFieldProperty<>("distance_filter_mindist", "Minimum distance (m)", "Sets the minimum distance between recorded frames (in meters)", e_adapter_double, config, "distance_filter_min_dist_meters", true);

            PropertyBase<?> props[] =
            {
                po_enable,
                po_mindist
            };

            for (PropertyBase<?> p : props)
            {
                p.setCategory("Filtering");
                map.put(p.getId(), p);
            }
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Container, metadata rate, GPMF subsecond stripping, keyframe-only and codec settings. All
     * five may only change while idle, because a recording is created with the values in effect
     * when it starts.
     */
    private void setupVideoProperties()
    {
        Map<String, IProperty> map = mms_properties.getMap();

        try
        {
            EnumAdapter<VideoFormat> e_adapter_video_format = new EnumAdapter<>(VideoFormat.class);
            EnumAdapter<WellknownCodec> e_adapter_video_codec = new EnumAdapter<>(WellknownCodec.class);
            IntAdapter e_adapter_int_bc = new IntAdapter(0, 5, 1);
            BooleanAdapter e_adapter_bool_yesno = new BooleanAdapter("Yes", "No");

            ReflectionFieldProperty<VideoFormat> video_format = new ReflectionFieldProperty<>(MMS_PROPID_VIDEO_FORMAT, "Video Format", "Video container format and metadata track type", e_adapter_video_format, config, "output_video_format", true);
            // The metadata rate is an integer in 0..5 and is bound to video_data_injection_rate.
            ReflectionFieldProperty<Integer> data_injection_rate = new ReflectionFieldProperty<>(MMS_PROPID_METADATA_RATE, "Metadata rate", "Frequency with which metadata is muxed into the video container", e_adapter_int_bc, config, "video_data_injection_rate", true);
            ReflectionFieldProperty<Boolean> po_gpmf_strip_subsecs = new ReflectionFieldProperty<>(MMS_PROPID_GPMF_STRIP_SUBSECS, "Strip GPMF Subseconds", "Rounds down all GPSU timestamps in GPMF tracks to full seconds", e_adapter_bool_yesno, config, "gpmf_strip_gpsu_subsecs", true);
            ReflectionFieldProperty<Boolean> po_keyframe_only = new ReflectionFieldProperty<>(MMS_PROPID_VIDEO_KEYFRAMEONLY, "Keyframe-only encoding", "Only create keyframes for optimum quality. Requires extra disk space", e_adapter_bool_yesno, config, "video_keyframe_only", true);
            ReflectionFieldProperty<WellknownCodec> po_video_codec = new ReflectionFieldProperty<>(MMS_PROPID_VIDEO_CODEC, "Video Codec", "Codec used for video compression", e_adapter_video_codec, config, "video_codec", true);


            // A format change does not rebuild anything. It only queues a hub message, which stays
            // in telemetry for one minute.
            video_format.setCallbacks(new SpecializedPropertyBase.Callbacks<VideoFormat>()
            {
                @Override
                public void valueChanged(VideoFormat oldValue, VideoFormat newValue)
                {
                    onVideoFormatChanged(oldValue, newValue);
                }

                @Override
                public void beforeValueChange(VideoFormat oldValue, VideoFormat newValue)
                {

                }
            });

            mms_prop_video_format = video_format;
            mms_prop_data_fps = data_injection_rate;
            mms_prop_gpmf_strip_subsecs = po_gpmf_strip_subsecs;
            mms_prop_keyframe_only = po_keyframe_only;
            mms_prop_video_codec = po_video_codec;

            PropertyBase<?> props[] = {video_format, data_injection_rate, po_gpmf_strip_subsecs, po_keyframe_only, po_video_codec};
            for (PropertyBase<?> prop : props)
            {
                prop.setIdleOnlyChange(true);
                map.put(prop.getId(), prop);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Registers the property groups in a fixed order; the PTZ properties are only built here and
     * then added below when legacy graphics is off. The recording, GPS, preview and file-log
     * switches that follow are then added to the same map.
     */
    private void setupProperties()
    {
        setupStorageProperties();
        setupMotionProperties();
        setupSmartPanoProperties();
        setupFilterProperties();
        setupVideoProperties();
        setupPTZProperties();

        // This initial choice is later kept in step by updateGraphicsAndVideoStack whenever the
        // preview or legacy-graphics setting changes.
        if (!config.getLegacyGraphicsEnabled())
            registerPreviewPTZProperties();

        try
        {
            Map<String, IProperty> map = mms_properties.getMap();

            BooleanAdapter e_adapter_bool_on = new BooleanAdapter("On", "Off");
            BooleanAdapter e_adapter_bool_yesno = new BooleanAdapter("Yes", "No");

            ReflectionFieldProperty<Boolean> po_recording_enable = new ReflectionFieldProperty<>(MMS_PROPID_RECORDING_ENABLE, "Enable recording", "", e_adapter_bool_yesno, config, "recording_enable", true);
            po_recording_enable.setIdleOnlyChange(true);
            mms_prop_recording_enable = po_recording_enable;
            map.put(MMS_PROPID_RECORDING_ENABLE, po_recording_enable);

            // The mirror and hub-stream switches have no callbacks and may only change while idle;
            // other code reads them from the config when a recording is set up.
            ReflectionFieldProperty<Boolean> po_recording_mirror = new ReflectionFieldProperty<>(MMS_PROPID_RECORDING_MIRROR_ENABLE, "Copy recording to the hub",
                    "Also sends the recording files (video and sidecars) to the hub computer while recording; "
                            + "the hub stores them in its MMSdata after a block check. The recording on the camera is not changed",
                    e_adapter_bool_yesno, config, "recording_mirror_enable", true);
            po_recording_mirror.setIdleOnlyChange(true);
            map.put(MMS_PROPID_RECORDING_MIRROR_ENABLE, po_recording_mirror);

            ReflectionFieldProperty<Boolean> po_recording_stream = new ReflectionFieldProperty<>(MMS_PROPID_RECORDING_STREAM_ENABLE, "8K recording on the hub",
                    "Sends the 8K recording as a live stream (MPEG-TS with the frame times) to the hub computer, which records it; "
                            + "nothing is recorded on the camera, except what the link cannot take at that moment",
                    e_adapter_bool_yesno, config, "recording_stream_enable", true);
            po_recording_stream.setIdleOnlyChange(true);
            map.put(MMS_PROPID_RECORDING_STREAM_ENABLE, po_recording_stream);

            // Not restricted to idle. getTelemetryData reads config.getUseInternalGpsImu() on
            // every cycle, so a change takes effect on the next report.
            ReflectionFieldProperty<Boolean> po_internal_gps_imu = new ReflectionFieldProperty<>(MMS_PROPID_INTERNAL_GPS_IMU, "Internal GPS/IMU", "", e_adapter_bool_on, config, "use_internal_gps_imu", true);
            mms_prop_internal_gps_imu = po_internal_gps_imu;
            map.put(MMS_PROPID_INTERNAL_GPS_IMU, po_internal_gps_imu);

            // turn it off when another source already delivers the triggerbox data
            ReflectionFieldProperty<Boolean> po_smd_pulse_send = new ReflectionFieldProperty<>(MMS_PROPID_SMD_PULSE_SEND, "Send SMD pulses",
                    "Sends an SMD data pulse to the hub for every recorded frame. Turn off when another source "
                            + "already delivers the triggerbox data. The SMD log file of the recording is written either way",
                    e_adapter_bool_on, config, "smd_pulse_send_enable", true);
            mms_prop_smd_pulse_send = po_smd_pulse_send;
            map.put(MMS_PROPID_SMD_PULSE_SEND, po_smd_pulse_send);

            // This property is added to the map later, in the loop over props, together with its
            // stack-rebuild callback.
            ReflectionFieldProperty<Boolean> po_enable_preview = new ReflectionFieldProperty<>(MMS_PROPID_ENABLE_PREVIEW, "Enable preview", "Enables or disables the MMS preview and live streams when the FPS is 7 or lower", e_adapter_bool_yesno, config, "mms_preview_enable", true);
            mms_prop_mms_preview_enable = po_enable_preview;
            po_enable_preview.setIdleOnlyChange(true);

            // The labels are swapped compared with the other switches, so that legacy_graphics =
            // true shows as PTZ Control "Off". The stored field keeps its legacy meaning.
            BooleanAdapter e_adapter_bool_offon = new BooleanAdapter("Off", "On");
            ReflectionFieldProperty<Boolean> po_legacy_graphics = new ReflectionFieldProperty<>(MMS_PROPID_LEGACY_GRAPHICS, "PTZ Control", "Disables live streams and PTZ control and disables graphics processing outside of the SDK. Only recording video and preview JPEG encoding is done", e_adapter_bool_offon, config, "legacy_graphics", true);
            mms_prop_legacy_graphics = po_legacy_graphics;
            po_legacy_graphics.setIdleOnlyChange(true);

            ReflectionFieldProperty<Boolean> po_gps_age_check = new ReflectionFieldProperty<>(MMS_PROPID_GPS_AGE_CHECK,
                    "GPS Age Check", "Configures the camera to wait for the external gps source to be available in the video application", e_adapter_bool_on, config, "gps_age_check_enable", true);
            mms_prop_gps_age_check_enable = po_gps_age_check;
            po_gps_age_check.setIdleOnlyChange(true);
            map.put(MMS_PROPID_GPS_AGE_CHECK, po_gps_age_check);

            EnumAdapter<PreferredGPSSource> e_adapter_gps_source = new EnumAdapter<>(PreferredGPSSource.class);
            ReflectionFieldProperty<PreferredGPSSource> po_preferred_gps_source = new ReflectionFieldProperty<>(MMS_PROPID_PREFERRED_GPS_SOURCE, "Preferred GPS Source", "Source of data that gets picked in case there is more than one", e_adapter_gps_source, config, "preferred_gps_source", true);
            po_preferred_gps_source.setIdleOnlyChange(true);
            map.put(MMS_PROPID_PREFERRED_GPS_SOURCE, po_preferred_gps_source);


            // Both frame-log switches may only change while idle and are grouped under the Files
            // category.
            ReflectionFieldProperty<Boolean> po_framelog_encoded_enable = new ReflectionFieldProperty<>(MMS_PROPID_FRAMELOG_ENCODED_ENABLE, "Encoded frame log", "Enables or disables creation of the encoded frame log file", e_adapter_bool_on, config, "frame_file_encoded_enable", true);
            mms_prop_framelog_encoded_enable = po_framelog_encoded_enable;

            ReflectionFieldProperty<Boolean> po_framelog_source_enable = new ReflectionFieldProperty<>(MMS_PROPID_FRAMELOG_SOURCE_ENABLE, "Source frame log", "Enables or disables creation of the camera frame log file", e_adapter_bool_on, config, "frame_file_source_enable", true);
            mms_prop_framelog_source_enable = po_framelog_source_enable;

            PropertyBase<?>[] file_properties = new PropertyBase[]{po_framelog_encoded_enable, po_framelog_source_enable};
            for (PropertyBase<?> prop : file_properties)
            {
                prop.setIdleOnlyChange(true);
                prop.setCategory(MMS_PROPCAT_FILES);
                map.put(prop.getId(), prop);
            }

            // Preview enable and legacy graphics both change which pipeline RecorderService
            // builds, so after the value is stored either one rebuilds the stack and refreshes the
            // PTZ properties.
            PropertyBase<?>[] props = new PropertyBase[]{po_enable_preview, po_legacy_graphics};
            for (PropertyBase<?> p : props)
            {
                map.put(p.getId(), p);
                p.setCallbacks(new PropertyBase.Callbacks()
                {
                    @Override
                    public void valueChanged(String old_value, String new_value)
                    {
                        updateGraphicsAndVideoStack();
                    }

                    @Override
                    public void beforeChangeValue(String old_value, String new_value)
                    {

                    }
                });
            }
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Exposes the whole worker config to the hub as one serializable config file, stored under
     * that file's own id.
     */
    private void setupConfigFiles()
    {
        Map<String, IConfigFile> map = config_files.getMap();

        IConfigFile file = new SerializableMMSConfigFile(config);
        map.put(file.getId(), file);
    }

    /**
     * Closes every stream and logs any failure, so one broken stream does not stop the others from
     * closing. The list itself is left as it is.
     */
    public void disposeStreams()
    {
        Logger.debug(logtag, "Disposing SmartPano live streams");

        for (Stream stream : video_streams)
        {
            StreamConfig config = stream.getConfig();
            try
            {
                Logger.debug(logtag, "Disposing stream " + config.getStreamUrl());
                stream.close();
            }
            catch (Exception ex)
            {
                Logger.error(logtag, "Got exception on live stream disposal: " + ex.getMessage());
            }
        }
    }

    /**
     * Creates live streams only when the service allows it and no local recording is competing for
     * frames. Each enabled stream is set up, given the recorder's frame times, attached to the
     * shared cropper, and, if configured, linked to PTZ control and a metadata source.
     */
    private void setupStreams()
    {
        if (!recorderService.getShouldAllowStreams())
        {
            Logger.debug(logtag, "Not setting up live streams since we need all the performance we can get at this moment");
            return;
        }

        // Live streams cost the local recording frames, so next to an enabled recording they only run
        // when that is explicitly allowed.
        if (config.getEnableRecording() && !config.getAllowStreamWhileRecording())
        {
            // any_enabled only decides whether to warn; the method returns either way, so no
            // stream starts while recording is enabled without the explicit allowance.
            boolean any_enabled = false;
            for (StreamConfig sc : config.getVideoStreams())
                any_enabled |= sc.getIsEnabled();

            if (any_enabled)
                Logger.warning(logtag, "Live streams are not started while local recording is enabled: "
                        + "together they cost the recording about 20 % of its frames (Mantis #1109). "
                        + "Disable recording or set allow-stream-while-recording to use them.");

            return;
        }

        Logger.debug(logtag, "Setting up SmartPano streams");

        for (StreamConfig stream_config : config.getVideoStreams())
        {
            if (!stream_config.getIsEnabled())
                continue;

            // Defaults are filled in before the URL is read, so the log line and the Stream both
            // see the completed values. This changes the StreamConfig objects held by the config.
            stream_config.fillBlanksWithDefaults();
            String target = stream_config.getStreamUrl();

            Logger.debug(logtag, "Setting up stream " + target);

            try
            {
                // setup() runs first so the stream exists before the frame-time resolver and the
                // cropper are attached to it.
                Stream stream = new Stream(stream_config);
                stream.setup();
                // stream frames get their frame times from the recorder
                stream.setFrameTimeResolver(recorderService::lookupFrameMeta);
                stream.attachToCropper(recorderService.getSurfaceCropper());

                if (stream_config.getEnablePTZ())
                {
                    // A stream configured for PTZ may still create no node; then it is only logged
                    // and the stream still starts, without PTZ.
                    SmartPanoPTZNode ptz_node = stream.getPTZNode();
                    if (ptz_node != null)
                        ptz_controller.registerNode(ptz_node);
                    else
                        Logger.error(logtag, "Cannot register PTZ node for stream as the stream did not create a PTZ node. Please check the configuration values for the stream!");
                }

                // A stream without a metadata encoder skips the source selection entirely.
                IMetadataEncoder meta = stream.getMetadataEncoder();
                if (meta != null)
                {
                    MetadataSource metadata_source = stream_config.getMetadataSource();
                    switch (metadata_source)
                    {
                        case AndroidBroadcast:
                        {
                            // A single broadcast receiver is shared. Each stream adds its own
                            // encoder updater as an observer, so one broadcast reaches every such
                            // stream.
                            if (meta_receiver_broadcast == null)
                                meta_receiver_broadcast = new BroadcastMetadataReceiver(recorderService.getApplicationContext());

                            meta_receiver_broadcast.observable.registerObserver(new BroadcastMetadataEncoderUpdater(meta));
                            break;
                        }
                        case InternalSensors:
                        {
                            boolean gps = true;
                            boolean imu = true;
                            boolean cameradata = true;

                            // The internal provider is built once, with GPS, IMU and camera data
                            // all on, and always writes into the tee. Later streams only add their
                            // encoder to that tee.
                            if (meta_receiver_internal == null)
                            {
                                meta_receiver_internal = new AndroidMetadataProvider(recorderService.getApplicationContext(), gps, imu, cameradata);
                                meta_receiver_internal.setMetadataEncoder(meta_tee_internal);
                            }

                            meta_tee_internal.addMetaEncoder(meta);
                            break;
                        }
                        case None:
                        {
                            Logger.debug(logtag, "Not attaching stream to metadata source due to explicit choice!");
                            break;
                        }
                        default:
                        {
                            Logger.error(logtag, "Not attaching stream to metadata source due to configuration issue!");
                            break;
                        }
                    }
                }

                // A stream is added only when all the steps above succeeded. A failed stream is
                // logged and skipped, and the loop continues with the next configuration.
                video_streams.add(stream);
            }
            catch (Exception ex)
            {
                Logger.error(logtag, "Got exception while setting up " + target + "! " + ex.getMessage());
            }
        }
    }

    public SmartPanoPTZNode getPTZNode()
    {
        return mms_preview_ptz_node;
    }

    /**
     * Sends zoom, then shift X and shift Y, to the recorder's MMS preview, always as one complete
     * set.
     */
    private void onPTZChanged()
    {
        float factor = mms_prop_ptz_zoom_factor.getValue();
        float shift_x = mms_prop_ptz_shift_x.getValue();
        float shift_y = mms_prop_ptz_shift_y.getValue();
        recorderService.updateMMSPreviewPTZ(factor, shift_x, shift_y);
    }

    /**
     * Passes the enum's value field to the SDK, so the stored property and the camera stay in step
     * from the next frame on.
     */
    private void onIsoChanged(IsoValue oldValue, IsoValue newValue)
    {
        PilotSDK.setISO(newValue.value);
    }

    private void onWhiteBalanceChanged(WhiteBalance oldValue, WhiteBalance newValue)
    {
        PilotSDK.setWhiteBalance(newValue.value);
    }

    private void onStitchingDistanceChanged(StitchingDistance oldValue, StitchingDistance newValue)
    {
        PilotSDK.setStitchingDistance(newValue.value, 0.9f);
    }

    private void onExposureChanged(Integer oldValue, Integer newValue)
    {
        PilotSDK.setExposureCompensation(newValue);
    }

    /**
     * Stitching on or off changes the preview layout, so the recorder re-initialises its preview
     * parameters; whether new recordings are per camera is decided in createRecording.
     */
    private void onUseStitchingChanged(Boolean oldValue, Boolean newValue)
    {
        recorderService.initPreviewParameter();
    }

    private void onVideoFormatChanged(VideoFormat oldValue, VideoFormat newValue)
    {
        // 1000 * 60 keeps the message in telemetry for 60 000 ms; after that, take() in
        // addHubMessages no longer returns it.
        scheduleHubMessage(SystemStatus.FullyFunctional, 1000 * 60, String.format("Changed video format from %s to %s", oldValue, newValue));
    }


    /**
     * Restarts the app by scheduling MainActivity for 500 ms from now and then ending the process.
     * The alarm must be set before System.exit, because nothing runs after it.
     */
    private void restartSelf()
    {
        Logger.debug(logtag, "Triggering worker restart");
        Context ctx = recorderService.getApplicationContext();

        // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, so repeated
        // restarts never leave more than one launch scheduled.
        PendingIntent mPendingIntent = PendingIntent.getActivity(ctx, 43962, new Intent(ctx, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
        System.exit(0);
    }

    /**
     * Cycles the satellite apps and then always restarts this app, even when cycling failed. The
     * failure is reported to the hub as Critical first.
     */
    private void onRestartApps()
    {
        Logger.debug(logtag, "Got request to restart apps");
        Logger.debug(logtag, "First restarting satellite apps");

        try
        {
            SatelliteApps apps = new SatelliteApps(recorderService.getApplicationContext());
            apps.stopSatelliteApps();
            apps.startSatelliteApps();
        }
        catch (Exception ex)
        {
            String message = "Got exception while restarting satellite apps: " + ex.toString();

            try
            {
                // If this report cannot be sent, the failure is logged and the app still restarts.
                hub.sendTelemetry(new Telemetry(SystemStatus.Critical, message));
            }
            catch (Exception e)
            {
                Logger.error(logtag, "Could not report satellite app restart failure: " + e.getMessage());
            }

            Logger.error(logtag, message);
        }

        Logger.debug(logtag, "Restarting self");
        restartSelf();
    }

    @Override
    public String getSubType()
    {
        return "video";
    }

    @Override
    public String getStreamType()
    {
        // Matches sendPreview, which always compresses preview frames to JPEG.
        return "JPEG";
    }

    @Override
    public void pushNMEAData(String data) throws Exception
    {
        // SMD/NMEA text from the hub is handed to the recorder unchanged.
        recorderService.onHubSMD(data);
    }

    @Override
    public PTZController getPTZController()
    {
        return ptz_controller;
    }

    /**
     * Other workers' registrations are ignored by this worker.
     */
    @Override
    public void notifyOfWorkers(IReadOnlyCollection<WorkerRegistration> workers) throws Exception
    {

    }

    /**
     * Light sensor data is ignored; exposure only follows the exposure property.
     */
    @Override
    public void pushLightSensorData(LightSensorData data) throws Exception
    {

    }

    /**
     * A new marker is built from the app's files directory on each call, so its record survives a
     * process restart and is read again by the next app instance.
     */
    private RecordingMarker recordingMarker()
    {
        return RecordingMarker.Companion.of(recorderService.getFilesDir());
    }

    /**
     * Refuses to join a recording that this app had already started before a restart, and marks a
     * recording as started only once a new one really exists.
     */
    @Override
    public void startRecording(RecordingParameters params) throws Exception
    {
        // A recording this app had already started before it restarted is not joined again. See RecordingMarker.
        if (params != null && getCurrentRecording() == null && recordingMarker().alreadyStarted(params.getTimestamp(), params.getLabel()))
        {
            // The name shown is the label, or the timestamp when the label is empty or null. For
            // example, an empty label with timestamp "T" reports "T".
            String name = (params.getLabel() == null || params.getLabel().isEmpty()) ? params.getTimestamp() : params.getLabel();
            // Warns only once per refused name. A second start request for the same recording
            // finds it already in refusedRecording and stays silent.
            if (name != null && !name.equals(refusedRecording))
                Logger.warning(logtag, "Not joining recording " + name + " again: this app had started it before it restarted; "
                        + "this camera records again from the next recording");

            // A null name is stored as "" so that the field stays non-null and telemetry keeps
            // reporting the refusal.
            refusedRecording = (name == null) ? "" : name;
            return;
        }
        // A start that gets past the check ends any earlier refused state.
        refusedRecording = null;

        // only a start that actually created a new recording is marked as started
        Recording before = getCurrentRecording();
        // The base class creates the recording through createRecording and starts it through
        // startRecordingInternal. If it throws, the marker below is never written.
        super.startRecording(params);
        Recording after = getCurrentRecording();

        // Compares object identity: if a recording was already running, before and after are the
        // same object and the marker is left alone; a failed start leaves after null.
        if (params != null && after != null && after != before)
            recordingMarker().started(params.getTimestamp(), params.getLabel());
    }

    @Override
    public void stopRecording() throws Exception
    {
        // a stop also ends the refused state
        try
        {
            super.stopRecording();
        }
        finally
        {
            // In finally, so the refused state is cleared even when the base stop throws.
            refusedRecording = null;
        }
    }

    @Override
    protected void startRecordingInternal(Recording recording) throws Exception
    {
        Log.d(logtag, "Should be starting the recording");
        // Starting and stopping the actual capture belong to RecorderService; this worker only
        // handles hub-side bookkeeping.
        recorderService.startRecording(recording);
    }

    @Override
    protected void abortRecordingInternal(Recording recording) throws Exception
    {
        // release whatever the failed start already opened
        Log.d(logtag, "Start failed; releasing what it opened");
        // Uses the same stop as a normal stop, so anything a partial start opened is closed in the
        // same way.
        recorderService.stopRecording();
    }

    @Override
    protected void stopRecordingInternal(Recording recording) throws Exception
    {
        Log.d(logtag, "Should be stopping the recording");
        recorderService.stopRecording();
    }

    @Override
    protected RecordingType getRecordingType()
    {
        return RecordingType.Video;
    }

    /**
     * Holds queued status texts, each with its own lifetime. take(now) returns the ones to report
     * at that moment.
     */
    private final HubMessages<SystemStatus> hubMessages = new HubMessages<>();

    /**
     * A null status or message is dropped without queuing anything. ms_duration is how long the
     * message stays in the reports, counted from now.
     */
    public void scheduleHubMessage(SystemStatus status, long ms_duration, String message)
    {
        if (message == null || status == null)
            return;

        hubMessages.add(status, message, ms_duration, System.currentTimeMillis());
    }

    /**
     * Each returned message adds a line and raises the telemetry status to at least the message's
     * status.
     */
    private void addHubMessages(Telemetry status)
    {
        for (Pair<SystemStatus, String> value : hubMessages.take(System.currentTimeMillis()))
        {
            status.appendLine(value.getSecond());
            status.escalateStatus(value.getFirst());
        }
    }

    /**
     * Turns a single-plane RGBA image into a JPEG and sends it as the MMS preview. Null images,
     * disabled previews and images with any other plane count are skipped without an error.
     */
    public void sendPreview(Image image)
    {
        if (image == null)
            return;

        if (!getShouldSendPreview())
            return;

        int w = image.getWidth();
        int h = image.getHeight();

        try (ByteArrayOutputStream output = new ByteArrayOutputStream())
        {
            Image.Plane planes[] = image.getPlanes();

            // Only one plane is handled, because its bytes are copied directly into an ARGB_8888
            // bitmap; multi-plane formats such as YUV would need conversion.
            if (planes == null || planes.length != 1)
                return;

            ByteBuffer buffer = planes[0].getBuffer();
            // Rewinds so the copy starts at the first pixel even if the buffer was read before.
            buffer.rewind();

            // A new bitmap is needed when there is none or the size changed; an old one is
            // recycled first to free its pixel memory at once.
            if (previewBitmap == null || previewBitmap.getWidth() != w || previewBitmap.getHeight() != h)
            {
                if (previewBitmap != null)
                    previewBitmap.recycle();

                previewBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }

            // copyPixelsFromBuffer needs at least width * height * 4 bytes; a 1920 x 960 frame
            // needs 7 372 800.
            previewBitmap.copyPixelsFromBuffer(buffer);
            // Compression quality comes from the config, as a 0..100 percentage.
            previewBitmap.compress(Bitmap.CompressFormat.JPEG, config.getPreviewQualityPercentage(), output);

            // The bitmap is freed after every frame, so the next frame always creates a new one.
            previewBitmap.recycle();
            previewBitmap = null;

            // Wraps the finished array; its capacity equals the JPEG length, which is passed on as
            // the size to send.
            ByteBuffer compressed = ByteBuffer.wrap(output.toByteArray());
            sendPreview(compressed, compressed.capacity());
        }
        catch (Exception ex)
        {
            // Any failure only drops this frame; the next frame tries again.
            Logger.error(logtag, "Got error while creating MMS preview! " + ex.getMessage());
        }
    }

    @Override
    protected Recording createRecording(RecordingParameters params) throws IOException
    {
        // Uses the current video format, and records individual cameras when stitching is off (the
        // flag passed is the inverse of use_stitching).
        return new SmartPanoRecording(params, config, mms_prop_video_format.getValue(), !mms_prop_use_stitching.getValue());
    }

    /**
     * Adds stream counters only when at least one stream is running, summed over all streams. For
     * example, two streams with 100 and 150 frames report 250.
     */
    private void addStreamTelemetry(Telemetry result)
    {
        if (video_streams.isEmpty())
            return;

        long overall_frames = 0;
        long overall_frames_without_frametime = 0;
        for (Stream stream : video_streams)
        {
            overall_frames += stream.getStreamedFrames();
            overall_frames_without_frametime += stream.getFramesWithoutFrameTime();
        }

        result.addEntry("Stream frames", Long.toString(overall_frames));
        result.addEntry("Stream frames without Evt1Time", Long.toString(overall_frames_without_frametime));
    }

    /**
     * The fix string is always reported. Position, speed and quality are added only when it
     * contains "ok" in any letter case.
     */
    private void addInternalGPSImuTelemetry(Telemetry result)
    {
        result.addEntry("GPS fix", Globals.gpsString);
        if (Globals.gpsString.toLowerCase().contains("ok"))
        {
            result.addEntry("Speed", Double.toString(Globals.currentNMEA.speed));
            result.addEntry("Heading", Double.toString(Globals.currentNMEA.heading));
            result.addEntry("Longitude", Double.toString(Globals.currentNMEA.longitude));
            result.addEntry("Latitude", Double.toString(Globals.currentNMEA.latitude));
            result.addEntry("Quality", Integer.toString(Globals.currentNMEA.quality));
            result.addEntry("Satellites", Integer.toString(Globals.currentNMEA.number_of_sattelites));
            result.addEntry("HDOP", Double.toString(Globals.currentNMEA.hdop));
        }
    }

    /**
     * Reports satellite counts from the last NF message and from the last broadcast set; each
     * entry is added only when its source has a value.
     */
    private void addExternallyBroadcastedGPSTelemetry(Telemetry result)
    {
        NFMessage nf_message = recorderService.getLast_nf_message();
        BroadcastMetadataReceiver.AggregateBroadcastMetadatataSet bc_set = recorderService.getLast_broadcast_agg_set();

        if (nf_message != null)
        {
            result.addEntry("NF Satellites", nf_message.getNumberOfSatellites());
        }

        if (bc_set != null)
        {
            Integer bc_num_sats = bc_set.getSatelliteCount();
            if (bc_num_sats != null)
                result.addEntry("Satellites", bc_num_sats);
        }
    }

    @Override
    protected boolean getExposeRecordingRootProperty()
    {
        return true;
    }

    @Override
    protected boolean requestsDedicatedTelemetryThread()
    {
        return true;
    }

    @Override
    protected String getDefaultCorrectionType()
    {
        return "smartpano";
    }

    /**
     * Builds one telemetry report. It adds stream counters, base and recorder data, storage and
     * system state, hub messages, the refused-recording notice, device figures and GPS, and
     * finally write-speed checks while recording. Status only ever escalates, so any Critical step
     * decides the overall result.
     */
    @Override
    protected void getTelemetryData(Telemetry result)
    {
        // Stream counters go in before the base and recorder data.
        addStreamTelemetry(result);

        super.getTelemetryData(result);
        recorderService.getTelemetryData(result);

        // With the internal GPS/IMU, each telemetry cycle also triggers the GPS tagger.
        if (config.getUseInternalGpsImu())
            Globals.gpsTagger.send_trigger();

        // The config path is resolved to the actual storage root before it is checked and
        // reported.
        String recording_root = StorageRoot.INSTANCE.resolve(config.getRecordingRootPath());

        // Updates the global system status fields and returns the storage type. The Error type is
        // passed on to watchStorage below.
        StorageRoot.Type recording_target_type = Status.Companion.updateSystemStatus(recording_root, recorderService.videoOnCamera());
        if (!Globals.systemStatusMessage.isEmpty())
            result.appendLine(Globals.systemStatusMessage);

        result.escalateStatus(SystemStatus.fromInt(Globals.systemStatus));

        // NB: do not try to fallback to other storage here!
        String unavailable = recorderService.watchStorage("telemetry", recording_target_type == StorageRoot.Type.Error);
        // A non-null result names the storage that was lost. It is reported as Critical in both
        // telemetry and the log.
        if (unavailable != null)
        {
            result.appendLine("STORAGE LOST! " + unavailable);
            result.escalateStatus(SystemStatus.Critical);
            Logger.error(logtag, "STORAGE LOST! " + unavailable);
        }

        Recording recording = getCurrentRecording();

        // Queued hub messages are added after the storage checks, whatever the recording state.
        addHubMessages(result);

        // report a refused recording for as long as nothing records
        String rejected = refusedRecording;
        // Only shown while nothing is recording; once a new recording starts or a stop arrives,
        // startRecording or stopRecording clears the field.
        if (rejected != null && recording == null)
        {
            result.appendLine("Not recording: the app restarted during recording " + rejected + "; "
                    + "stop it and start a new recording to record with this camera again");
            result.escalateStatus(SystemStatus.Critical);
        }

        result.addEntry("CPU Temp", Float.toString(Globals.CPUTemp) + "°C");
        result.addEntry((Globals.batCharge) ? "Charging" : "Discharging", Integer.toString(Globals.batLevel) + "%");
        result.addEntry("Battery Temperature", Integer.toString(Globals.batTemperature) + "°C");
        result.addEntry("Num Recordings", Integer.toString(Globals.numRecordings));
        result.addEntry("recording", Boolean.toString(Globals.recording));
        result.addEntry("Storage Path", recording_root);
        result.addEntry("Storage Type", Globals.storageType);
        result.addEntry("Storage In Use", Integer.toString(Globals.diskUsagePercentage) + "%");
        result.addEntry("Storage Available", Integer.toString(Globals.diskRemainPercentage) + "%");
        result.addEntry("Shutterspeed microseconds", Integer.toString(Status.Companion.shutterspeed()));

        // Filled from the configured framerate only when an earlier step in this report has not
        // already added a measured Input FPS.
        if (!result.hasEntry("Input FPS"))
            result.addEntry("Input FPS", Float.toString(config.getFramerate().getActualFPS()));

        if (config.getUseInternalGpsImu())
            addInternalGPSImuTelemetry(result);
        else
            addExternallyBroadcastedGPSTelemetry(result);

        // Write checks run only for an active recording with recording enabled and outside the GPS
        // wait, when no data is expected yet.
        if (recording != null && config.getEnableRecording() && !recorderService.isInGpsWait())
        {
            try
            {
                long recording_size;
                long streamed = recorderService.streamedRecordingBytes();
                // A negative value means the recording is not streamed; the size is then taken
                // from the local files.
                if (streamed >= 0) // streamed to the hub; otherwise the size on the local disk
                    recording_size = streamed;
                else
                    recording_size = ((SmartPanoRecording) recording).calculateCurrentSize();

                stats_recording_size.registerMeasurement(recording_size);

                long window_delta;
                long window_duration_micros;

                if (!stats_recording_size.isEmpty())
                {
                    window_delta = stats_recording_size.getWindowMinMaxDelta(true);
                    window_duration_micros = stats_recording_size.getWindowDurationMicros();
                }
                else
                {
                    window_delta = 0;
                    window_duration_micros = 0;
                }

                // Bytes per second equals the window delta divided by its duration in seconds; 50
                // 000 000 bytes over 10 000 000 µs gives 5 000 000 B/s. With a zero duration, 0/0
                // gives NaN, which the long cast below turns into 0 and which fails the <= 0 test.
                double writing_speed_per_second = window_delta / ((double) window_duration_micros * 0.000001);

                result.addEntry("Writing speed", MathUtils.diskSpaceToStringShort((long) writing_speed_per_second));

                result.addEntry("Recording File Size", MathUtils.diskSpaceToStringShort(recording_size));

                // Stale means the first size check was stamped and at least 3000 ms have passed
                // since then.
                boolean is_stale = Globals.lastRecordingFileSizeCheck > 0 && TimeUtil.Companion.hasElapsed(3000, Globals.lastRecordingFileSizeCheck);

                // An empty recording first stamps the check time; once that stamp is 3 seconds
                // old, the recording is stopped through the hub and reported as Critical.
                if (recording_size == 0)
                {
                    if (is_stale)
                    {
                        hub.stopRecording();

                        result.appendLine("Recording is empty! Please check the system!");
                        result.escalateStatus(SystemStatus.Critical);
                    }
                    else if (Globals.lastRecordingFileSizeCheck == 0)
                        Globals.lastRecordingFileSizeCheck = System.currentTimeMillis();
                }
                else
                {
                    // A recording that has data but did not grow across the window is reported as
                    // Critical once the check is stale.
                    if (is_stale && writing_speed_per_second <= 0)
                    {
                        result.appendLine("No video data was written for three seconds or more");
                        result.escalateStatus(SystemStatus.Critical);
                    }
                }
            }
            catch (Exception ex)
            {
                // A failure here loses only the speed entries; the rest of the report is still
                // sent.
                Logger.error(logtag, "Got exception while adding recording speed telemetry! " + ex.getMessage());
            }
        }
    }



    /**
     * Applies a configuration update and then restarts the app instead of rebuilding in place. It
     * stops any recording, copies the reloaded format, framerate and resolution into the live
     * config, reports those three settings back and schedules the restart.
     */
    @Override
    public void updateConfiguration(ConfigurationUpdate[] values, ConfigurationUpdateResponse response)
    {
        Logger.debug(logtag, "Got request to update " + values.length + " configuration files");
        Logger.debug(logtag, "Calling base configuration update mechanism");

        // The base update runs first and writes the new files, which are then read back below.
        super.updateConfiguration(values, response);

        // A running recording is stopped before the restart; a failed stop is logged as possible
        // corruption, and the update continues anyway.
        if (getCurrentRecording() != null)
        {
            Logger.debug(logtag, "Attempting to stop active recording");
            try
            {
                stopRecording();
            }
            catch (Exception ex)
            {
                Logger.error(logtag, "Failed to properly stop active recording! Recording may have gotten corrupted! " + ex.getMessage());
            }
        }

        try
        {
            // Reloads from the file the config came from, and copies only these three values into
            // the live object that the properties are bound to.
            SmartPanoVideoWorkerConfig loaded_config = SmartPanoVideoWorkerConfig.load(config.getLoadedFilePath(), SmartPanoVideoWorkerConfig.class);
            config.setOutputVideoFormat(loaded_config.getOutputVideoFormat());
            config.setFramerate(loaded_config.getFramerate());
            config.setVideoResolution(loaded_config.getVideoResolution());
        }
        catch (IOException e)
        {
            Logger.error(logtag, "Got exception while attempting to load updated configuration! " + e.getMessage());
        }

        // The three settings just reloaded are reported in the response so the hub sees their
        // current values.
        response.addSetting(mms_prop_video_format);
        response.addSetting(mms_prop_sp_framerate);
        response.addSetting(mms_prop_sp_resolution);

        // do not update our stack dynamically: just restart ourselves
        try
        {
            hub.sendTelemetry(new Telemetry(SystemStatus.Critical, "Video app will restart in five seconds"));
        }
        catch (IOException e)
        {
            // If the warning cannot be sent, the failure is logged and the restart is still
            // scheduled, so the new configuration takes effect.
            Logger.error(logtag, "Could not announce the restart: " + e.getMessage());
        }

        // Posted on the main looper after 5000 ms, so this method returns and the response can go
        // out before restartSelf ends the process.
        new Handler(Looper.getMainLooper()).postDelayed(this::restartSelf, 5 * 1000);
    }
}
