/*
 * Turns handler results into acknowledgements for Socket.IO callbacks. encode recursively rewrites
 * Maps into JSONObject and Collections into JSONArray so the client serializes them as JSON.
 * failureResult supplies a fallback reply for the one command whose sender expects a result even
 * on error. send encodes a result and calls the Ack, logging rather than rethrowing any failure.
 * The class holds no state, and its private constructor prevents instances.
 */
package nl.zendefen.mms.sio;

import io.socket.client.Ack;

import java.util.Collection;
import java.util.Map;

import nl.zendefen.core.Logger;
import nl.zendefen.mms.core.protocol.datastructures.SettingsUpdateResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for acknowledging Socket.IO callbacks.
 * <p>
 * Socket.IO callbacks (e.g. the last argument of
 * {@link io.socket.emitter.Emitter.Listener#call(Object...)}) can be acknowledged by invoking an {@link Ack}
 * containing the return value as a json-compatible format. Depending on the specific event, we
 * may want to acknowledge the call with a fallback value on error.
 * <p>
 * This class contains all logic required to process the different steps for generating an acknowledgement.
 */
public final class SocketIOAck {

    private static final String logtag = "SocketIOAck";
    private SocketIOAck() {}

    /**
     * Encode a value into json-compatible types. This is necessary because some returned objects need a
     * bit of help being sent via Socket.IO e.g. because it loses {@link Map} class data.
     *
     * @param object
     *     The value to encode.
     *
     * @return The encoded object. This could be more or less the same object, or could be a different object.
     */
    public static Object encode(Object object) {

        // Example: a Map of 1 to a List of "a" and "b" becomes the JSON object {"1":["a","b"]}.
        if(object instanceof Map) {

            // Convert the Map entries into a JSONObject so it gets serialized properly.
            JSONObject jsonObject = new JSONObject();

            // The unchecked cast works for any key type because keys are only passed to
            // String.valueOf. Two keys with the same string form overwrite each other, and the
            // later one in iteration order wins.
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>)object).entrySet()) {

                try {
                    // Values are encoded recursively, so Maps and Collections nested at any depth
                    // are converted too.
                    jsonObject.put(String.valueOf(entry.getKey()), encode(entry.getValue()));
                } catch (JSONException e) {
                    // JSONException is checked; it is rethrown unchecked so that encode keeps its
                    // plain signature.
                    throw new IllegalArgumentException(e);
                }

            }

            return jsonObject;
        }
        else if (object instanceof Collection) {

            // Also convert collection types to JSONArray explicitly, encoding every item.
            JSONArray jsonArray = new JSONArray();
            // Item order follows the collection's iterator, so a List keeps its order and a
            // HashSet does not promise one.
            for(Object item : (Collection) object)
                jsonArray.put(encode(item));

            return jsonArray;
        }

        // Not a Map or Collection, just return the value as is
        return object;
    }

    /**
     * Get a result object on failure in specific scenario's (some commands should always return the failed
     * object, e.g. SettingsUpdateResult).
     * <p>
     * Currently only the {@code worker_receive_setting} event/command has a specified failure return value.
     *
     * @param command
     *     Command that failed.
     *
     * @param ex
     *     Exception that caused of the command to fail.
     *
     * @return The result value if there is one for the given command, or {@code null} if there isn't.
     */
    public static Object failureResult(String command, Exception ex) {
        // Every other command gets null, which makes send acknowledge with no arguments.
        if (!"worker_receive_setting".equals(command))
            return null;

        // When applying settings fails, return a failed SettingsUpdateResult
        // so that the server receives the failure reason.
        String msg = ex.getMessage();
        // Example: a message "timeout" gives "Worker failed to apply settings: timeout", and a
        // null message leaves off the colon part. toMap returns a Map, which send then turns into
        // a JSONObject through encode.
        return SettingsUpdateResult.failed(
                "Worker failed to apply settings" + (msg != null ? ": " + msg : "")
        ).toMap();
    }

    /**
     * Acknowledge the given {@link Ack} with the given {@code result}.
     * <p>
     * Failures while acknowledging are logged and not rethrown.
     *
     * @param ack
     *     Ack object to acknowledge.
     *
     * @param namespace
     *     The namespace that was being invoked.
     *
     * @param event
     *     The event that was being invoked.
     *
     * @param result
     *     Result that is to be acknowledged with.
     */
    public static void send(Ack ack, String namespace, String event, Object result) {

        try {

            Object encResult = encode(result);
            // A null result, for example from failureResult for a command without a fallback, is
            // acknowledged with an empty argument list rather than a single null.
            if(encResult == null) {
                ack.call();
            } else
                ack.call(encResult);

        }
        catch(Exception ex) {
            // Swallowed after logging, so one failed acknowledgement never propagates into the
            // Socket.IO event thread that is dispatching.
            Logger.error(logtag, "Failed to acknowledge " + namespace + "/" + event + "! "
                    + ex);
        }
    }
}
