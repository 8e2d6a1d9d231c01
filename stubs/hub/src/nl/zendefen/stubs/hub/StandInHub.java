// Stand-in for the MMS hub: the socket.io server that the worker's SocketIOHub (nl.zendefen.mms.sio) connects to, on the
// namespaces "/" and "/ptz". It keeps each worker's registration and last telemetry, counts its previews, records the
// other events it sends, relays a worker's start/stop request to every worker as the hub does, and sends the hub's
// commands to a worker, typed on standard input (see help()) or called by tests in the same JVM. Event names and payloads
// are those of nl.zendefen.mms.core.protocol (EventNames, Encoder, datastructures).
// On its port it also serves the app update download (UpdateDownloads) from its APK folder; on the same host it runs the
// receivers of the recording copy (MirrorReceiver, port 5602) and of the 8K stream (StreamReceiver, port 5604), storing
// what arrives under its folder.
// Start: StandInHub [host] [port] [folder] [apk-folder]
//   (defaults localhost 3000, the default mms_endpoint, target/hub and target/hub/apks)
package nl.zendefen.stubs.hub;

import com.corundumstudio.socketio.AckCallback;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class StandInHub {

    public static final String NAMESPACE_PTZ = "/ptz";
    static final long ACK_TIMEOUT_MILLIS = 10_000;
    // A preview is a whole JPEG frame in one packet; netty-socketio's default limit is 64 KiB.
    static final int MAX_PACKET = 32 * 1024 * 1024;
    static final int KEEP_EVENTS = 10_000;
    // the hub's recording timestamp, in the form and time zone the app reads (RecorderService: yyMMdd_HHmmss, UTC)
    static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyMMdd_HHmmss").withZone(ZoneOffset.UTC);
    /** The app's default recording-mirror-port and recording-stream-port. */
    public static final int MIRROR_PORT = 5602;
    public static final int STREAM_PORT = 5604;

    /** An event a worker sent, as it arrived. */
    public record Received(String worker, String event, Object data) {}

    private final Map<String, Map<String, Object>> registrations = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> telemetry = new ConcurrentHashMap<>();
    private final Map<String, Integer> previews = new ConcurrentHashMap<>();
    /** Worker id to its connected "/" socket, and the connection's session to the worker id. */
    private final Map<String, SocketIOClient> workers = new ConcurrentHashMap<>();
    private final Map<UUID, String> sessions = new ConcurrentHashMap<>();
    private final Deque<Received> events = new ArrayDeque<>();
    /** Requests waiting for their answer, with the session they went to. */
    private final Map<CompletableFuture<Object>, UUID> pending = new ConcurrentHashMap<>();
    private static final Object NO_ANSWER = new Object();
    private final ObjectMapper json = new ObjectMapper();
    private SocketIOServer server;
    private SocketIONamespace ptz;
    private final Path folder;
    private final Path apks;
    private final MirrorReceiver mirror;
    private final StreamReceiver stream;

    public StandInHub() {
        this(Paths.get("target", "hub"), Paths.get("target", "hub", "apks"));
    }

    /**
     * @param folder where the received recordings go: its mirror/ and stream/ folders
     * @param apks   the APKs the hub offers as app updates; the newest is downloaded
     */
    public StandInHub(Path folder, Path apks) {
        this.folder = folder;
        this.apks = apks;
        mirror = new MirrorReceiver(mirrorFolder(), this::print);
        stream = new StreamReceiver(streamFolder(), this::print);
    }

    public void start(int port) {
        start("localhost", port);
    }

    public void start(String host, int port) {
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        config.setMaxFramePayloadLength(MAX_PACKET);
        config.setMaxHttpContentLength(MAX_PACKET);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(WEB_SOCKET_TRANSPORT, "frameAggregator", new WebSocketFrameAggregator(MAX_PACKET));
                pipeline.addBefore(WEB_SOCKET_TRANSPORT, "binaryEvents", new BinaryEvents());
                pipeline.addBefore(AUTHORIZE_HANDLER, "updateDownloads", new UpdateDownloads(apks, StandInHub.this::print));
            }
        });
        server.addConnectListener(c -> print("connected " + c.getRemoteAddress()));
        server.addDisconnectListener(c -> {
            // a request to this connection gets no answer any more (the worker may drop it while it answers)
            pending.forEach((answer, session) -> {
                if (session.equals(c.getSessionId()))
                    answer.complete(NO_ANSWER);
            });
            String id = sessions.remove(c.getSessionId());
            if (id != null)
                workers.remove(id, c);
            print("disconnected " + (id != null ? id : c.getRemoteAddress()));
        });
        server.addEventListener("register", Map.class, (c, data, ack) -> {
            Map<String, Object> registration = data;
            // a trigger box (the app's GPS tagger) registers with its type only
            String id = String.valueOf(registration.containsKey("id") ? registration.get("id") : registration.get("type"));
            registrations.put(id, registration);
            if (registration.containsKey("id"))
                workers.put(id, c);
            sessions.put(c.getSessionId(), id);
            ack.sendAckData(Collections.emptyMap());
            if (!registration.containsKey("id"))
                print("< " + id + " register " + compact(registration));
            else
                print("< " + id + " register " + registration.get("display_name") + ": " + count(registration, "settings")
                    + " settings, " + count(registration, "actions") + " actions, " + count(registration, "ptz_nodes")
                    + " ptz nodes, " + count(registration, "configuration_files") + " configuration files, capabilities "
                    + registration.get("capabilities"));
            changed();
        });
        server.addEventListener("worker_push_telemetry", Map.class, (c, data, ack) -> {
            String id = workerOf(c, data);
            Map<String, Object> last = telemetry.put(id, data);
            record(id, "worker_push_telemetry", data);
            // it comes every interval: printed when its status or message changes
            if (last == null || !Objects.equals(last.get("system_status"), data.get("system_status"))
                    || !Objects.equals(last.get("message"), data.get("message"))) {
                print("< " + id + " worker_push_telemetry " + data.get("system_status") + " " + data.get("message"));
            }
            changed();
        });
        server.addEventListener("worker_push_preview", Object.class, (c, data, ack) -> {
            String id = workerOf(c, data);
            int n = previews.merge(id, 1, Integer::sum);
            Object image = data instanceof Map ? ((Map<?, ?>) data).get("data") : data;
            int size = image instanceof byte[] ? ((byte[]) image).length
                    : image instanceof String ? Base64.getDecoder().decode((String) image).length
                    : image instanceof Collection ? ((Collection<?>) image).size() : 0;
            print("< " + id + " worker_push_preview #" + n + " " + size + " bytes");
            changed();
        });
        // A worker asks the hub to start or stop; the hub starts or stops every worker.
        server.addEventListener("start", Object.class, (c, data, ack) -> {
            arrived(c, "start", data);
            startRecording("");
        });
        server.addEventListener("stop", Object.class, (c, data, ack) -> {
            arrived(c, "stop", data);
            stopRecording();
        });
        for (String event : new String[] {"unregister", "update_configuration_response", "rtk_status", "triggerbox_data_pulse",
                "smd", "worker_event"})
            server.addEventListener(event, Object.class, (c, data, ack) -> arrived(c, event, data));
        ptz = server.addNamespace(NAMESPACE_PTZ);
        server.start();
        print("hub listening on " + host + ":" + port + ", namespaces / and " + NAMESPACE_PTZ + ", app updates from "
                + apks.toAbsolutePath() + " at " + UpdateDownloads.PATH);
        try {
            mirror.start(host, MIRROR_PORT);
            stream.start(host, STREAM_PORT);
        } catch (IOException e) {
            stop();
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        if (server != null)
            server.stop();
        server = null;
        try {
            mirror.stop();
            stream.stop();
        } catch (IOException e) {
            print("! " + e);
        }
    }

    // #region What the hub keeps

    /** The recordings copied by the worker's RecordingMirror: <rec>/<file>, as on the camera below its base folder. */
    public Path mirrorFolder() {
        return folder.resolve("mirror");
    }

    /** The recordings streamed by the worker's RecordingStream: <label>_<timestamp>/<label>.ts. */
    public Path streamFolder() {
        return folder.resolve("stream");
    }

    /** The APKs offered as app updates (GET /update/latest.apk gives the newest). */
    public Path apkFolder() {
        return apks;
    }

    /** Worker id to its last registration, as it arrived. */
    public Map<String, Map<String, Object>> registrations() {
        return Collections.unmodifiableMap(registrations);
    }

    /** Worker id to its last telemetry, as it arrived. */
    public Map<String, Map<String, Object>> telemetry() {
        return Collections.unmodifiableMap(telemetry);
    }

    public int previewCount(String worker) {
        return previews.getOrDefault(worker, 0);
    }

    /** The recorded events with this name (start, stop, unregister, update_configuration_response, worker_push_telemetry, ...), oldest first. */
    public synchronized List<Received> received(String event) {
        List<Received> found = new ArrayList<>();
        for (Received r : events)
            if (r.event().equals(event))
                found.add(r);
        return found;
    }

    /** Waits until the condition holds; it is checked again whenever something arrives. */
    public synchronized boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return false;
            wait(left);
        }
        return true;
    }

    // #endregion

    // #region Commands to the workers

    /** Starts a recording on every registered worker, with the label and the hub's timestamp. */
    public void startRecording(String label) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("label", label);
        params.put("timestamp", TIMESTAMP.format(Instant.now()));
        for (SocketIOClient c : workers.values())
            send(c, "start", params);
    }

    public void stopRecording() {
        for (SocketIOClient c : workers.values())
            send(c, "stop", null);
    }

    /** Sets one setting of the worker itself; returns the worker's answer ({ok, [error], [rejected]}). */
    public Object sendSetting(String worker, String setting, String value) throws Exception {
        Map<String, Object> update = new LinkedHashMap<>();
        update.put("setting", setting);
        update.put("value", value);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("id", worker);
        params.put("settings", List.of(update));
        return request(worker(worker), "worker_receive_setting", params);
    }

    public Object sendAction(String worker, String event, Map<String, String> args) throws Exception {
        Map<String, Object> params = new LinkedHashMap<>(args);
        params.put("event", event);
        params.put("worker_id", worker);
        return request(worker(worker), "action", params);
    }

    /** Sends new contents for one of the worker's configuration files; it answers with update_configuration_response. */
    public void sendConfiguration(String worker, String fileName, String contents) {
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("name", fileName);
        file.put("file_name", fileName);
        for (Map<String, Object> f : list(registrations.get(worker), "configuration_files"))
            if (fileName.equals(f.get("file_name")) || fileName.equals(f.get("name")))
                file.putAll(f);
        Map<String, Object> update = new LinkedHashMap<>();
        update.put("configuration_file", file);
        update.put("contents", contents);
        send(worker(worker), "update_configuration", List.of(update));
    }

    public void startPreview(int width, int height, int fps) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("width", Integer.toString(width));
        params.put("height", Integer.toString(height));
        params.put("fpx", Integer.toString(fps));
        for (SocketIOClient c : workers.values())
            send(c, "start_preview", params);
    }

    public void stopPreview() {
        for (SocketIOClient c : workers.values())
            send(c, "stop_preview", null);
    }

    public void sendNmea(String line) {
        for (SocketIOClient c : workers.values())
            send(c, "hub_push_nmea_data", line);
    }

    /** Moves a PTZ node to an absolute position at the node's default speed; returns the worker's answer. */
    public Object ptzMove(String node, double x, double y, double zoom) throws Exception {
        Map<String, Object> position = new LinkedHashMap<>();
        position.put("x", x);
        position.put("y", y);
        position.put("zoom", zoom);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("node", node);
        params.put("position", position);
        params.put("speed", ptzNode(node).get("default_speed"));
        return request(ptzSocket(node), "move_absolute", params);
    }

    public Object ptzStop(String node) throws Exception {
        return request(ptzSocket(node), "stop", Map.of("node", node));
    }

    /** The node's position as its worker reports it (get_status). */
    public Object ptzStatus(String node) throws Exception {
        return request(ptzSocket(node), "get_status", Map.of("node", node));
    }

    // #endregion

    // #region Typed commands

    public static void main(String[] args) throws Exception {
        StandInHub hub = args.length > 2 ? new StandInHub(Paths.get(args[2]),
                args.length > 3 ? Paths.get(args[3]) : Paths.get(args[2], "apks")) : new StandInHub();
        hub.start(args.length > 0 ? args[0] : "localhost", args.length > 1 ? Integer.parseInt(args[1]) : 3000);
        hub.print(help());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            try {
                hub.command(line.trim());
            } catch (Exception e) {
                hub.print("! " + e);
            }
        }
        hub.stop();
    }

    static String help() {
        return "commands: start [label] | stop | set <worker> <setting> <value> | action <worker> <event> [k=v...]\n"
                + "  | config <worker> <file-name> <path-to-contents> | preview start [w h fps] | preview stop | nmea <line>\n"
                + "  | ptz move <node> x y zoom | ptz stop <node> | ptz status <node> | list | quit";
    }

    public void command(String line) throws Exception {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "":
                break;
            case "start":
                startRecording(w.length > 1 ? line.substring(line.indexOf(' ') + 1).trim() : "");
                break;
            case "stop":
                stopRecording();
                break;
            case "set":
                sendSetting(w[1], w[2], line.split("\\s+", 4)[3]);
                break;
            case "action": {
                Map<String, String> args = new LinkedHashMap<>();
                for (String kv : Arrays.copyOfRange(w, 3, w.length))
                    args.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
                sendAction(w[1], w[2], args);
                break;
            }
            case "config":
                sendConfiguration(w[1], w[2], new String(Files.readAllBytes(Paths.get(w[3])), StandardCharsets.UTF_8));
                break;
            case "preview":
                if (w[1].equals("stop"))
                    stopPreview();
                else if (w.length > 4)
                    startPreview(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                else
                    startPreview(1920, 960, 1);
                break;
            case "nmea":
                sendNmea(line.substring(line.indexOf(' ') + 1).trim());
                break;
            case "ptz":
                if (w[1].equals("stop"))
                    ptzStop(w[2]);
                else if (w[1].equals("status"))
                    ptzStatus(w[2]);
                else
                    ptzMove(w[2], Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]));
                break;
            case "list":
                for (Map.Entry<String, Map<String, Object>> e : registrations.entrySet()) {
                    Map<String, Object> t = telemetry.get(e.getKey());
                    print(e.getKey() + (workers.containsKey(e.getKey()) ? " online" : " offline") + ", "
                            + previewCount(e.getKey()) + " previews, telemetry " + compact(t));
                }
                break;
            default:
                print(help());
        }
    }

    // #endregion

    private SocketIOClient worker(String id) {
        SocketIOClient c = workers.get(id);
        if (c == null)
            throw new IllegalArgumentException("no worker " + id + " connected");
        return c;
    }

    /** The registered PTZ node with this token. */
    private Map<String, Object> ptzNode(String token) {
        for (Map<String, Object> r : registrations.values())
            for (Map<String, Object> node : list(r, "ptz_nodes"))
                if (token.equals(node.get("token")))
                    return node;
        throw new IllegalArgumentException("no worker registered PTZ node " + token);
    }

    /** The "/ptz" socket of the worker that registered the node: the same connection as its "/" socket. */
    private SocketIOClient ptzSocket(String token) {
        Map<String, Object> node = ptzNode(token);
        for (Map.Entry<String, Map<String, Object>> r : registrations.entrySet())
            if (list(r.getValue(), "ptz_nodes").contains(node)) {
                SocketIOClient c = ptz.getClient(worker(r.getKey()).getSessionId());
                if (c != null)
                    return c;
            }
        throw new IllegalArgumentException("PTZ node " + token + " has no " + NAMESPACE_PTZ + " connection");
    }

    private void send(SocketIOClient c, String event, Object payload) {
        print("> " + sessions.get(c.getSessionId()) + " " + event + (payload == null ? "" : " " + compact(payload)));
        if (payload == null)
            c.sendEvent(event);
        else
            c.sendEvent(event, payload);
    }

    /** Sends an event that asks for an answer, and waits for it. */
    private Object request(SocketIOClient c, String event, Object payload) throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        pending.put(answer, c.getSessionId());
        print("> " + sessions.get(c.getSessionId()) + " " + event + " " + compact(payload));
        c.sendEvent(event, new AckCallback<Object>(Object.class) {
            @Override
            public void onSuccess(Object result) {
                answer.complete(result);
            }
        }, payload);
        Object result;
        try {
            result = answer.get(ACK_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } finally {
            pending.remove(answer);
        }
        if (result == NO_ANSWER) {
            print("= " + event + ": no answer, the worker disconnected");
            return null;
        }
        print("= " + event + " " + compact(result));
        return result;
    }

    private void arrived(SocketIOClient c, String event, Object data) {
        String id = workerOf(c, data);
        record(id, event, data);
        print("< " + id + " " + event + (data == null ? "" : " " + compact(data)));
        changed();
    }

    private synchronized void record(String id, String event, Object data) {
        events.add(new Received(id, event, data));
        if (events.size() > KEEP_EVENTS)
            events.removeFirst();
    }

    private synchronized void changed() {
        notifyAll();
    }

    private String workerOf(SocketIOClient c, Object data) {
        String id = sessions.get(c.getSessionId());
        if (id == null && data instanceof Map)
            id = (String) ((Map<?, ?>) data).get(((Map<?, ?>) data).containsKey("id") ? "id" : "worker_id");
        return id != null ? id : String.valueOf(c.getRemoteAddress());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof List ? (List<Map<String, Object>>) value : List.of();
    }

    private static int count(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof Collection ? ((Collection<?>) value).size() : 0;
    }

    private String compact(Object value) {
        String text;
        try {
            text = json.writeValueAsString(value);
        } catch (Exception e) {
            text = String.valueOf(value);
        }
        return text.length() > 300 ? text.substring(0, 300) + "...(" + text.length() + " chars)" : text;
    }

    private synchronized void print(String line) {
        System.out.println(line);
    }
}
