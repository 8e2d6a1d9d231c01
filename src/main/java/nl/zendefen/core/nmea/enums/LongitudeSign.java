/*
 * Maps the E or W character of a longitude to a constant; fromChar is case-sensitive and throws
 * IllegalArgumentException on any other character.
 */
package nl.zendefen.core.nmea.enums;

public enum LongitudeSign {
    West('W'),
    East('E');

    public final char sign;

    LongitudeSign(char sign_) {
        sign = sign_;
    }

    public static LongitudeSign fromChar(char sign) {
        for (LongitudeSign s : values()) {
            if (s.sign == sign)
                return s;
        }

        throw new IllegalArgumentException("Invalid longitude sign character!");
    }
}
