/*
 * Maps datum codes and ASCII names in both directions by a linear scan of the constants; both
 * lookups throw IllegalStateException on an unknown input rather than returning null.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

public enum DatumID {
    WGS84(61, "WGS84"),
    USER(63, "USER");

    public final int decimal;
    public final String ascii;

    DatumID(int decimal, String ascii) {
        this.decimal = decimal;
        this.ascii = ascii;
    }

    /**
     * For example, 61 yields WGS84, while 62 matches nothing and throws.
     */
    public static DatumID fromDecimal(int decimal) {
        for (DatumID e : DatumID.values()) {
            if (e.decimal == decimal)
                return e;
        }
        throw new IllegalStateException("Illegal Datum decimal identifier!");
    }

    public static DatumID fromAscii(String ascii) {
        Objects.requireNonNull(ascii);
        for (DatumID e : DatumID.values()) {
            if (e.ascii.equalsIgnoreCase(ascii))
                return e;
        }
        throw new IllegalStateException("Illegal Datum ASCII identifier!");
    }
}
