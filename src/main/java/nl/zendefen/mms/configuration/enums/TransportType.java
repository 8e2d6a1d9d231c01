/*
 * Lists the transports a worker can use, each with a lowercase string value. fromString matches
 * that value case-insensitively, so "SOCKETIO" gives SocketIO, and unknown text throws
 * IllegalArgumentException.
 */
package nl.zendefen.mms.configuration.enums;

import java.util.Objects;

public enum TransportType {
    SocketIO("socketio"),
    AndroidIntent("android_intent");

    public final String value;

    TransportType(String value) {
        this.value = value;
    }

    public static TransportType fromString(String text) {
        Objects.requireNonNull(text);
        for (TransportType b : TransportType.values()) {
            if (b.value.equalsIgnoreCase(text)) {
                return b;
            }
        }
        throw new IllegalArgumentException("Bad MMS transport type: " + text);
    }
}
