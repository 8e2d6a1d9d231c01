/*
 * Maps RTK correction sources between numeric codes and ASCII names in both directions, throwing
 * IllegalArgumentException on any unmatched input.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

public enum RTKSourceType {
    RTCM(0, "RTCM"),
    RTCA(1, "RTCA"),
    CMR(2, "CMR"),
    AUTO(10, "AUTO"),
    NONE(11, "NONE"),
    RTCMV3(13, "RTCMV3"),
    NOVATELX(14, "NOVATELX");

    public final String ascii;
    public final int decimal;

    /**
     * Parameter order is code then name, matching the constant declarations above even though the
     * fields are declared name first.
     */
    RTKSourceType(int decimal, String ascii) {
        this.ascii = ascii;
        this.decimal = decimal;
    }

    /**
     * Codes are sparse: 12 lies between NONE and RTCMV3 but belongs to no constant, so it throws.
     */
    public static RTKSourceType fromDecimal(int decimal) {
        for (RTKSourceType s : RTKSourceType.values())
            if (s.decimal == decimal)
                return s;
        throw new IllegalArgumentException("Illegal NovAtel RTKSourceType decimal constant!");
    }

    public static RTKSourceType fromAscii(String ascii) {
        Objects.requireNonNull(ascii);
        for (RTKSourceType s : RTKSourceType.values())
            if (s.ascii.equalsIgnoreCase(ascii))
                return s;
        throw new IllegalArgumentException("Illegal NovAtel RTKSourceType ascii constant: " + ascii);
    }
}
