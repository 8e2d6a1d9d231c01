/*
 * Each status carries a numeric code and an ASCII name. The two static lookups convert either form
 * back to a constant by linear scan and throw IllegalArgumentException when nothing matches.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

/**
 * Describes the status of an Inertial Navigation System (INS).
 */
public enum InertialSolutionStatus {
    INS_INACTIVE(0, "INS_INACTIVE"),
    INS_ALIGNING(1, "INS_ALIGNING"),
    INS_HIGH_VARIANCE(2, "INS_HIGH_VARIANCE"),
    INS_SOLUTION_GOOD(3, "INS_SOLUTION_GOOD"),
    INS_SOLUTION_FREE(6, "INS_SOLUTION_FREE"),
    INS_ALIGNMENT_COMPLETE(7, "INS_ALIGNMENT_COMPLETE"),
    DETERMINING_ORIENTATION(8, "DETERMINING_ORIENTATION"),
    WAITING_INITIALPOS(9, "WAITING_INITIALPOS"),
    WAITING_AZIMUTH(10, "WAITING_AZIMUTH"),
    INITIALIZING_BIASES(11, "INITIALIZING_BIASES"),
    MOTION_DETECT(12, "MOTION_DETECT"),
    WAITING_ALIGNMENTORIENTATION(13, "WAITING_ALIGNMENTORIENTATION");

    public final int decimal;
    public final String ascii;

    InertialSolutionStatus(int decimal, String ascii) {
        this.decimal = decimal;
        this.ascii = ascii;
    }

    /**
     * Codes are not contiguous: 4 and 5 belong to no constant, so fromDecimal(4) throws.
     */
    public static InertialSolutionStatus fromDecimal(int decimal) {
        for (InertialSolutionStatus s : InertialSolutionStatus.values())
            if (s.decimal == decimal)
                return s;
        throw new IllegalArgumentException("Illegal InertialSolutionStatus decimal constant!");
    }

    /**
     * Unlike the other lookups in this package, the comparison is case-sensitive, so
     * "ins_aligning" throws while "INS_ALIGNING" yields INS_ALIGNING; null throws
     * NullPointerException.
     */
    public static InertialSolutionStatus fromAscii(String ascii) {
        Objects.requireNonNull(ascii);
        for (InertialSolutionStatus s : values())
            if (s.ascii.equals(ascii))
                return s;
        throw new IllegalArgumentException("Illegal InertialSolutionStatus ascii constant!");
    }
}
