/*
 * Connects a worker to the management server over Socket.IO, with one socket per namespace listed
 * in the inherited dispatch_table, all sharing the Manager passed in. The constructor registers
 * logging on the Manager's reconnect events, creates the sockets, attaches a listener for every
 * dispatched event and a handler that reconnects after a server-side disconnect, then connects
 * them and starts a watchdog thread. Incoming events go through wrapDispatch and dispatchWithAck,
 * which unwrap the JSON arguments, run handleIncomingEvent and acknowledge the result. Outgoing
 * events go through sendEventInternal. The sockets map is shared by the event handlers, the
 * watchdog and disconnect, which stops the watchdog first and then empties the map.
 */
package nl.zendefen.mms.sio;

import io.socket.client.Ack;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.utils.json.Json;
import nl.zendefen.mms.core.HubBase;
import nl.zendefen.mms.core.IWorker;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An IHub implementation that communicates with the MMS through the Socket.IO protocol using the
 * Java Socket.IO client.
 * <p>
 * This hub sets up at least one socket for every namespace in the {@code dispatch_table}.
 * <p>
 * All sockets are setup with a default set of options.
 */
public class SocketIOHub extends HubBase {

    public static final String logtag = "SocketIOHub";

    /**
     * An active Manager instance.
     */
    private final Manager manager;

    /**
     * The socket io manager options.
     */
    private final Manager.Options opts;

    /**
     * An active hub that maps a namespace the currently active socket for that namespace.
     * <p>
     * NOTE: Usually this will only contain "/". But when the server namespaces are specified, there will be one socket per
     *       namespace.
     */
    private Map<String, Socket> sockets  = new HashMap<>();

    /**
     * Background thread that watches for connection issues and forces a fresh connection
     * after a grace period (10 seconds for the initial connect, and 3+ consecutive 5-second
     * polls of being disconnected).
     */
    private Thread watchdog;

    /**
     * Instantiate a SocketIOHub.
     *
     * @param manager
     *     Instance of Manager that manages all sockets for the given namespaces. You should construct this in advance and may
     *     optionally apply socket.io options to it before supplying it.
     *
     * @param opts
     *     The same opts used to create the Manager passed in as the first argument.
     *
     * @param nodeRef
     *     Source node.
     */
    public SocketIOHub(Manager manager, Manager.Options opts, IWorker nodeRef) {
        super(nodeRef);

        Objects.requireNonNull(manager);

        this.manager = manager;
        this.opts = opts;

        manager.on("reconnect", args -> {
            // The Manager passes the attempt count as the first argument; -1 is logged when it is
            // missing or not a number.
            int attempts = (args != null && args.length > 0 && args[0] instanceof Number)
                ? ((Number) args[0]).intValue() : -1;
            Logger.info(logtag, "Socket.IO reconnected to hub after " + attempts + " attempt(s)");
        });
        manager.on("reconnect_attempt", args -> {
            int attempt = (args != null && args.length > 0 && args[0] instanceof Number)
                ? ((Number) args[0]).intValue() : -1;
            Logger.info(logtag, "Socket.IO reconnection attempt #" + attempt);
        });
        manager.on("reconnect_error", args -> {
            String err = (args != null && args.length > 0) ? String.valueOf(args[0]) : "unknown";
            Logger.warning(logtag, "Socket.IO reconnection error: " + err);
        });
        manager.on("reconnect_failed", args -> {
            Logger.error(logtag, "Socket.IO reconnection failed \u2014 all attempts exhausted");
        });

        // Create Socket objects for every dispatch table. Do not establish connections yet. We will dispatch them when we call
        // connect for all of them later.
        for(final String namespace : dispatch_table.keySet()) {
            Logger.debug(logtag, "Creating SocketIO Socket for namespace " + namespace);
            // Sockets are only created here; connect is called further down, after every listener
            // is attached, so no event can arrive before its handler exists.
            Socket socket = manager.socket(namespace, opts);
            sockets.put(namespace, socket);
        }

        // Setup dispatching for all sockets in every dispatch table. This will create a Listener for every event type we want to
        // dispatch.
        for(final Map.Entry<String, Map<String, HubBase.EventCallback>> de : dispatch_table.entrySet()) {

            final String namespace  = de.getKey();
            // Every key of dispatch_table got a socket in the loop above, so this lookup finds one
            // for each namespace.
            final Socket socket     = sockets.get(namespace);

            for (Map.Entry<String, HubBase.EventCallback> ce : de.getValue().entrySet()) {
                final String eventType = ce.getKey();
                // Each event gets its own listener that carries its namespace and event name, so
                // one dispatch path serves all of them.
                socket.on(eventType, wrapDispatch(namespace, eventType, ce.getValue()));
            }
        }

        // Register a disconnect handler on every socket. A server-initiated disconnect
        // ("io server disconnect") leaves the socket in a "manual" disconnected state
        // and cancels the auto reconnect feature. By calling connect() again in that branch we
        // explicitly bring the socket back online.
        for(final Map.Entry<String, Socket> s : sockets.entrySet()) {
            final String namespace = s.getKey();
            final Socket socket    = s.getValue();
            // Registered per socket, so each namespace recovers on its own; any other disconnect
            // reason is left to the Manager's automatic reconnection.
            socket.on("disconnect", args -> {
                String reason = (args != null && args.length > 0) ? String.valueOf(args[0]) : "";
                if ("io server disconnect".equals(reason)) {
                    Logger.info(logtag, "Server closed namespace " + namespace + " \u2014 calling connect() to resume auto-reconnect");
                    socket.connect();
                }
            });
        }

        // Initialize the socket connections
        for(Map.Entry<String, Socket> t : sockets.entrySet()) {
            Logger.debug(logtag, "Connecting to SocketIO namespace " + t.getKey());
            t.getValue().connect();
        }

        // Start a background watchdog that detects persistent connection failures.
        // When the socket stays disconnected for longer than the grace period and the manager
        // is not reconnecting by itself, we force a fresh connection.
        watchdog = new Thread(() -> {
            try {
                // Give the initial connection attempt time to succeed
                Thread.sleep(10_000);

                int disconnectedPolls = 0;
                final int FORCE_RECONNECT_AFTER_POLLS = 3;    // 3 × 5 s = 15 s
                final int HEALTHY_POLL_INTERVAL_MS    = 15_000;
                final int UNHEALTHY_POLL_INTERVAL_MS  = 5_000;

                while (!Thread.currentThread().isInterrupted()) {
                    // Health is judged only by the "/" socket through getIsConnected, so this
                    // counts as disconnected whenever there is no "/" socket.
                    if (getIsConnected()) {
                        // Healthy — reset counter and wait longer before next check
                        disconnectedPolls = 0;
                        Thread.sleep(HEALTHY_POLL_INTERVAL_MS);
                    } else {
                        disconnectedPolls++;
                        // The counter is not reset after a forced reconnect, so while the link
                        // stays down and the Manager is not reconnecting, a fresh connection is
                        // forced again on every 5 s poll.
                        if (disconnectedPolls >= FORCE_RECONNECT_AFTER_POLLS) {
                            // Skipped while the Manager's own reconnection is running, so the two
                            // do not compete over the same connection.
                            if (!manager.isReconnecting()) {
                                Logger.info(logtag,
                                    "Connection watchdog: hub unreachable for "
                                    + (disconnectedPolls * (UNHEALTHY_POLL_INTERVAL_MS / 1000))
                                    + "s, forcing fresh connection");

                                synchronized (sockets) {
                                    // Stop here once disconnect has asked the watchdog to end
                                    if (Thread.currentThread().isInterrupted()) {
                                        break;
                                    }
                                    // Tear down all namespace sockets
                                    for (Socket sk : sockets.values()) {
                                        // Every namespace socket is disconnected before manager.open
                                        // so that the connect calls below start from a fresh
                                        // underlying connection.
                                        sk.disconnect();
                                    }
                                    // Open a brand-new underlying connection
                                    manager.open();
                                    // Re-attach namespace sockets
                                    for (Socket sk : sockets.values()) {
                                        sk.connect();
                                    }
                                }
                            }
                        }
                        Thread.sleep(UNHEALTHY_POLL_INTERVAL_MS);
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag after the exception cleared it, then lets the thread
                // end; disconnect relies on this to stop the watchdog.
                Thread.currentThread().interrupt();
            }
        }, "SocketIO-Watchdog-" + nodeRef.getId());
        // A non-daemon thread keeps the JVM running until disconnect interrupts it.
        watchdog.setDaemon(false);
        watchdog.start();
    }

    /**
     * Functional interface for incoming event handling
     * (to be able to separate incoming handling from ack handling)
     */
    interface IncomingHandler {
        Object handle(Object arg);
    }

    /**
     * Extract passed args from an Object array into a single object (null/Map/List) if we can pick up a single
     * argument.
     */
    private static Object extractObjectArray(Object... args) {
        // Only the first argument is kept; any extra arguments are ignored.
        if (args == null || args.length == 0)
            return null;

        Object arg = args[0];

        // JSON containers are converted to a Map or List so that handlers get plain Java
        // collections; any other value passes through unchanged.
        if (arg instanceof JSONObject)
            arg = Json.jsonToMap((JSONObject) arg);
        else if (arg instanceof JSONArray)
            arg = Json.jsonToList((JSONArray)arg);

        return arg;
    }

    private Emitter.Listener wrapDispatch(final String namespace, final String eventType, final HubBase.EventCallback dispatcher) {

        return new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                dispatchWithAck(unwrapped -> handleIncomingEvent(namespace, eventType, unwrapped), namespace, eventType, args);
            }

        };

    }

    /**
     * Static and package-visible, so the ack flow can be driven with any IncomingHandler, not only
     * handleIncomingEvent.
     */
    static void dispatchWithAck(IncomingHandler incomingHandler, String namespace, String eventType, Object... args) {
        // Extract callback (ack) if we have one (passed last)
        Ack callback = null;
        // Socket.IO places the Ack last when the sender asked for a reply; it is removed so that
        // extractObjectArray never sees it as data.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Ack) {
            callback = (Ack) args[args.length - 1];
            args = Arrays.copyOf(args, args.length - 1);
        }

        // Handle incoming event into a result
        Object result = null;
        try {
            // Process incoming event
            result = incomingHandler.handle(extractObjectArray(args));
        } catch (Exception e) {
            Logger.error(logtag, "Got exception while dispatching " + namespace + "/" + eventType + "! " + e);

            // Get failure return value (if there is one for this command)
            result = SocketIOAck.failureResult(eventType, e);
        }

        // If Ack callback is present, send back result as ack
        if(callback != null) {
            // Without an Ack the result is dropped, because the sender did not ask for a reply.
            SocketIOAck.send(callback, namespace, eventType, result);
        }
    }

    /**
     * Always a one-element array, so the Map goes out as a single event argument.
     */
    private static Object[] mapToObjectArray(Map<String, Object> message) {
        return new Object[] {
                // Wrap the map in a JSONObject so it is sent as a JSON object.
                new JSONObject(message)
        };
    }

    /**
     * Only one socket per namespace is used; there is no queueing, so an event for a namespace
     * with no socket is dropped after logging.
     */
    private void sendEventInternal(String namespace, String eventType, HubBase.EventCallback callback, Object... args) {
        Socket socket = sockets.get(namespace);
        if(socket != null) {
            // Without a callback nothing waits for or handles the server's reply.
            if(callback == null)
                socket.emit(eventType, args);
            else
                socket.emit(eventType, args, new Ack() {
                    @Override
                    public void call(Object... args) {
                        // The server's reply goes through the same first-argument unwrapping as
                        // incoming events, so the callback sees a Map, a List, a plain value or
                        // null.
                        callback.callback(extractObjectArray(args));
                    }
                });
        } else
            Logger.error(logtag, "Cannot send event " + eventType + " to namespace " + namespace + " for which we " +
                    "don't have a connected socket!");
    }

    @Override
    protected <T extends Map<String, Object> & Serializable> void sendEvent(String namespace, String eventType, T message, HubBase.EventCallback callback) throws IOException {
        sendEventInternal(namespace, eventType, callback, mapToObjectArray(message));
    }

    @Override
    protected void sendEvent(String namespace, String eventType, String message, HubBase.EventCallback callback) throws IOException {
        // A String message is emitted as a single raw argument, without JSON wrapping.
        sendEventInternal(namespace, eventType, callback, message);
    }

    @Override
    public void disconnect() {
        // Stop the watchdog first so it does not race with our teardown
        if (watchdog != null) {
            // Interrupting wakes the watchdog out of Thread.sleep, which ends its loop through the
            // InterruptedException branch.
            watchdog.interrupt();
            watchdog = null;
        }

        stopLogForwarding();

        synchronized (sockets) {
            for(Map.Entry<String, Socket> t : sockets.entrySet()) {
                Logger.debug(logtag, "Disconnecting from namespace " + t.getKey());
                t.getValue().disconnect();
            }

            // Cleared after disconnecting, so getIsConnected returns false and later sends are logged
            // and dropped.
            sockets.clear();
        }
    }

    @Override
    public boolean getIsConnected() {
        // Check if Socket/Manager is online by selecting default namespace, which is most likely to be connected if anything at
        // all is connected.
        Socket socket = sockets.get("/");

        // Returns false when there is no "/" namespace in sockets, even if other namespaces are
        // connected.
        return socket != null && socket.connected();
    }

    @Override
    public void getHubTelemetry(Telemetry output) {

        Objects.requireNonNull(output);

        // These defaults are reported as they are when no "/" socket exists, for example after
        // disconnect.
        String      id  = "";
        boolean connected   = false;
        boolean reconnecting = false;

        // Only the socket of the default namespace is reported
        Socket socket = sockets.get("/");
        if(socket != null) {
            // The Manager is taken from the socket; for sockets created in the constructor this is
            // the Manager passed to it.
            Manager manager = socket.io();
            id              = socket.id();
            connected       = socket.connected();
            reconnecting    = manager.isReconnecting();
        }

        output.addEntry("Socket ID", id, "SocketIO");
        output.addEntry("Connected", connected, "SocketIO");
        output.addEntry("Reconnecting", reconnecting, "SocketIO");

    }
}
