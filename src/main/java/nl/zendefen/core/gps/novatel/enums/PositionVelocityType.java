/*
 * Each position or velocity solution type carries a numeric code, an ASCII name and an NMEA
 * quality number, taken either from a GPSQuality constant's value or given as a plain integer. The
 * predicates group types into overlapping families, so one type can answer true to several; for
 * example, INS_PPP is both INS and PPP. The static lookups convert back from code, name or NMEA
 * number by linear scan and throw when nothing matches.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

import nl.zendefen.core.nmea.enums.GPSQuality;

public enum PositionVelocityType {
    NONE(0, "NONE", GPSQuality.NoFix),
    FixedPosition(1, "FIXEDPOS", GPSQuality.ManualInputMode),
    FixedHeight(2, "FIXEDHEIGHT", GPSQuality.ManualInputMode),
    DopplerVelocity(9, "DOPPLER_VELOCITY", GPSQuality.PseudoRangeDifferential),
    Single(16, "SINGLE", GPSQuality.SinglePoint),
    PseudoRangeDifferential(17, "PSRDIFF", GPSQuality.PseudoRangeDifferential),
    WAAS_SBAS(18, "WAAS", GPSQuality.PseudoRangeDifferential),
    Propagated(19, "PROPAGATED", GPSQuality.SinglePoint),
    L1Float(32, "L1_FLOAT", GPSQuality.RTKFloatingAmbiguity),
    NarrowFloat(34, "NARROW_FLOAT", GPSQuality.RTKFloatingAmbiguity),
    L1Int(48, "L1_INT", GPSQuality.RTKFixedAmbiguity),
    WideInt(49, "WIDE_INT", GPSQuality.RTKFixedAmbiguity),
    NarrowInt(50, "NARROW_INT", GPSQuality.RTKFixedAmbiguity),
    RTKDirectINS(51, "RTK_DIRECT_INS", GPSQuality.RTKFixedAmbiguity),
    INS_SBAS(52, "INS_SBAS", GPSQuality.PseudoRangeDifferential),
    INS_PSRSP(53, "INS_PSRSP", GPSQuality.PseudoRangeDifferential),
    INS_PSRDIFF(54, "INS_PSRDIFF", GPSQuality.PseudoRangeDifferential),
    INS_RTKFLOAT(55, "INS_RTKFLOAT", GPSQuality.RTKFloatingAmbiguity),
    INS_RTKFIXED(56, "INS_RTKFIXED", GPSQuality.RTKFixedAmbiguity),
    PPPConverging(68, "PPP_CONVERGING", GPSQuality.PseudoRangeDifferential),
    PPP(69, "PPP", GPSQuality.RTKFloatingAmbiguity),
    Operational(70, "OPERATIONAL", GPSQuality.RTKFixedAmbiguity),
    Warning(71, "WARNING", GPSQuality.RTKFloatingAmbiguity),
    OutOfBounds(72, "OUT_OF_BOUNDS", GPSQuality.SinglePoint),
    INS_PPSConverging(73, "INS_PPP_CONVERGING", GPSQuality.RTKFloatingAmbiguity),
    INS_PPP(74, "INS_PPP", GPSQuality.RTKFixedAmbiguity),
    PPPBasicConverging(77, "PPP_BASIC_CONVERGING", GPSQuality.SinglePoint),
    PPPBasic(78, "PPP_BASIC", GPSQuality.PseudoRangeDifferential),
    INS_PPP_BASIC_CONVERGING(79, "INS_PPP_BASIC_CONVERGING", GPSQuality.RTKFloatingAmbiguity),
    INS_PPP_BASIC(80, "INS_PPP_BASIC", GPSQuality.RTKFixedAmbiguity);

    public final int decimal;
    public final String ascii;
    /**
     * Quality number used when this type is expressed in NMEA terms; several types share a value,
     * so it does not identify a type uniquely.
     */
    public final int nmea_equivalent;

    PositionVelocityType(int decimal, String ascii, int nmea_equivalent) {
        this.decimal = decimal;
        this.ascii = ascii;
        this.nmea_equivalent = nmea_equivalent;
    }

    /**
     * Unwraps the GPSQuality constant to its int value, so the stored field holds only the number.
     */
    PositionVelocityType(int decimal, String ascii, GPSQuality nmea_equivalent) {
        this(decimal, ascii, nmea_equivalent.value);
    }

    /**
     * Chains to the main constructor with 0 as the NMEA equivalent.
     */
    PositionVelocityType(int decimal, String ascii) {
        this(decimal, ascii, 0);
    }

    /**
     * True only for the four converging PPP variants, plain and INS-aided; converged forms such as
     * PPP return false.
     */
    public boolean isConverging() {
        switch (this) {
            case PPPBasicConverging:
            case PPPConverging:
            case INS_PPP_BASIC_CONVERGING:
            case INS_PPSConverging:
                return true;
            default:
                return false;
        }
    }

    /**
     * RTKDirectINS counts as INS here and also as RTK in isRTK, so callers testing several
     * predicates should not assume they are mutually exclusive.
     */
    public boolean isINS() {
        switch (this) {
            case INS_PPP_BASIC_CONVERGING:
            case INS_PPSConverging:
            case INS_PPP:
            case INS_PPP_BASIC:
            case INS_PSRDIFF:
            case INS_PSRSP:
            case INS_RTKFIXED:
            case INS_RTKFLOAT:
            case INS_SBAS:
            case RTKDirectINS:
                return true;
            default:
                return false;
        }
    }

    public boolean isRTK() {
        switch (this) {
            case INS_RTKFIXED:
            case INS_RTKFLOAT:
            case RTKDirectINS:
            case L1Float:
            case L1Int:
            case NarrowFloat:
            case NarrowInt:
            case WideInt:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only the two SBAS types match; INS_SBAS is also INS.
     */
    public boolean isSBAS() {
        switch (this) {
            case INS_SBAS:
            case WAAS_SBAS:
                return true;
            default:
                return false;
        }
    }

    /**
     * DopplerVelocity shares the NMEA quality of these types but is not listed, so isPSR is
     * decided by the constant, not by nmea_equivalent.
     */
    public boolean isPSR() {
        switch (this) {
            case INS_PSRDIFF:
            case INS_PSRSP:
            case PseudoRangeDifferential:
                return true;
            default:
                return false;
        }
    }

    /**
     * Covers both converging and converged PPP variants, so isPPP() && !isConverging() selects
     * only the settled ones.
     */
    public boolean isPPP() {
        switch (this) {
            case INS_PPP_BASIC_CONVERGING:
            case INS_PPSConverging:
            case PPPConverging:
            case PPPBasicConverging:
            case INS_PPP:
            case INS_PPP_BASIC:
            case PPP:
            case PPPBasic:
                return true;
            default:
                return false;
        }
    }

    public static PositionVelocityType fromDecimal(int decimal) {
        for (PositionVelocityType t : PositionVelocityType.values())
            if (t.decimal == decimal)
                return t;
        throw new IllegalArgumentException("Illegal PositionVelocityType decimal identifier!");
    }

    public static PositionVelocityType fromAscii(String ascii) {
        Objects.requireNonNull(ascii);
        for (PositionVelocityType t : PositionVelocityType.values())
            if (t.ascii.equalsIgnoreCase(ascii))
                return t;
        throw new IllegalArgumentException("Illegal PositionVelocityType ascii identifier!");
    }

    /**
     * Returns the first declared constant with that number, so among types sharing a value only
     * the earliest is ever returned. WideInt and NarrowInt share L1Int's value and L1Int comes
     * first, so neither can come back from here.
     */
    public static PositionVelocityType fromNMEAEquivalent(int nmea) {
        for (PositionVelocityType t : PositionVelocityType.values())
            if (t.nmea_equivalent == nmea)
                return t;
        // Unlike the other two lookups, this one throws IllegalStateException.
        throw new IllegalStateException("Illegal NMEA equivalent for PositionVelocityType!");
    }
}
