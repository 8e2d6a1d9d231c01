/*
 * Holds the settings a worker uses to reach and identify itself to the MMS server, with every
 * field except the config URL preset to a default so a new instance is usable before anything is
 * loaded. Getters and setters map one-to-one onto private fields. A few setters check their input:
 * a null endpoint and a negative telemetry interval are rejected, and the transport type is never
 * handed out as null.
 */
package nl.zendefen.mms.configuration;

import java.util.Objects;

import nl.zendefen.core.utils.json.SerializableBase;
import nl.zendefen.mms.configuration.enums.TransportType;

/**
 * Configuration for the MMS implementation.
 */
public class MMSConfiguration extends SerializableBase {
    private static final String logtag = "MMSConfiguration";
    /**
     * Has no default, so getMMSConfigUrl returns null until a URL is set.
     */
    private String mms_config_url;
    /**
     * Defaults to SocketIO. If the field is ever null, getMMSTransportType restores SocketIO when
     * it is read.
     */
    private TransportType mms_transport_type = TransportType.SocketIO;
    private String mms_endpoint = "http://localhost:3000";
    private String mms_worker_id = "worker1";
    private String mms_worker_display_name = "Worker1";
    private String mms_worker_group_id = "A";
    private boolean mms_autosave_config = true;
    /**
     * The interval fields are boxed Integers while their accessors use int, so values are unboxed
     * on read and autoboxed on write.
     */
    private Integer mms_telemetry_interval_millis = 1000;
    private Integer mms_preview_interval_millis = 1000;
    private Integer mms_http_proxy_timeout_millis = 10000;

    /**
     * Gets the MMS server endpoint.
     */
    public String getMMSEndpoint() {
        return mms_endpoint;
    }

    /**
     * Sets the MMS server endpoint.
     */
    public void setMMSEndpoint(String endpoint) {
        // A null endpoint throws NullPointerException before the assignment, so the previous
        // endpoint is kept.
        mms_endpoint = Objects.requireNonNull(endpoint);
    }

    /**
     * Gets the MMS worker identity.
     */
    public String getMMSWorkerId() {
        return mms_worker_id;
    }

    /**
     * Sets the MMS worker identity.
     */
    public void setMMSWorkerId(String id) {
        mms_worker_id = id;
    }

    /**
     * Gets the MMS worker display name.
     */
    public String getMMSDisplayName() {
        return mms_worker_display_name;
    }

    /**
     * Sets the MMS worker display name.
     */
    public void setMMSDisplayName(String name) {
        mms_worker_display_name = name;
    }

    /**
     * Gets the group identifier of this worker.
     */
    public String getMMSWorkerGroupId() {
        return mms_worker_group_id;
    }

    /**
     * Sets the group identifier of this worker.
     */
    public void setMMSWorkerGroupId(String name) {
        mms_worker_group_id = name;
    }

    /**
     * Gets the MMS telemetry push interval (ms).
     */
    public int getMMSTelemetryIntervalMillis() {
        return mms_telemetry_interval_millis;
    }

    /**
     * Sets the MMS telemetry push interval (ms).
     */
    public void setMMSTelemetryIntervalMillis(int interval) {
        // Zero is accepted and only negative values are rejected; for example -1 throws
        // IllegalArgumentException and leaves the old interval in place.
        if (interval < 0) {
            throw new IllegalArgumentException("Telemetry interval millis cannot be set lower than zero!");
        }
        mms_telemetry_interval_millis = interval;
    }

    /**
     * Gets the MMS configuration URL.
     */
    public String getMMSConfigUrl() {
        return mms_config_url;
    }

    /**
     * Sets the MMS configuration URL.
     */
    public void setMMSConfigUrl(String url) {
        mms_config_url = url;
    }

    /**
     * Gets whether the workerclient should automatically save updated configuration files
     * to disk.
     */
    public boolean getAutoSaveConfigFile() {
        return mms_autosave_config;
    }

    /**
     * Sets whether the workerclient should automatically save updated configuration files
     * to disk.
     */
    public void setAutoSaveConfigFile(boolean enabled) {
        mms_autosave_config = enabled;
    }

    /**
     * Gets the MMS preview push interval (ms).
     */
    public int getMMSPreviewIntervalMillis() {
        return mms_preview_interval_millis;
    }

    /**
     * Sets the MMS preview push interval (ms).
     */
    public void setMMSPreviewIntervalMillis(int interval) {
        mms_preview_interval_millis = interval;
    }

    /**
     * Gets the MMS worker transport type.
     */
    public TransportType getMMSTransportType() {
        // The null case is written back into the field, so later calls skip this branch and return
        // the stored SocketIO.
        if (mms_transport_type == null) {
            mms_transport_type = TransportType.SocketIO;
        }
        return mms_transport_type;
    }

    /**
     * Sets the MMS worker transport type.
     */
    public void setMMSTransportType(TransportType type) {
        // Null resets the field to SocketIO instead of being stored; for example
        // setMMSTransportType(null) followed by getMMSTransportType() returns SocketIO.
        mms_transport_type = type == null ? TransportType.SocketIO : type;
    }

    /**
     * Gets the MMS http proxy timeout (ms).
     */
    public int getHttpProxyTimeoutMillis() {
        return mms_http_proxy_timeout_millis;
    }

    /**
     * Sets the MMS http proxy timeout (ms).
     */
    public void setHttpProxyTimeoutMillis(int timeoutMillis) {
        mms_http_proxy_timeout_millis = timeoutMillis;
    }
}
