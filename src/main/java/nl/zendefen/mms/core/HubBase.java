/*
 * The transport-independent half of a worker's hub connection. The constructor makes this hub the
 * worker's hub and fills dispatch_table, which maps a namespace ("/" for everything, "/ptz" for
 * the PTZ commands, whose "stop" would otherwise clash with the recording stop) and an event name
 * to the worker call it stands for. Subclasses subscribe to every event in that table, pass what
 * arrives to handleIncomingEvent and acknowledge with its result. On each "connect" the worker is
 * registered (Encoder.encodeWorker). The IHub sends are built here on the two sendEvent forms the
 * subclass supplies; a reply that a caller waits for comes back as the event's acknowledgement.
 */
package nl.zendefen.mms.core;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import nl.zendefen.core.Logger;
import nl.zendefen.core.collections.ListWrapper;
import nl.zendefen.core.collections.MapWrapper;
import nl.zendefen.core.nmea.messages.custom.SMDMessage;
import nl.zendefen.mms.core.hubextensions.IHubHTTPProxyExtension;
import nl.zendefen.mms.core.hubextensions.IHubRTKProxyExtension;
import nl.zendefen.mms.core.logforward.LogForwardBuffer;
import nl.zendefen.mms.core.protocol.Encoder;
import nl.zendefen.mms.core.protocol.EventNames;
import nl.zendefen.mms.core.protocol.datastructures.ActionInvocationParameters;
import nl.zendefen.mms.core.protocol.datastructures.ConfigurationUpdate;
import nl.zendefen.mms.core.protocol.datastructures.ConfigurationUpdateResponse;
import nl.zendefen.mms.core.protocol.datastructures.LightSensorData;
import nl.zendefen.mms.core.protocol.datastructures.PreviewRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.core.protocol.datastructures.SettingsUpdateParameters;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.datastructures.WorkerRegistration;
import nl.zendefen.mms.core.protocol.datastructures.gps.GpsRtkStatusIndication;
import nl.zendefen.mms.core.protocol.datastructures.http_proxy.HttpProxyRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.http_proxy.HttpProxyResponseParameters;
import nl.zendefen.mms.core.protocol.datastructures.ptz.MoveAbsoluteParameters;
import nl.zendefen.mms.core.protocol.datastructures.ptz.MoveContinuousParameters;
import nl.zendefen.mms.core.protocol.datastructures.ptz.MoveRelativeParameters;
import nl.zendefen.mms.core.protocol.datastructures.ptz.MoveStopParameters;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.ConfigurationRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.ConfigurationResponseArguments;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.DataMessage;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.MessageBase;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.StatusMessage;
import nl.zendefen.mms.core.workerextensions.ptz.IPTZNode;

/**
 * Subclasses supply the transport through the two sendEvent methods and feed everything that
 * arrives into handleIncomingEvent.
 */
public abstract class HubBase implements IHub {
    private static final String logtag = "HubBase";
    protected static final String NAMESPACE_ROOT = "/";
    protected static final String NAMESPACE_PTZ = "/ptz";

    /**
     * Never null; the constructor rejects null and makes this hub the worker's hub.
     */
    protected final IWorker worker;

    /**
     * Maps a namespace to an event name and then to its handler. Filled by this constructor, so a
     * subclass constructor finds it complete.
     */
    protected final Map<String, Map<String, EventCallback>> dispatch_table = new HashMap<>();

    /**
     * No configuration selects another mode, so forwarding stays local-only.
     */
    private final LogForwardBuffer log_forward = new LogForwardBuffer(LogForwardBuffer.Mode.Off, -1);

    /**
     * The bound requires a map that is also Serializable, which is why callers copy their data
     * into a HashMap; a null callback means no acknowledgement is awaited.
     */
    protected abstract <T extends Map<String, Object> & Serializable> void sendEvent(String namespace, String event, T message, EventCallback callback) throws IOException;

    /**
     * Used for payloads that are plain text, namely SMD sentences and the trigger-pulse source.
     */
    protected abstract void sendEvent(String namespace, String event, String message, EventCallback callback) throws IOException;

    public HubBase(IWorker worker) {
        this.worker = Objects.requireNonNull(worker);
        // Both tables are filled before setHub, so the worker never sees a hub with an empty
        // dispatch_table.
        registerDefaultDispatchers();
        registerPtzDispatchers();
        // This runs before any subclass constructor body, so subclass fields are still unset if
        // setHub calls back into the hub.
        worker.setHub(this);
    }

    /**
     * Handles an incoming event, or returns null when the namespace or event has none. The result
     * is the event's acknowledgement.
     */
    protected Object handleIncomingEvent(String namespace, String event, Object data) {
        Map<String, EventCallback> events = dispatch_table.get(namespace);
        // An unknown namespace and an unknown event in a known namespace both end up as a null
        // callback; for example namespace "/other" logs at debug level and is acknowledged with
        // null.
        EventCallback callback = events == null ? null : events.get(event);
        if (callback == null) {
            Logger.debug(logtag, "No handler for " + namespace + "/" + event);
            return null;
        }
        // Exceptions are not caught here; because of handle() they arrive as RuntimeExceptions for
        // the subclass to report.
        return callback.callback(data);
    }

    private void registerDefaultDispatchers() {
        // computeIfAbsent would reuse a map that already existed, so the root and PTZ
        // registrations never replace each other.
        Map<String, EventCallback> map = dispatch_table.computeIfAbsent(NAMESPACE_ROOT, k -> new HashMap<>());

        // Sends the registration again on every connect, so a reconnect registers the worker anew.
        on(map, "connect", data -> sendRegistration());
        on(map, EventNames.EVENTID_IN_RECORDING_START, data -> worker.startRecording(new RecordingParameters(asMap(data))));
        on(map, EventNames.EVENTID_IN_RECORDING_STOP, data -> worker.stopRecording());
        // Registered with handle rather than on, so the acknowledgement is the settings result
        // converted back to a map.
        handle(map, EventNames.EVENTID_IN_WORKER_RECEIVE_SETTING,
                data -> worker.applySettings(SettingsUpdateParameters.fromMap(asMap(data))).toMap());
        on(map, EventNames.EVENTID_IN_UPDATE_CONFIGURATION, this::onUpdateConfiguration);
        on(map, EventNames.EVENTID_IN_PREVIEW_START, data -> {
            // The hub sends the numbers as strings, the frame rate under "fpx".
            Map<String, Object> params = asMap(data);
            // For example, "640", "480" and "25" become 640, 480 and 25; a missing key fails
            // inside toInt.
            worker.startPreview(new PreviewRequestParameters(toInt(params.get("width")), toInt(params.get("height")), toInt(params.get("fpx"))));
        });
        on(map, EventNames.EVENTID_IN_PREVIEW_STOP, data -> worker.stopPreview());
        on(map, EventNames.EVENTID_IN_ACTION, this::onAction);
        // The payload must be a String, or the cast throws ClassCastException.
        on(map, EventNames.EVENTID_IN_NMEA_DATA, data -> worker.pushNMEAData((String) data));
        on(map, EventNames.EVENTID_IN_LIGHTSENSOR, data -> worker.pushLightSensorData(new LightSensorData()));
        on(map, EventNames.EVENTID_IN_BROADCAST_WORKERS, data -> {
            List<WorkerRegistration> registrations = new ArrayList<>();
            // The payload must be a List whose elements are all maps; any other element fails in
            // asMap.
            for (Object registration : (List<?>) data)
                registrations.add(new WorkerRegistration(asMap(registration)));
            worker.notifyOfWorkers(new ListWrapper<>(registrations));
        });
        on(map, EventNames.EVENTID_IN_SHUTDOWN, data -> worker.stop());

        // The worker's RTK provider answers the request, and the answer goes back through
        // rtk_proxy; this and the next four events call the worker's extensions without a null
        // check, so the worker must supply them.
        on(map, EventNames.EVENTID_IN_RTK_PROXY_CONFIGURE_REQ, data -> rtk_proxy.sendRTKProxyConfigurationResponse(
                worker.getRTKProxyProviderExtension().requestRTKSubscription(new ConfigurationRequestParameters(asMap(data)))));
        on(map, EventNames.EVENTID_IN_RTK_PROXY_SEND_GPS, data -> worker.getRTKProxyProviderExtension().pushGPSData(new DataMessage(asMap(data))));
        on(map, EventNames.EVENTID_IN_RTK_PROXY_CONFIGURE_RESP, data -> worker.getRTKProxyUserExtension().rtkProxyHandshake(new ConfigurationResponseArguments(asMap(data))));
        on(map, EventNames.EVENTID_IN_RTK_PROXY_SEND_CORRECTIONS, data -> worker.getRTKProxyUserExtension().rtkProxyReceive(new DataMessage(asMap(data))));
        on(map, EventNames.EVENTID_IN_RTK_PROXY_STATUS_UPDATE, data -> worker.getRTKProxyUserExtension().rtkProxyStatusUpdate(new StatusMessage(asMap(data))));
    }

    private void registerPtzDispatchers() {
        // A namespace of its own lets PTZ event names repeat root names while calling different
        // worker methods.
        Map<String, EventCallback> map = dispatch_table.computeIfAbsent(NAMESPACE_PTZ, k -> new HashMap<>());

        on(map, EventNames.EVENTID_IN_PTZ_MOVE_ABSOLUTE, data -> {
            MoveAbsoluteParameters params = MoveAbsoluteParameters.fromMap(asMap(data));
            ptzNode(params.getNodeToken()).moveAbsolute(params.getPosition(), params.getSpeed());
        });
        on(map, EventNames.EVENTID_IN_PTZ_MOVE_RELATIVE, data -> {
            MoveRelativeParameters params = MoveRelativeParameters.fromMap(asMap(data));
            ptzNode(params.getNodeToken()).moveRelative(params.getTranslation(), params.getSpeed());
        });
        on(map, EventNames.EVENTID_IN_PTZ_MOVE_CONTINUOUS, data -> {
            MoveContinuousParameters params = MoveContinuousParameters.fromMap(asMap(data));
            ptzNode(params.getNodeToken()).moveContinuous(params.getSpeed());
        });
        on(map, EventNames.EVENTID_IN_PTZ_MOVE_STOP, data -> ptzNode(MoveStopParameters.fromMap(asMap(data)).getNodeToken()).moveStop());
        // The payload is parsed with MoveStopParameters, and only its node token is used.
        handle(map, EventNames.EVENTID_IN_PTZ_GET_STATUS, data -> {
            String token = MoveStopParameters.fromMap(asMap(data)).getNodeToken();
            Map<String, Object> status = new HashMap<>();
            status.put("node", token);
            // The acknowledgement is a map with "node" set to the token and "position" set to the
            // node's position as a map.
            status.put("position", ptzNode(token).getPosition().toMap());
            return status;
        });
    }

    private IPTZNode ptzNode(String token) {
        // A missing PTZ controller and an unknown token both leave node null, which leads to the
        // exception below.
        IPTZNode node = worker.getPTZController() == null ? null : worker.getPTZController().getNodes().getByKey(token);
        if (node == null)
            throw new IllegalArgumentException("Unknown PTZ node " + token);
        return node;
    }

    /**
     * Takes a list of updates (or a single one), lets the worker write them and sends back its
     * response.
     */
    private void onUpdateConfiguration(Object data) throws IOException {
        // A single update map is wrapped in a one-element list; any payload that is neither a Map
        // nor a List throws ClassCastException.
        List<?> list = data instanceof Map ? List.of(data) : (List<?>) data;
        ConfigurationUpdate[] updates = new ConfigurationUpdate[list.size()];
        for (int i = 0; i < updates.length; i++)
            updates[i] = ConfigurationUpdate.fromMap(asMap(list.get(i)));

        ConfigurationUpdateResponse response = new ConfigurationUpdateResponse();
        // The source id is set before the worker fills in the response, so every response names
        // this worker.
        response.setWorkerSourceId(worker.getId());
        worker.updateConfiguration(updates, response);
        // The response goes out without waiting for an acknowledgement.
        sendConfigurationUpdateResponse(response);
    }

    /**
     * Runs the action named by "event" on the device named by "worker_id" (the worker itself when
     * absent), with the whole payload as its arguments.
     */
    private void onAction(Object data) {
        Map<String, Object> payload = asMap(data);
        ActionInvocationParameters params = new ActionInvocationParameters(payload);
        String id = params.getWorkerId();
        // A missing or empty worker_id selects the worker itself; an unknown id makes findDevice's
        // result null, and that ends in the exception below.
        IDevice device = id == null || id.isEmpty() ? worker : worker.findDevice(id);
        IAction action = device == null ? null : device.getActions().getByKey(params.getEvent());
        if (action == null)
            throw new IllegalArgumentException("Unknown action " + params.getEvent() + " for device " + id);
        // The arguments include the routing keys as well, so the action also sees the event name
        // and worker_id.
        action.execute(new MapWrapper<>(payload));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object data) {
        // null also fails this check, so a missing payload is rejected here with its value shown
        // as "null".
        if (!(data instanceof Map))
            throw new IllegalArgumentException("Expected a Map but got " + data);
        return (Map<String, Object>) data;
    }

    private static int toInt(Object value) {
        // Numbers are truncated, so 29.97 becomes 29; text goes through parseInt, where null
        // throws NumberFormatException; any other type throws ClassCastException.
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt((String) value);
    }

    // #region Outgoing

    @Override
    public void sendRegistration() throws IOException {
        HashMap<String, Object> registration = new HashMap<>();
        // Encoder fills the fresh map in place with the worker's registration fields.
        Encoder.encodeWorker(worker, registration);
        // The acknowledgement callback is what marks the worker as registered; if no
        // acknowledgement arrives, onRegistered is never called.
        sendEvent(NAMESPACE_ROOT, EventNames.EVENTID_OUT_REGISTER, registration, reply -> {
            Logger.info(logtag, "Hub acknowledged the registration of worker " + worker.getId());
            worker.onRegistered();
            return null;
        });
    }

    @Override
    public void sendConfigurationUpdateResponse(ConfigurationUpdateResponse response) throws IOException {
        // The backing store is copied into a HashMap to meet sendEvent's Map-and-Serializable
        // bound.
        sendEvent(NAMESPACE_ROOT, EventNames.EVENTID_OUT_CONFIGURATION_UPDATE_RESPONSE, new HashMap<>(response.getBackingDataStore()), null);
    }

    @Override
    public void sendTelemetry(Telemetry telemetry) throws IOException {
        HashMap<String, Object> message = new HashMap<>();
        Encoder.encodeTelemetry(telemetry, message);
        // This is written after encoding, so it replaces any id the encoder put under the same
        // key.
        message.put(Telemetry.KEY_ID, worker.getId());
        sendEvent(NAMESPACE_ROOT, EventNames.EVENTID_OUT_WORKER_PUSH_TELEMETRY, message, null);
    }

    /**
     * Sends count bytes from the buffer's position as one preview frame.
     */
    @Override
    public void sendPreview(ByteBuffer data, int count) throws IOException {
        byte[] bytes = new byte[count];
        // duplicate() reads without moving the caller's buffer position; fewer than count
        // remaining bytes throws BufferUnderflowException.
        data.duplicate().get(bytes);
        HashMap<String, Object> message = new HashMap<>();
        message.put("id", worker.getId());
        message.put("data", bytes);
        sendPreview(message);
    }

    @Override
    public void sendPreview(Map<String, Object> responseMessage) throws IOException {
        // The caller's map is copied, so the transport never holds the caller's instance.
        sendEvent(NAMESPACE_ROOT, EventNames.EVENTID_OUT_WORKER_PUSH_PREVIEW, new HashMap<>(responseMessage), null);
    }

    @Override
    public void sendSMDPreview(SMDMessage message) throws IOException {
        sendEvent(NAMESPACE_ROOT, EventNames.EVENTID_OUT_SMD, message.toString(), null);
    }

    @Override
    public void sendRTKStatusUpdate(GpsRtkStatusIndication message) throws IOException {
        sendEvent(NAMESPACE_ROOT, EventNames.EVENTID_OUT_RTK_STATUS, new HashMap<>(message.getBackingDataStore()), null);
    }

    @Override
    public void sendTriggerDataPulse(String source) throws IOException {
        sendEvent(NAMESPACE_ROOT, EventNames.EVENTID_OUT_TRIGGER_DATA_PULSE, source, null);
    }

    /**
     * Sends the event and waits up to its response timeout for the action the user chose.
     */
    @Override
    public String sendUserEvent(IWorkerEvent event) throws Exception {
        HashMap<String, Object> message = new HashMap<>();
        Encoder.encodeEvent(event, worker.getId(), message);
        // get() blocks the calling thread; a timeout surfaces as an ExecutionException wrapping a
        // TimeoutException, and a reply that is not a String throws ClassCastException.
        return (String) request(EventNames.EVENTID_OUT_EVENT, message, event.getResponseTimeoutMillis()).get();
    }

    /**
     * Asks the hub to start a recording on all workers; the hub answers with "start".
     */
    @Override
    public void startRecording() throws IOException {
        // The event carries an empty map as its payload.
        sendEvent(NAMESPACE_ROOT, EventNames.EVENTID_OUT_RECORDING_START, new HashMap<String, Object>(), null);
    }

    @Override
    public void stopRecording() throws IOException {
        sendEvent(NAMESPACE_ROOT, EventNames.EVENTID_OUT_RECORDING_STOP, new HashMap<String, Object>(), null);
    }

    @Override
    public void unregister(int code, String reason) throws IOException {
        HashMap<String, Object> message = new HashMap<>();
        message.put("code", code);
        message.put("reason", reason);
        // The payload holds only "code" and "reason"; the worker id is not added.
        sendEvent(NAMESPACE_ROOT, EventNames.EVENTID_OUT_UNREGISTER, message, null);
    }

    @Override
    public IHubHTTPProxyExtension getHTTPProxyExtension() {
        return http_proxy;
    }

    @Override
    public IHubRTKProxyExtension getRTKProxyExtension() {
        return rtk_proxy;
    }

    protected void stopLogForwarding() {
        // Closing the forwarding buffer is left to subclasses, for use when their connection ends.
        log_forward.close();
    }

    /**
     * Sends the event and completes with the hub's acknowledgement, or exceptionally after the
     * timeout.
     */
    private CompletableFuture<Object> request(String event, HashMap<String, Object> message, long timeoutMillis) throws IOException {
        CompletableFuture<Object> reply = new CompletableFuture<>();
        sendEvent(NAMESPACE_ROOT, event, message, data -> {
            // An acknowledgement that arrives after the timeout finds the future already
            // completed, and complete() then does nothing.
            reply.complete(data);
            return null;
        });
        // orTimeout completes the future with a TimeoutException when no acknowledgement arrives
        // in time.
        return reply.orTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * HTTP requests proxied by the hub; the response is the acknowledgement of "http_request".
     */
    private final IHubHTTPProxyExtension http_proxy = new IHubHTTPProxyExtension() {
        @Override
        public void requestHTTPAsync(HttpProxyRequestParameters request, long timeLimitMs, HTTPResponseCallback callback) throws IOException {
            // Any failure, whether a timeout or a reply that cannot be read as a map, is reported
            // through onExpired.
            requestHTTP(request, timeLimitMs).whenComplete((response, ex) -> {
                if (ex == null)
                    callback.onResponse(response);
                else
                    callback.onExpired();
            });
        }

        /**
         * Returns null when no response came within the time limit.
         */
        @Override
        public HttpProxyResponseParameters requestHTTPSync(HttpProxyRequestParameters request, long timeLimitMs) throws IOException {
            try {
                return requestHTTP(request, timeLimitMs).get();
            } catch (ExecutionException ex) {
                // A timeout and an unreadable reply both end up here as an ExecutionException and
                // give null.
                return null;
            } catch (InterruptedException ex) {
                // Restores the interrupt flag that get() cleared, so code further up can still see
                // the interrupt.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for the MMS HTTP response");
            }
        }

        private CompletableFuture<HttpProxyResponseParameters> requestHTTP(HttpProxyRequestParameters request, long timeLimitMs) throws IOException {
            // This sets the source id on the caller's request object itself.
            request.setSourceWorkerId(worker.getId());
            return request(EventNames.EVENTID_OUT_HTTP_REQUEST, new HashMap<>(request.getBackingDataStore()), timeLimitMs)
                    .thenApply(reply -> new HttpProxyResponseParameters(new HashMap<>(asMap(reply))));
        }
    };

    /**
     * RTK proxy messages, sent under the names the hub uses to deliver them.
     */
    private final IHubRTKProxyExtension rtk_proxy = new IHubRTKProxyExtension() {
        @Override
        public void sendRTKProxyConfigurationRequest(ConfigurationRequestParameters params) throws IOException {
            send(EventNames.EVENTID_IN_RTK_PROXY_CONFIGURE_REQ, params);
        }

        @Override
        public void sendRTKProxyConfigurationResponse(ConfigurationResponseArguments args) throws IOException {
            send(EventNames.EVENTID_IN_RTK_PROXY_CONFIGURE_RESP, args);
        }

        @Override
        public void sendRTKProxyGPSData(DataMessage message) throws IOException {
            send(EventNames.EVENTID_IN_RTK_PROXY_SEND_GPS, message);
        }

        @Override
        public void sendRTKProxyCorrectionData(DataMessage message) throws IOException {
            send(EventNames.EVENTID_IN_RTK_PROXY_SEND_CORRECTIONS, message);
        }

        @Override
        public void sendRTKProxyStatusUpdate(StatusMessage message) throws IOException {
            send(EventNames.EVENTID_IN_RTK_PROXY_STATUS_UPDATE, message);
        }

        private void send(String event, MessageBase message) throws IOException {
            // The message's backing map is copied into a HashMap to meet sendEvent's bound.
            sendEvent(NAMESPACE_ROOT, event, new HashMap<>(message.getBackingMap()), null);
        }
    };

    // #endregion

    // #region Dispatch helpers

    /**
     * Receives an incoming event's payload, or an acknowledgement's; its result is the
     * acknowledgement sent back.
     */
    public interface EventCallback {
        /**
         * Its result is sent back as the acknowledgement when it handles an incoming event; when
         * it receives an acknowledgement its result is ignored, so those callbacks return null.
         */
        Object callback(Object data);
    }

    /**
     * Unlike EventCallback it may throw checked exceptions, which handle() converts.
     */
    private interface Handler {
        Object handle(Object data) throws Exception;
    }

    /**
     * The void form, for handlers that acknowledge with nothing.
     */
    private interface Call {
        void run(Object data) throws Exception;
    }

    /**
     * Adds a handler whose result is the acknowledgement. A checked exception is rethrown
     * unchecked with the same message, so the transport can report it.
     */
    private static void handle(Map<String, EventCallback> map, String event, Handler handler) {
        map.put(event, data -> {
            try {
                return handler.handle(data);
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                // For example, IOException("closed") becomes a RuntimeException with the message
                // "closed" and the IOException as its cause; RuntimeExceptions are rethrown
                // unchanged.
                throw new RuntimeException(ex.getMessage(), ex);
            }
        });
    }

    /**
     * Adds a handler that is acknowledged with nothing.
     */
    private static void on(Map<String, EventCallback> map, String event, Call call) {
        handle(map, event, data -> {
            // The call runs first, and null is returned only when it did not throw.
            call.run(data);
            return null;
        });
    }

    // #endregion
}
