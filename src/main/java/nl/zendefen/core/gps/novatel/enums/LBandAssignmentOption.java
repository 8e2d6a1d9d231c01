/*
 * Maps L-band assignment options in both directions, with codes 0 to 2 following declaration
 * order; both lookups scan the constants and throw IllegalStateException on no match.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

public enum LBandAssignmentOption {
    IDLE(0, "IDLE"),
    AUTO(1, "AUTO"),
    MANUAL(2, "MANUAL");

    public final int decimal;
    public final String ascii;

    LBandAssignmentOption(int decimal, String ascii) {
        this.decimal = decimal;
        this.ascii = ascii;
    }

    /**
     * Any value outside 0 to 2, such as 3 or -1, throws.
     */
    public static LBandAssignmentOption fromDecimal(int decimal) {
        for (LBandAssignmentOption o : LBandAssignmentOption.values())
            if (o.decimal == decimal)
                return o;
        throw new IllegalStateException("Illegal LBandAssignmentOption decimal constant");
    }

    /**
     * Ignores case; null throws NullPointerException.
     */
    public static LBandAssignmentOption fromAscii(String ascii) {
        Objects.requireNonNull(ascii);
        for (LBandAssignmentOption o : LBandAssignmentOption.values())
            if (o.ascii.equalsIgnoreCase(ascii))
                return o;
        throw new IllegalStateException("Illegal LBandAssignmentOption ascii constant!");
    }
}
