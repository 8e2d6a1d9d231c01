/*
 * Maps rotation offset types between numeric codes and ASCII names in both directions; unmatched
 * input throws IllegalArgumentException.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

public enum RotationOffsetType {
    USER(4, "USER"),
    MARK1(5, "MARK1"),
    MARK2(6, "MARK2"),
    ALIGN(8, "ALIGN"),
    MARK3(9, "MARK3"),
    MARK4(10, "MARK4"),
    RBV(11, "RBV"),
    RBM(12, "RBM");

    public final int decimal;
    public final String ascii;

    RotationOffsetType(int decimal, String ascii) {
        this.decimal = decimal;
        this.ascii = ascii;
    }

    /**
     * Case-insensitive, so "mark1" yields MARK1; null throws NullPointerException.
     */
    public static RotationOffsetType fromAscii(String ascii) {
        Objects.requireNonNull(ascii);
        for (RotationOffsetType t : RotationOffsetType.values())
            if (t.ascii.equalsIgnoreCase(ascii))
                return t;
        throw new IllegalArgumentException("Illegal RotationOffsetType ascii constant!");
    }

    /**
     * No constant uses 0 to 3 or 7, so fromDecimal(7) throws even though MARK2 (6) and ALIGN (8)
     * surround it.
     */
    public static RotationOffsetType fromDecimal(int decimal) {
        for (RotationOffsetType t : RotationOffsetType.values())
            if (t.decimal == decimal)
                return t;
        throw new IllegalArgumentException("Illegal RotationOffsetType decimal constant!");
    }
}
