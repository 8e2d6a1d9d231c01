/*
 * Maps the one-letter positioning mode indicator to a constant, with N meaning invalid.
 */
package nl.zendefen.core.nmea.enums;

/**
 * Mode indicator for RMC and GLL
 */
public enum PositioningSystemModeIndicator {
    Autonomous('A'),
    Differential('D'),
    Estimated('E'),
    Manual('M'),
    Invalid('N');

    public final char value;

    PositioningSystemModeIndicator(char value_) {
        value = value_;
    }

    /**
     * Case-insensitive, since the character is upper-cased before the search, so 'd' yields
     * Differential; anything other than A, D, E, M or N throws IllegalArgumentException.
     */
    public static PositioningSystemModeIndicator fromChar(char value) {
        value = Character.toUpperCase(value);

        for (PositioningSystemModeIndicator v : values()) {
            if (v.value == value)
                return v;
        }

        throw new IllegalArgumentException("Bad positioning mode indicator character!");
    }
}
