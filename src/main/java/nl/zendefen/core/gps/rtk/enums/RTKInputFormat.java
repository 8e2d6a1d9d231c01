/*
 * Names the format of input fed to the RTK engine. fromString turns a configured string into a
 * constant, with None standing for no input at all.
 */
package nl.zendefen.core.gps.rtk.enums;

/**
 * The format of input data to the RTK engine.
 */
public enum RTKInputFormat {
    /**
     * No input.
     */
    None(null),
    /**
     * Input data is NMEA-0183 GGA sentences.
     */
    NMEA_GPGGA("nmea_gpgga");

    /**
     * The string value of this enumerant.
     */
    public final String value;

    RTKInputFormat(String type) {
        this.value = type;
    }

    /**
     * Converts well-known strings to enumerants of this type.
     */
    public static RTKInputFormat fromString(String type) {
        // Null or empty input returns None without looping. None's own value is null and could
        // never match a string, which is also why the loop skips null values.
        if (type == null || type.isEmpty()) {
            return None;
        }
        for (RTKInputFormat item : RTKInputFormat.values()) {
            if (item.value != null && item.value.equalsIgnoreCase(type)) {
                return item;
            }
        }
        throw new IllegalArgumentException("Illegal RTKInputFormat enumerant!");
    }
}
