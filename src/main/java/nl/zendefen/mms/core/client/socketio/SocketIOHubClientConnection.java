/*
 * Carries the hub protocol over Socket.IO, with one socket per namespace, all taken from one
 * Manager. The constructor subscribes each socket to the events in the base class's dispatch_table
 * and also to every other incoming event. Both paths end in handleIncoming, which decodes the payload,
 * calls dispatchEvent and answers any acknowledgement. Outgoing events find their socket by
 * namespace in sockets; maps are converted to JSONObject on the way out, and JSON is converted
 * back to maps or lists on the way in.
 */
package nl.zendefen.mms.core.client.socketio;

import io.socket.client.Ack;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.collections.Utils;
import nl.zendefen.core.utils.json.Json;
import nl.zendefen.mms.core.client.ClientConnectionBase;
import nl.zendefen.mms.core.client.IClient;
import nl.zendefen.mms.sio.SocketIOAck;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocketIOHubClientConnection extends ClientConnectionBase {
    private static final String logtag = "SocketIOHubClientConnectionBase";

    /**
     * Filled only by the constructor and emptied by disconnect. If a namespace is missing here,
     * sendEvent logs an error and returns.
     */
    private Map<String, Socket> sockets = new HashMap<>();

    public SocketIOHubClientConnection(IClient caller, Manager manager,
        Manager.Options opts)
    {
        super(caller);
        Objects.requireNonNull(manager);
        if (null == opts) {
            opts = new Manager.Options();
        }

        // Try to connect to all subscribed namespaces
        for (final String namespace : new String[] { 
            ClientConnectionBase.NAMESPACE_ROOT,
            ClientConnectionBase.NAMESPACE_PTZ
        }) {
            Socket sock = manager.socket(namespace, opts);
            // Non-null only because the base constructor already created maps for both namespaces.
            // A namespace added to this loop needs a registration there too.
            final Map<String, IDispatch> ns_table = dispatch_table.get(namespace);
            for (final var evt : ns_table.entrySet()) {
                sock.on(evt.getKey(), new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        SocketIOHubClientConnection.this.onEvent(namespace, evt.getKey(), args);
                    }
                });
            }
            
            sock.onAnyIncoming(new Emitter.Listener() {
                @Override
                public void call(Object... args) { 
                    // Events with a named listener are already dispatched by that listener.
                    if (args.length > 0 && args[0] instanceof String && sock.hasListeners((String)args[0])) {
                        return;
                    }
                    SocketIOHubClientConnection.this.onEvent(namespace, args);
                }
            });
            
            sock.connect();
            sockets.put(namespace, sock);
        }
    }

    interface Dispatcher {
        public Object dispatch(final String namespace, final String event, final Object data) throws Exception;
    }

    /**
     * Only the first argument is used. For example, [JSONObject, "x"] becomes a Map and "x" is
     * dropped, while a plain value such as a String is returned as it is.
     */
    private static Object decodeObject(Object... args) {
        if (null == args || 0 == args.length) {
            return null;
        }
        final Object first = args[0];
        if (first instanceof JSONObject) {
            return Json.jsonToMap((JSONObject)first);
        }

        if (first instanceof JSONArray) {
            return Json.jsonToList((JSONArray)first);
        }

        return first;
    }

    private void onEvent(String namespace, String event, Object... args) {
        handleIncoming((String ns, String ev, Object data) -> { return dispatchEvent(ns, ev, data); }, namespace, event, args);
    }

    static void handleIncoming(Dispatcher dispatcher, String namespace, String event, Object... args) {
        Ack ack = null;
        // Socket.IO passes the acknowledgement as the last argument. For example, ["x", ack]
        // leaves ack set and args as ["x"], so decodeObject sees "x".
        if (args != null && (args.length > 0) && (args[args.length - 1] instanceof Ack)) {
            ack = (Ack)args[args.length - 1];
            args = Arrays.copyOf(args, args.length - 1);
        }

        Object result = null;
        try {
            result = dispatcher.dispatch(namespace, event, decodeObject(args));
        } catch (Exception e) {
            Logger.error(logtag, "Got exception while dispatching " + namespace + "/" + event + "! " + e);
            result = SocketIOAck.failureResult(event, e);
        }

        // An event with no handler gives a null result from dispatchEvent, and that null is still
        // sent when an acknowledgement was requested.
        if (ack != null) {
            SocketIOAck.send(ack, namespace, event, result);
        }
    }

    /**
     * Receives catch-all events whose first argument is the event name. For example, ["start",
     * payload] dispatches "start" with the remaining arguments.
     */
    private void onEvent(String namespace, Object... args) {
        if (0 == args.length) {
            Logger.error(logtag, "Got onEvent with empty argument array!");
            return;
        }

        Object[] newArgs = (args.length > 1) ? 
                            Utils.sliceOrSource(Object.class, args, 1, args.length - 1) : 
                            new Object[0];

        onEvent(namespace, (String)args[0], newArgs);
    }

    private void sendEvent(String namespace, String event, final IEventCallback callback, Object... args) {
        Socket sock = sockets.get(namespace);
        if (sock == null) {
            Logger.error(logtag, "Cannot send event " + event + " to namespace " + namespace + " that we did not subscribe to!");
            return;
        }

        // A null args from the data overloads means no payload and is sent the same as an empty
        // array.
        if (null == args) {
            args = new Object[0];
        }

        if (callback != null) {
            // The callback gets the reply decoded by decodeObject, under the namespace and event
            // of the original send.
            sock.emit(event, args, new Ack() {
                @Override
                public void call(Object... args) {
                    callback.call(namespace, event, decodeObject(args));
                }
            });
        } else {
            sock.emit(event, args);
        }
    }

    @Override
    protected void sendEvent(String namespace, String event, IEventCallback cb) throws IOException {
        sendEvent(namespace, event, cb, new Object[] {});
    }

    @Override
    protected void sendEvent(String namespace, String event, String data, IEventCallback cb) throws IOException {
        sendEvent(namespace, event, cb, (data != null) ? new Object[] { data } : null);
    }

    @Override
    protected <T extends Map<String, Object> & Serializable>
        void sendEvent(String namespace, String event, T data, IEventCallback cb) throws IOException
    {
        // The map is converted to a JSONObject for Socket.IO; decodeObject does the reverse for
        // replies.
        sendEvent(namespace, event, cb, (data != null) ? new Object[] { new JSONObject(data) } : null);
    }

    @Override
    public void disconnect() {
        Logger.debug(logtag, "Disconnecting client SocketIO hub connection");
        Iterator<Map.Entry<String, Socket>> iter = sockets.entrySet().iterator();
        while (iter.hasNext()) {
            final var entry = iter.next();
            Logger.debug(logtag, "Disconnecting namespace " + entry.getKey());
            entry.getValue().disconnect();
        }
        // After the map is cleared, later sends to any namespace log an error and do nothing.
        sockets.clear();
    }
}
