/*
 * Turns device, worker and protocol objects into nested maps and lists of plain values, the JSON
 * shapes sent to the MMS hub. Each method fills a map supplied by the caller rather than returning
 * a new one, so several encodings can be merged into one packet. encodeWorker builds on
 * encodeDevice, which nests settings, previews, actions and PTZ nodes by calling the smaller
 * encoders once per element. Optional parts are usually left out when absent or empty, but the
 * exact rule differs from key to key.
 */
package nl.zendefen.mms.core.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.mms.core.IAction;
import nl.zendefen.mms.core.IActionParameters;
import nl.zendefen.mms.core.IConfigFile;
import nl.zendefen.mms.core.IDevice;
import nl.zendefen.mms.core.IPreviewInfo;
import nl.zendefen.mms.core.IProperty;
import nl.zendefen.mms.core.IWorker;
import nl.zendefen.mms.core.IWorkerEvent;
import nl.zendefen.mms.core.protocol.datastructures.PreviewRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.datastructures.TelemetryEntry;
import nl.zendefen.mms.core.protocol.enums.ActionDataFormat;
import nl.zendefen.mms.core.protocol.enums.ActionType;
import nl.zendefen.mms.core.protocol.enums.MMSCapability;
import nl.zendefen.mms.core.workerextensions.http.IHttpProxyConfigProvider;
import nl.zendefen.mms.core.workerextensions.ptz.IPTZNode;
import nl.zendefen.mms.core.workerextensions.ptz.IPTZPreset;
import nl.zendefen.mms.core.workerextensions.ptz.PTZController;

/**
 * Helper class to assist in encoding protocol objects into JSON data
 * structures that can be sent to the MMS hub.
 */

public class Encoder {

    // #region Static

    /// Encode an IActionParameters instance into a JSON data structure for
    /// use over the MMS protocol.
    ///
    /// @param parameters the action description object to use as reference for encoding data.
    /// @param encoded the map to put the encoded data in (JSON structure). The object will be modified in-place, adding any entry found in the action parameter object.
    public static void encodeAction(IActionParameters parameters, Map<String, Object> encoded) {
        // Main fields
        encoded.put("event", parameters.getId());
        encoded.put("name", parameters.getDisplayName());
        encoded.put("description", parameters.getDescription());

        // A missing type is encoded as Default, so the type key is always present.
        ActionType type = parameters.getType();
        if (type == null) {
            type = ActionType.Default;
        }
        encoded.put("type", type.value);

        // Optional fields only sent in case the worker has declared them for this action.
        switch (type) {
            // Only Upload actions carry a format, and only when one is set; every other type omits
            // the key.
            case Upload: {
                ActionDataFormat format = parameters.getFormat();
                if (format != null) {
                    encoded.put("format", format.value);
                }
                break;
            }

            default:
                // Irrelevant.
                break;
        }

        // Extensions are sent as one comma-joined string, e.g. jpg and png become "jpg,png"; null
        // omits the key, while an empty array sends an empty string.
        String[] uploadExtensions = parameters.getAllowedUploadExtensions();
        if (uploadExtensions != null) {
            // Extensions are sent delimited by commas.
            encoded.put("extensions", String.join(",", uploadExtensions));
        }
        // Sent for every action, whatever its type.
        encoded.put("confirmation", parameters.getShouldConfirm());
    }

    /// Encode a Telemetry instance into a JSON data structure for
    /// use over the MMS protocol.
    ///
    /// @param telemetry the Telemetry object to encode as a packet.
    /// @param encoded the map to put the encoded data in (JSON structure). The object will be modified in-place, adding any entry found in the Telemetry object.
    public static void encodeTelemetry(Telemetry telemetry, Map<String, Object> encoded) {
        // Main fields
        encoded.put("message", telemetry.getMessage());
        encoded.put("system_status", telemetry.getStatus().value);

        // Sort all entries based on their desired priority.
        ArrayList<TelemetryEntry> sortedEntries = new ArrayList<TelemetryEntry>();
        // The entries are copied into a new list, so sorting it leaves the order of the telemetry
        // object's own entries untouched.
        for (TelemetryEntry entry : telemetry.getEntries()) {
            sortedEntries.add(entry);
        }
        // Sorts by ascending priority, so lower numbers come first; List.sort is stable, so
        // entries with equal priority keep their original order.
        sortedEntries.sort(new Comparator<TelemetryEntry>() {
            @Override
            public int compare(TelemetryEntry entry1, TelemetryEntry entry2) {
                return entry1.getSortPriority() - entry2.getSortPriority();
            }
        });

        // Telemetry entries
        List<Map<String, Object>> encodedEntries = new ArrayList<Map<String, Object>>();
        for (TelemetryEntry entry : sortedEntries) {
            int priority = entry.getSortPriority();

            // Every entry becomes its own map, with name and value always present.
            HashMap<String, Object> encodedEntry = new HashMap<String, Object>();
            encodedEntry.put("name", entry.getName());
            encodedEntry.put("value", entry.getValue());
            // Integer.MAX_VALUE stands for no priority: such entries sort last and carry no
            // priority key; e.g. priorities 5, MAX_VALUE and 1 are sent in the order 1, 5, then
            // the entry without a key.
            if (priority < Integer.MAX_VALUE) {
                encodedEntry.put("priority", priority);
            }
            String tabName = entry.getTabName();
            // Null and empty tab names are both omitted.
            if (tabName != null && !tabName.isEmpty()) {
                encodedEntry.put("tab_name", tabName);
            }
            encodedEntries.add(encodedEntry);
        }
        // telemetry is always written, as an empty list when there are no entries.
        encoded.put("telemetry", encodedEntries);
    }

    /// Encode an IPreviewInfo instance into a JSON data structure for
    /// use over the MMS protocol.
    ///
    /// @param info the preview description object to use as reference for encoding data.
    /// @param encoded the map to put the encoded data in (JSON structure). The object will be modified in-place, adding any entry found in the preview parameter object.
    public static void encodePreviewInfo(IPreviewInfo info, Map<String, Object> encoded) {
        // Nothing is filtered here, so whatever each getter returns, null included, is written
        // under its key.
        encoded.put("type", info.getType());
        encoded.put("url", info.getUrl());
        encoded.put("codec", info.getCodec());
        encoded.put("name", info.getName());
        encoded.put("resolution", info.getResolution());
        encoded.put("bandwidth", info.getBandwidthKbps());
        encoded.put("push_port", info.getPushPort());
    }

    /// Encode a specific IProperty (setting) instance into a JSON data structure for
    /// use over the MMS protocol.
    ///
    /// @param setting the IProperty object to encode as a packet.
    /// @param encoded the map to put the encoded data in (JSON structure). The object will be modified in-place, adding any entry found in the IProperty object.
    public static void encodeSetting(IProperty setting, Map<String, Object> encoded) {
        // Main fields
        String tabName = setting.getCategory();
        // The setting's id is sent as name, and its category is sent as tab_name only when it is
        // non-empty.
        encoded.put("name", setting.getId());
        encoded.put("display_name", setting.getDisplayName());
        encoded.put("idle_change_only", setting.getIdleOnlyChange());
        encoded.put("prevent_caching", setting.getExcludeFromCache());
        encoded.put("exclude_from_group", setting.getExcludeFromGroup());
        if (tabName != null && !tabName.isEmpty()) {
            encoded.put("tab_name", setting.getCategory());
        }

        // Additional parameters
        IReadOnlyIndexedCollection<String, Object> params = setting.getAdditionalParams();
        Map<String, Object> encodedParams = new HashMap<String, Object>();
        // Every additional parameter is copied under its own key as a string value.
        for (String key : params.getKeys()) {
            encodedParams.put(key, params.getByKey(key));
        }

        // Sanitize read-only entry and add current value
        // Note: we pass the current setting value as string. If null, we pass an empty string explicitly to instruct the hub we ARE sending a (empty) string value.
        encodedParams.put("read_only", Boolean.toString(setting.getIsReadOnly()));
        String value = setting.getStringValue();
        encodedParams.put("value", (value != null) ? value : "");

        // The properties map always holds at least read_only and value.
        encoded.put("properties", encodedParams);
    }

    /**
     * Encode the details of a device into a Map
     * @param device The device to encode
     * @param encoded The map in which to encode to
     */
    public static void encodeDevice(IDevice device, Map<String, Object> encoded) {
        // Check arguments
        Objects.requireNonNull(device);
        // Both arguments are required; a null throws NullPointerException before anything is
        // written.
        Objects.requireNonNull(encoded);

        // Retrieve data from device
        String deviceId = device.getId();
        String deviceName = device.getDisplayName();
        String configUrl = device.getConfigurationUrl();

        // Encode data to map
        encoded.put("id", deviceId);
        encoded.put("display_name", deviceName);
        // The configuration URL is sent only when it is non-empty.
        if (configUrl != null && !configUrl.isEmpty())
            encoded.put("config_url", configUrl);

        // Settings
        List<Map<String, Object>> encodedSettings = new ArrayList<>();
        Iterable<IProperty> settings = device.getProperties();
        for (IProperty setting : settings) {
            HashMap<String, Object> encodedSetting = new HashMap<>();
            encodeSetting(setting, encodedSetting);
            encodedSettings.add(encodedSetting);
        }
        // settings is always present, as an empty list when the device has none, while previews
        // and actions below are omitted when empty.
        encoded.put("settings", encodedSettings);

        // Previews
        List<Map<String, Object>> encodedPreviews = new ArrayList<>();
        Iterable<IPreviewInfo> previews = device.getPreviews();
        for (IPreviewInfo preview : previews) {
            HashMap<String, Object> encodedPreview = new HashMap<>();
            encodePreviewInfo(preview, encodedPreview);
            encodedPreviews.add(encodedPreview);
        }
        if (!encodedPreviews.isEmpty()) {
            encoded.put("previews", encodedPreviews);
        }

        // Actions
        List<Map<String, Object>> encodedActions = new ArrayList<>();
        Iterable<IAction> actions = device.getActions();
        for (IAction action : actions) {
            HashMap<String, Object> encodedAction = new HashMap<>();
            // Each IAction is encoded through encodeAction, which takes it as action parameters.
            encodeAction(action, encodedAction);
            encodedActions.add(encodedAction);
        }
        if (!encodedActions.isEmpty()) {
            encoded.put("actions", encodedActions);
        }

        // PTZ controller
        PTZController ptz = device.getPTZController();
        // ptz_nodes is written whenever a controller exists, even with no nodes; encodeWorker also
        // reads the controller to add the PTZ capability.
        if (ptz != null) {
            List<Map<String, Object>> encodedNodes = new ArrayList<>();
            Iterable<IPTZNode> nodes = ptz.getNodes();
            for (IPTZNode node : nodes) {
                HashMap<String, Object> encodedNode = new HashMap<>();
                encodePTZNode(node, encodedNode);
                encodedNodes.add(encodedNode);
            }
            encoded.put("ptz_nodes", encodedNodes);
        }
    }

    /**
     * Encode recording start parameters to send them to the hub.
     * @param recording the active recording parameters.
     * @param encoded the object in which the output data is encoded.
     */
    public static void encodeRecordingStartParameters(RecordingParameters recording, Map<String, Object> encoded) {
        // Check arguments
        Objects.requireNonNull(recording);
        Objects.requireNonNull(encoded);

        // Encode values into map
        encoded.put("label", recording.getLabel());
        // Label and timestamp are passed through as returned, without conversion.
        encoded.put("timestamp", recording.getTimestamp());
    }

    /**
     * Encode preview start parameters to send them to the hub.
     * @param preview the active preview parameters
     * @param encoded the object in which the output data is encoded.
     */
    public static void encodePreviewStartParameters(PreviewRequestParameters preview, Map<String, Object> encoded) {
        // Check arguments
        Objects.requireNonNull(preview);
        Objects.requireNonNull(encoded);

        // Encode values to map
        encoded.put("width", Integer.toString(preview.getWidth()));
        encoded.put("height", Integer.toString(preview.getHeight()));
        encoded.put("fpx", Integer.toString(preview.getMaxFPS()));
    }

    /**
     * Encode a configuration file description
     * @param configFile Config file definition
     * @param encoded Destination map to encode data in
     */
    public static void encodeConfigFileDefinition(IConfigFile configFile, Map<String, Object> encoded) {
        // Check arguments
        Objects.requireNonNull(configFile);
        Objects.requireNonNull(encoded);

        // Encode
        encoded.put("name", configFile.getId());
        encoded.put("file_name", configFile.getFileName());
    }

    /**
     * Encode data from an IHttpProxyConfigProvider
     * @param httpConfig Configuration provider
     * @param encoded Destination map to encode details in
     */
    public static void encodeHttpProxyConfig(IHttpProxyConfigProvider httpConfig, Map<String, Object> encoded) {
        // Encode the properties of IHttpProxyConfigProvider.
        encoded.put("proxy_protocol", httpConfig.getProtocol().name());
        encoded.put("proxy_hosts", Arrays.asList(httpConfig.getHosts()));
        encoded.put("proxy_port", httpConfig.getPort());
        encoded.put("proxy_username", httpConfig.getUserName());
        encoded.put("proxy_password", httpConfig.getPassword());
    }

    /**
     * Encode the details of a worker into a Map
     * @param worker worker to encode
     * @param encoded The map in which to encode to
     */
    public static void encodeWorker(IWorker worker, Map<String, Object> encoded) {
        // Device fields are written first; none of the worker keys added afterwards share a name
        // with them, so nothing written by encodeDevice is overwritten.
        encodeDevice(worker, encoded);

        // Retrieve additional data from worker
        String workerType = worker.getType();
        String workerVendor = worker.getVendor();
        String workerSubtype = worker.getSubType();
        String workerStreamType = worker.getStreamType();
        String workerGroup = worker.getGroupId();

        // Encode data to map
        encoded.put("vendor", workerVendor);
        encoded.put("type", workerType);
        encoded.put("subtype", workerSubtype);
        // stream_type is skipped only when null, while group is skipped when it is null or empty.
        if (workerStreamType != null)
            encoded.put("stream_type", workerStreamType);
        if (workerGroup != null && !workerGroup.isEmpty())
            encoded.put("group", workerGroup);

        // Start with the protocol capabilities declared by the worker.
        Set<MMSCapability> protocolCapabilities = worker.getProtocolCapabilities();
        // A set of wire strings, so PTZ declared by the worker and added again for a controller
        // appears only once.
        Set<String> capabilities = new HashSet<>();
        // E.g. a worker that declares no capabilities but has a PTZ controller sends a one-element
        // capabilities set; with neither, the key is left out.
        if (protocolCapabilities != null && !protocolCapabilities.isEmpty()) {
            for (MMSCapability capability : protocolCapabilities) {
                capabilities.add(capability.value);
            }
        }

        // Add PTZ capability if a PTZ controller has been set
        if (worker.getPTZController() != null)
            capabilities.add(MMSCapability.PTZ.value);

        // Send capabilities if any have been defined
        if (!capabilities.isEmpty())
            encoded.put("capabilities", capabilities);

        // Add config file definitions
        IReadOnlyIndexedCollection<String, IConfigFile> configFiles = worker.getConfigFiles();
        // configuration_files is sent whenever the collection exists, as an empty list when it has
        // no entries, and files follow the collection's key order.
        if (configFiles != null) {
            List<Map<String, Object>> encodedConfigFiles = new ArrayList<>();
            Iterable<String> keys = configFiles.getKeys();
            for (String key : keys) {
                IConfigFile configFile = configFiles.getByKey(key);
                HashMap<String, Object> encodedConfigFile = new HashMap<>();
                encodeConfigFileDefinition(configFile, encodedConfigFile);
                encodedConfigFiles.add(encodedConfigFile);
            }
            encoded.put("configuration_files", encodedConfigFiles);
        }

        // If implemented, add the HTTP proxy configuration
        IHttpProxyConfigProvider httpConfig = worker.getHttpProxyConfigExtension();
        // proxy_settings is nested as its own map and is present only when the worker provides an
        // HTTP proxy extension.
        if (httpConfig != null) {
            HashMap<String, Object> encodedHttpConfig = new HashMap<>();
            encodeHttpProxyConfig(httpConfig, encodedHttpConfig);
            encoded.put("proxy_settings", encodedHttpConfig);
        }
    }

    /**
     * Encode preset data to send to the hub.
     *
     * @param preset the preset to encode
     * @param encoded the map to encode data into.
     */
    public static void encodePTZPreset(IPTZPreset preset, Map<String, Object> encoded) {
        // Token, name and position are passed through as returned.
        encoded.put("token", preset.getToken());
        encoded.put("name", preset.getName());
        encoded.put("position", preset.getPosition());
    }

    /**
     * Encode node data to send to the hub.
     * @param node the node to encode
     * @param encoded the map to encode data into.
     */
    public static void encodePTZNode(IPTZNode node, Map<String, Object> encoded) {
        // default_speed is nested as the map from its toMap(), while the other node fields are
        // passed through.
        encoded.put("token", node.getToken());
        encoded.put("name", node.getName());
        encoded.put("max_presets", node.getMaxPresets());
        encoded.put("default_timeout", node.getDefaultTimeout());
        encoded.put("default_speed", node.getDefaultSpeed().toMap());
    }

    /**
     * Encode worker event data to send to the hub.
     * @param event the event to encode
     * @param workerId the id of the worker the event belongs to
     * @param encoded the map to encode data into.
     */
    public static void encodeEvent(IWorkerEvent event, String workerId, Map<String, Object> encoded) {
        // The worker id comes from the caller rather than from the event, and the event type is
        // sent as its wire value.
        encoded.put("worker_id", workerId);
        encoded.put("type", event.getType().value);
        encoded.put("title", event.getTitle());
        encoded.put("finished", event.getIsFinished());
        IActionParameters[] actions = event.getActions();
        // A null action array omits the key, while an empty array sends an empty list.
        if (actions != null) {
            List<Map<String, Object>> encodedActions = new ArrayList<>();
            for (IActionParameters action : actions) {
                HashMap<String, Object> encodedAction = new HashMap<>();
                encodeAction(action, encodedAction);
                encodedActions.add(encodedAction);
            }
            encoded.put("actions", encodedActions);
        }
    }

    // #endregion

    // #region Constructors

    /// Private constructor to prevent object being created. Only static methods are used in this class.
    private Encoder() {

    }

    // #endregion
}
