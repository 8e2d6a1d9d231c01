/*
 * Lists the fix-quality codes, each with its byte value, and maps a received byte back to its
 * constant.
 */
package nl.zendefen.core.nmea.enums;

public enum GPSQuality {
    NoFix((byte) 0),
    SinglePoint((byte) 1),
    PseudoRangeDifferential((byte) 2),
    NotApplicable((byte) 3),
    RTKFixedAmbiguity((byte) 4),
    RTKFloatingAmbiguity((byte) 5),
    DeadReckoningMode((byte) 6),
    ManualInputMode((byte) 7),
    SimulatorMode((byte) 8),
    WAAS((byte) 9);

    public final byte value;
    /**
     * Bounds of the codes defined above; fromByte does not consult them.
     */
    public final static byte MIN_VALUE = 0;
    public final static byte MAX_VALUE = 9;

    GPSQuality(byte value_) {
        value = value_;
    }

    /**
     * Linear search over the constants; any byte outside 0 to 9 throws IllegalArgumentException.
     */
    public static GPSQuality fromByte(byte value) {
        for (GPSQuality v : values()) {
            if (v.value == value)
                return v;
        }

        throw new IllegalArgumentException("Invalid GPS Quality!");
    }

}
