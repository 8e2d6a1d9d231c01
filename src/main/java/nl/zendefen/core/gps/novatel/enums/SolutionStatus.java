/*
 * Translates a position-solution status between its integer code, its text form and an enum
 * constant, and sorts the result into usable or not. Both lookups scan every constant and throw
 * IllegalArgumentException when nothing matches. isGood and isBad then let callers branch on the
 * status they got back.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

public enum SolutionStatus {

    SOL_COMPUTED(0, "SOL_COMPUTED"), INSUFFICIENT_OBS(1, "INSUFFICIENT_OBS"), NO_CONVERGENCE(2, "NO_CONVERGENCE"),
    SINGULARITY(3, "SINGULARITY"), COV_TRACE(4, "COV_TRACE"), TEST_DIST(5, "TEST_DIST"), COLD_START(6, "COLD_START"),
    V_H_LIMIT(7, "V_H_LIMIT"), VARIANCE(8, "VARIANCE"), RESIDUALS(9, "RESIDUALS"),
    INTEGRITY_WARNING(13, "INTEGRITY_WARNING"), PENDING(18, "PENDING"), INVALID_FIX(19, "INVALID_FIX"),
    UNAUTHORIZED(20, "UNAUTHORIZED"), INVALID_RATE(22, "INVALID_RATE");

    public final int decimal;
    public final String ascii;

    SolutionStatus(int decimal, String ascii) {
        this.decimal = decimal;
        this.ascii = ascii;
    }

    /**
     * Codes 10–12, 14–17 and 21 have no constant, so for example fromDecimal(10) throws.
     */
    public static SolutionStatus fromDecimal(int decimal) {
        for (SolutionStatus s : values()) {
            if (s.decimal == decimal) {
                return s;
            }
        }

        throw new IllegalArgumentException("Illegal SolutionStatus decimal value!");

    }

    public static SolutionStatus fromString(String string) {
        Objects.requireNonNull(string);
        for (SolutionStatus s : values()) {
            if (s.ascii.equalsIgnoreCase(string)) {
                return s;
            }
        }

        throw new IllegalArgumentException("Bad SolutionStatus string!");
    }

    /**
     * Only SOL_COMPUTED counts as good. Every other status, including any constant added later,
     * falls to the default branch and reads as bad.
     */
    public boolean isGood() {
        return switch (this) {
            case SOL_COMPUTED -> true;
            default -> false;
        };
    }

    public boolean isBad() {
        return !isGood();
    }
}
