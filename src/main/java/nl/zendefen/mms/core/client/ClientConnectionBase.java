/*
 * Routes hub events to an IClient and turns the client's recording and preview commands into
 * outgoing hub events. Incoming events go through dispatchEvent, which looks up a handler by
 * namespace and event name in dispatch_table; the constructor fills that table for the root and
 * ptz namespaces. Subclasses supply the transport: they call dispatchEvent when an event arrives
 * and implement the sendEvent overloads. On each connect the connection registers with the hub,
 * and it is handed to the client through setHubConnection only when the hub answers.
 */
package nl.zendefen.mms.core.client;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.mms.core.protocol.Encoder;
import nl.zendefen.mms.core.protocol.datastructures.PreviewRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.datastructures.gps.GpsRtkStatusIndication;

public abstract class ClientConnectionBase implements IClientConnection {
    private static final String logtag = "ClientConnectionBase";
    protected static final String NAMESPACE_ROOT = "/";
    protected static final String NAMESPACE_PTZ = "/ptz";

    private IClient client;
    /**
     * Maps a namespace to an event name and then to its handler. Subclasses read it to decide
     * which events to subscribe to, so it must be filled before their constructors run, which the
     * base constructor does.
     */
    protected final Map<String, Map<String, IDispatch>> dispatch_table = new HashMap<>();

    protected abstract void sendEvent(String namespace, String event, IEventCallback cb) throws IOException;

    protected abstract void sendEvent(String namespace, String event, String data, IEventCallback cb) throws IOException;

    /**
     * The Serializable bound lets callers pass a plain HashMap, as startRecording and startPreview
     * do.
     */
    protected abstract <T extends Map<String, Object> & Serializable>  void sendEvent(String namespace, String event, T data, IEventCallback cb) throws IOException;

    public ClientConnectionBase(IClient client) {
        this.client = Objects.requireNonNull(client);

        // Both registrations run here so that a subclass constructor finds entries for the root
        // and ptz namespaces. The ptz map is created empty.
        registerDefaultDispatchers();
        registerPtzDispatchers();
    }

    private void registerPtzDispatchers() {
        // None yet defined...
        dispatch_table.computeIfAbsent(NAMESPACE_PTZ, k -> new HashMap<String, IDispatch>());
    }

    private void registerDefaultDispatchers() {
        Map<String, IDispatch> map = dispatch_table.computeIfAbsent(NAMESPACE_ROOT, k -> new HashMap<String, IDispatch>());
        
        map.put("connect", this::onConnect);
        map.put("connect_failed", this::onConnectFailed);
        map.put("reconnect", this::onReconnect);
        map.put("error", this::onError);

        map.put("start", this::onStart);
        map.put("stop", this::onStop);
        map.put("hub_push_telemetry", this::onTelemetry);
        map.put("rtk_status", this::onRtkStatus);
    }

    public IClient getClient() {
        return client;
    }

    /**
     * Returns the handler's result, or null when the namespace or event has no handler, so unknown
     * events are ignored rather than rejected. For example, ("", "start", map) is routed to
     * onStart under "/". Exceptions from handlers, such as a payload that is not a Map, reach the
     * caller.
     */
    protected Object dispatchEvent(String namespace, String event, Object data) throws Exception {
        if (null == namespace) {
            throw new IllegalArgumentException("Got null namespace in ClientConnectionBase::dispatchEvent");
        }

        if (namespace.isEmpty()) {
            namespace = NAMESPACE_ROOT;
        }

        if (null == event || event.isEmpty()) {
            throw new IllegalArgumentException("Got null or empty event name in ClientConnectBase::dispatchEvent");
        }

        Map<String, IDispatch> map = dispatch_table.get(namespace);
        if (null == map) {
            return null;
        }

        IDispatch d = map.get(event);
        if (null == d) {
            return null;
        }

        return d.dispatch(namespace, event, data);
    }

    /**
     * Only checks that the payload is a Map; the cast does not check key or value types. A null
     * payload fails the check and throws.
     */
    private static Map<String, Object> extractDataMap(Object data, String event) {
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("Event " + event + " expected to receive a Map but got " + data);
        }

        return (Map<String, Object>)data;
    }

    private static String extractDataString(Object data, String event) {
        if (!(data instanceof String)) {
            throw new IllegalArgumentException("Event " + event + " expected to receive a String but got " + data);
        }

        return (String)data;
    }

    /**
     * Runs for each "connect" event. The client receives this connection through setHubConnection
     * only inside the hub's reply to "register". If the send fails, the failure is logged and the
     * client is not given the connection.
     */
    private Object onConnect(String namespace, String event, Object data) {
        Logger.debug(logtag, "Hub client connection now connected!");
        // Register ourselves with the Hub
        try {
            sendEvent(NAMESPACE_ROOT, 
                "register", (String replyNamespace, String replyEvent, Object reply) -> {
                    Logger.debug(logtag, "Hub responded to our client registration! " + reply);
                    client.setHubConnection(this);
                    return null;
                }
            );
        } catch (IOException e) {
            Logger.error(logtag, "Failed to send client registration! " + e);
        }

        return null;
    }

    private Object onConnectFailed(String namespace, String event, Object data) {
        Logger.error(logtag, "Hub client connection failed!");
        return null;
    }

    private Object onReconnect(String namespace, String event, Object data) {
        Logger.warning(logtag, "Hub client connection reconnecting!");
        return null;
    }

    private Object onError(String namespace, String event, Object data) {
        Logger.error(logtag, "Hub client connection encountered error!");
        return null;
    }

    /**
     * The payload must be a Map, which RecordingParameters is built from. ClientBase
     * implementations then decide whether the start is a repeat.
     */
    private Object onStart(String namespace, String event, Object data) {
        var map = extractDataMap(data, event);
        var params = new RecordingParameters(map);
        client.startRecording(params);
        return null;
    }

    /**
     * Ignores the payload. A stop while not recording is logged and dropped by ClientBase
     * implementations.
     */
    private Object onStop(String namespace, String event, Object data) {
        client.stopRecording();
        return null;
    }

    private Object onRtkStatus(String namespace, String event, Object data) {
        var map = extractDataMap(data, event);
        var params = new GpsRtkStatusIndication(map);
        client.pushRTKStatus(params);
        return null;
    }

    private Object onTelemetry(String namespace, String event, Object data) {
        var map = extractDataMap(data, event);
        var telem = Telemetry.fromMap(map);
        client.pushTelemetry(telem);
        return null;
    }

    /*
     *
     * Recording handling methods
     *
     */
    @Override
    public void startRecording(RecordingParameters recording_params) throws IOException {
        // Encoder writes the parameters into a fresh map, which is emitted as "start" with no
        // acknowledgement handler.
        Objects.requireNonNull(recording_params);
        
        final HashMap<String, Object> params = new HashMap<>();
        Encoder.encodeRecordingStartParameters(recording_params, params);
        sendEvent(NAMESPACE_ROOT, "start", params, null);
    }

    @Override
    public void stopRecording() throws IOException {
        // With three arguments the null is the callback, so "stop" is sent with no payload and no
        // acknowledgement handler.
        sendEvent(NAMESPACE_ROOT, "stop", null);
    }

    @Override
    public void startPreview(PreviewRequestParameters params) throws IOException {
        Objects.requireNonNull(params);
        final HashMap<String, Object> map = new HashMap<>();
        Encoder.encodePreviewStartParameters(params, map);
        sendEvent(NAMESPACE_ROOT, "start_preview", map, null);
    }

    @Override
    public void stopPreview() throws IOException {
        sendEvent(NAMESPACE_ROOT, "stop_preview", null);
    }

    /**
     * Receives the hub's reply to an outgoing event, together with the namespace and event it
     * answers.
     */
    public interface IEventCallback {
        public Object call(final String namespace, final String event, final Object data);
    }

    /**
     * Handler type stored in dispatch_table. Its return value becomes the reply to an incoming
     * event when the transport can acknowledge it.
     */
    protected interface IDispatch {
        Object dispatch(final String namespace, final String event, final Object data);
    }
}
