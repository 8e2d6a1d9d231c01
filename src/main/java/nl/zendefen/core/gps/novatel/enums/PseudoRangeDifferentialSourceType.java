/*
 * Maps pseudorange differential correction sources between numeric codes and ASCII names in both
 * directions; both lookups scan the constants and throw IllegalArgumentException on no match.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

public enum PseudoRangeDifferentialSourceType {
    RTCM(0, "RTCM"),
    RTCA(1, "RTCA"),
    SBAS(5, "SBAS"),
    RTK(6, "RTK"),
    AUTO(10, "AUTO"),
    NONE(11, "NONE");

    public final int decimal;
    public final String ascii;

    PseudoRangeDifferentialSourceType(int decimal, String ascii) {
        this.decimal = decimal;
        this.ascii = ascii;
    }

    /**
     * Case-insensitive, so "sbas" yields SBAS; the error message echoes the rejected text, and
     * null throws NullPointerException first.
     */
    public static PseudoRangeDifferentialSourceType fromAscii(String ascii) {
        Objects.requireNonNull(ascii);
        for (PseudoRangeDifferentialSourceType t : PseudoRangeDifferentialSourceType.values())
            if (t.ascii.equalsIgnoreCase(ascii))
                return t;
        throw new IllegalArgumentException("Illegal NovAtel PseudoRangeDifferentialSourceType ascii constant: " + ascii);
    }

    /**
     * Codes skip 2 to 4 and 7 to 9, so fromDecimal(7) throws.
     */
    public static PseudoRangeDifferentialSourceType fromDecimal(int decimal) {
        for (PseudoRangeDifferentialSourceType t : PseudoRangeDifferentialSourceType.values())
            if (t.decimal == decimal)
                return t;
        throw new IllegalArgumentException("Illegal NovAtel PseudoRangeDifferentialSourceType decimal constant!");
    }
}
