/*
 * Maps the E or W character of a magnetic direction field to a constant.
 */
package nl.zendefen.core.nmea.enums;

public enum MagneticDirection {
    West('W'),
    East('E');

    public final char value;

    MagneticDirection(char sign_) {
        value = sign_;
    }

    public static MagneticDirection fromChar(char sign) {
        // Upper-casing first lets 'e' and 'w' match too; any other character throws
        // IllegalArgumentException.
        sign = Character.toUpperCase(sign);

        for (MagneticDirection s : values()) {
            if (s.value == sign)
                return s;
        }

        throw new IllegalArgumentException("Bad magnetic direction character!");
    }
}
