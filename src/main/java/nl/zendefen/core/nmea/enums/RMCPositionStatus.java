/*
 * Maps the RMC position status letter to a constant, with A meaning valid and V meaning invalid.
 */
package nl.zendefen.core.nmea.enums;

public enum RMCPositionStatus {
    Valid('A'),
    Invalid('V');

    public final char value;

    RMCPositionStatus(char value_) {
        value = value_;
    }

    /**
     * Lower-case letters are accepted because the character is upper-cased first; any other
     * character throws IllegalArgumentException.
     */
    public static RMCPositionStatus fromChar(char value) {
        value = Character.toUpperCase(value);

        for (RMCPositionStatus v : values()) {
            if (v.value == value)
                return v;
        }
        throw new IllegalArgumentException("Invalid RMC position validity character!");
    }
}
