/*
 * Maps time-status codes and text names to constants. The two lookups behave differently: the
 * numeric lookup never fails, while the text lookup throws on unknown input.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

public enum TimeStatus {
    Unknown(20, "UNKNOWN"), Approximate(60, "APPROXIMATE"), CoarseAdjusting(80, "COARSEADJUSTING"),
    Coarse(100, "COARSE"), CoarseSteering(120, "COARSESTEERING"), FreeWheeling(130, "FREEWHEELING"),
    FineAdjusting(140, "FINEADJUSTING"), Fine(160, "FINE"), FineBackupSteering(170, "FINEBACKUPSTEERING"),
    FineSteering(180, "FINESTEERING"), SatTime(200, "SATTIME");

    public final int decimal;
    public final String ascii;

    TimeStatus(int decimal, String ascii) {
        this.decimal = decimal;
        this.ascii = ascii;
    }

    /**
     * A code with no match falls back to Unknown instead of throwing. So fromDecimal(20) and
     * fromDecimal(999) both yield Unknown, and the two cannot be told apart afterwards.
     */
    public static TimeStatus fromDecimal(int decimal) {
        for (TimeStatus t : values()) {
            if (t.decimal == decimal)
                return t;
        }
        return Unknown;
    }

    /**
     * Unlike fromDecimal, a name with no match throws. Matching uses the ascii field and ignores
     * case.
     */
    public static TimeStatus fromASCII(String ascii) {
        Objects.requireNonNull(ascii);
        for (TimeStatus t : values()) {
            if (t.ascii.equalsIgnoreCase(ascii))
                return t;
        }

        throw new IllegalArgumentException("Bad TimeStatus ASCII identifier!");
    }
}
