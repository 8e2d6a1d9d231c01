/*
 * Lists how RTK corrections reach the receiver: off, over NTRIP, over MQTT, or from the GNSS
 * receiver itself. Each constant carries a lowercase key that fromString matches.
 */
package nl.zendefen.core.gps.rtk.enums;

import java.util.Objects;

/**
 * Modes of RTK
 */
public enum RTKMode {
    /**
     * Disable RTK.
     */
    DisableRTK("disable"),
    /**
     * Use NTRIP to deliver RTK corrections.
     */
    NTRIP("ntrip"),
    /**
     * Use MQTT to deliver RTK corrections.
     */
    MQTT("mqtt"),
    /**
     * Use the GNSS receiver's internal capabilities to deliver RTK.
     */
    GNSSInternal("gnss");

    /**
     * The string value of this enumerant.
     */
    public final String value;

    RTKMode(String type) {
        this.value = type;
    }

    /**
     * Converts well-known strings to enumerants of this type.
     */
    public static RTKMode fromString(String mode) {
        Objects.requireNonNull(mode);
        for (RTKMode item : RTKMode.values()) {
            // Comparison ignores case, so "MQTT" gives MQTT. A null mode throws
            // NullPointerException and an unknown one throws IllegalArgumentException.
            if (item.value.equalsIgnoreCase(mode)) {
                return item;
            }
        }
        throw new IllegalArgumentException("Illegal RTKMode enumerant!");
    }
}
