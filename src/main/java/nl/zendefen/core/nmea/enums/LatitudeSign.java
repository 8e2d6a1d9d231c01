/*
 * Maps the N or S hemisphere character of a latitude to a constant.
 */
package nl.zendefen.core.nmea.enums;

/**
 * North/South indicator for latitude
 */
public enum LatitudeSign {
    North('N'),
    South('S');

    public final char sign;

    LatitudeSign(char sign_) {
        sign = sign_;
    }

    /**
     * Matching is case-sensitive: 'n' throws IllegalArgumentException like any other unknown
     * character.
     */
    public static LatitudeSign fromChar(char sign) {
        for (LatitudeSign s : values()) {
            if (s.sign == sign)
                return s;
        }

        throw new IllegalArgumentException("Invalid LatitudeSign character!");
    }
}
