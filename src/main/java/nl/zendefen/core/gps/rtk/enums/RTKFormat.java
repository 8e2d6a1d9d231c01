/*
 * Names the stream format used for RTK corrections. Each constant holds a lowercase string, and
 * fromString maps such a string back to its constant, so configuration text and enum values
 * convert both ways.
 */
package nl.zendefen.core.gps.rtk.enums;

import java.util.Objects;

/**
 * The general format of the incoming stream used for RTK corrections.
 */
public enum RTKFormat {
    /**
     * None - this format is not used.
     */
    None("none"),
    /**
     * The RTCM-3 standard.
     */
    RTCM3("rtcm3"),
    /**
     * The SPARTN augmentation protocol.
     */
    SPARTN("spartn"),
    /**
     * The Veripos protocol.
     */
    VERIPOS("veripos");

    /**
     * The string value of this enumerant.
     */
    public final String value;

    RTKFormat(String type) {
        this.value = type;
    }

    /**
     * Converts well-known strings to enumerants of this type.
     */
    public static RTKFormat fromString(String type) {
        Objects.requireNonNull(type);
        for (RTKFormat item : RTKFormat.values()) {
            // Case-insensitive, so "RTCM3" and "rtcm3" both give RTCM3. "none" is an ordinary
            // value that gives None, while null throws and any other text is rejected.
            if (item.value.equalsIgnoreCase(type)) {
                return item;
            }
        }
        throw new IllegalArgumentException("Illegal RTKFormat enumerant!");
    }
}
