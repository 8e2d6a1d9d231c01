/*
 * Maps SBAS test modes in both directions, with codes 0 to 2 following declaration order; both
 * lookups throw IllegalArgumentException on no match.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

public enum SBASTestMode {
    NONE(0, "NONE"), ZEROTOTWO(1, "ZEROTOTWO"), IGNOREZERO(2, "IGNOREZERO");

    public final int decimal;
    public final String ascii;

    SBASTestMode(int decimal, String ascii) {
        this.decimal = decimal;
        this.ascii = ascii;
    }

    public static SBASTestMode fromDecimal(int decimal) {
        for (SBASTestMode t : SBASTestMode.values())
            if (t.decimal == decimal)
                return t;
        throw new IllegalArgumentException("Illegal NovAtel SBASTestMode decimal constant!");
    }

    /**
     * Case-insensitive, and the error message includes the rejected text; null throws
     * NullPointerException before the scan starts.
     */
    public static SBASTestMode fromAscii(String ascii) {
        Objects.requireNonNull(ascii);
        for (SBASTestMode t : SBASTestMode.values())
            if (t.ascii.equalsIgnoreCase(ascii))
                return t;
        throw new IllegalArgumentException("Illegal NovAtel SBASTestMode ascii constant: " + ascii);
    }
}
