/*
 * Collects the event name strings exchanged with the hub. The EVENTID_IN_ prefix marks names the
 * worker receives and EVENTID_OUT_ marks names it sends. Several constants share one string, so a
 * name alone does not always show which constant it came from.
 */
package nl.zendefen.mms.core.protocol;

/**
 * List of event name constants used in protocol communication.
 */

public class EventNames {

    // #region Constants

    public static final String EVENTID_IN_ACTION = "action";
    public static final String EVENTID_IN_BROADCAST_WORKERS = "broadcast_workers";
    /**
     * The HTTP request and response names are the same strings as their OUT counterparts.
     */
    public static final String EVENTID_IN_HTTP_REQUEST = "http_request";
    public static final String EVENTID_IN_HTTP_RESPONSE = "http_response";
    public static final String EVENTID_IN_LIGHTSENSOR = "light_sensor";
    public static final String EVENTID_IN_NMEA_DATA = "hub_push_nmea_data";
    /**
     * Preview start and stop also use the same strings as their OUT counterparts.
     */
    public static final String EVENTID_IN_PREVIEW_START = "start_preview";
    public static final String EVENTID_IN_PREVIEW_STOP = "stop_preview";
    /**
     * The PTZ names carry no PTZ prefix, so get_status, stop and the move and preset names have no
     * feature tag.
     */
    public static final String EVENTID_IN_PTZ_GET_STATUS = "get_status";
    public static final String EVENTID_IN_PTZ_MOVE_ABSOLUTE = "move_absolute";
    public static final String EVENTID_IN_PTZ_MOVE_CONTINUOUS = "move_continuous";
    public static final String EVENTID_IN_PTZ_MOVE_RELATIVE = "move_relative";
    /**
     * Same string as EVENTID_IN_RECORDING_STOP, so a PTZ stop and a recording stop cannot be told
     * apart by name alone.
     */
    public static final String EVENTID_IN_PTZ_MOVE_STOP = "stop";
    public static final String EVENTID_IN_PTZ_PRESET_GOTO = "preset_goto";
    public static final String EVENTID_IN_PTZ_PRESET_REMOVE = "preset_remove";
    public static final String EVENTID_IN_PTZ_PRESET_SET = "preset_set";
    /**
     * Also the string of EVENTID_OUT_RECORDING_START; recording stop likewise matches
     * EVENTID_OUT_RECORDING_STOP.
     */
    public static final String EVENTID_IN_RECORDING_START = "start";
    public static final String EVENTID_IN_RECORDING_STOP = "stop";
    /**
     * The incoming RTK proxy names all begin with rtk_, and the outgoing status name is
     * rtk_status.
     */
    public static final String EVENTID_IN_RTK_PROXY_CONFIGURE_REQ = "rtk_configure_req";
    public static final String EVENTID_IN_RTK_PROXY_CONFIGURE_RESP = "rtk_configure_resp";
    public static final String EVENTID_IN_RTK_PROXY_SEND_CORRECTIONS = "rtk_send_correction_data";
    public static final String EVENTID_IN_RTK_PROXY_SEND_GPS = "rtk_send_gps_data";
    public static final String EVENTID_IN_RTK_PROXY_STATUS_UPDATE = "rtk_status_update";
    public static final String EVENTID_IN_SHUTDOWN = "shutdown";
    public static final String EVENTID_IN_UPDATE_CONFIGURATION = "update_configuration";
    public static final String EVENTID_IN_WORKER_RECEIVE_SETTING = "worker_receive_setting";
    public static final String EVENTID_OUT_CONFIGURATION_UPDATE_RESPONSE = "update_configuration_response";
    public static final String EVENTID_OUT_EVENT = "worker_event";
    public static final String EVENTID_OUT_HTTP_REQUEST = "http_request";
    public static final String EVENTID_OUT_HTTP_RESPONSE = "http_response";
    public static final String EVENTID_OUT_PREVIEW_START = "start_preview";
    public static final String EVENTID_OUT_PREVIEW_STOP = "stop_preview";
    public static final String EVENTID_OUT_RECORDING_START = "start";
    public static final String EVENTID_OUT_RECORDING_STOP = "stop";
    public static final String EVENTID_OUT_REGISTER = "register";
    public static final String EVENTID_OUT_RTK_STATUS = "rtk_status";
    public static final String EVENTID_OUT_SMD = "smd";
    public static final String EVENTID_OUT_TRIGGER_DATA_PULSE = "triggerbox_data_pulse";
    public static final String EVENTID_OUT_UNREGISTER = "unregister";
    public static final String EVENTID_OUT_WORKER_PUSH_PREVIEW = "worker_push_preview";
    public static final String EVENTID_OUT_WORKER_PUSH_TELEMETRY = "worker_push_telemetry";

    // #endregion

    // #region Constructors

    /// Private constructor to prevent object being created. Only static constants are used in this class.
    private EventNames() {

    }

    // #endregion

}
