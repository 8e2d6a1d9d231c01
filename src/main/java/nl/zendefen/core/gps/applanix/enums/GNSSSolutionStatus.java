/*
 * Translates the receiver's numeric solution status into named constants and classifies them as
 * RTK, fixed RTK or differential. It also gives a coarser GPSQuality value of the kind used in
 * NMEA GGA sentences. fromValue falls back to Unknown, and the classification methods build on
 * each other, with isDifferential reusing isRTK.
 */
package nl.zendefen.core.gps.applanix.enums;

import nl.zendefen.core.nmea.enums.GPSQuality;

/**
 * The solution status of a GNSS receiver in an Applanix POS LV system. For more
 * information see the Binary Output Field Reference Manual by Applanix.
 */
public enum GNSSSolutionStatus {
    /** The solution status is uninitialized. */
    Unknown(-1),
    
    /** No data from the receiver. */
    NoDataFromReceiver(0),
    /** Horizontal-only C/A-code solution. */
    HorizontalCA(1),
    /** Three-dimensional C/A-code solution. */
    ThreeDimensionCA(2),
    /** Horizontal-only differential solution. */
    HorizontalDGPS(3),
    /** Three-dimensional differential solution. */
    ThreeDimensionDGPS(4),
    /** Float RTK solution. */
    FloatRTK(5),
    /** Integer wide lane RTK solution. */
    IntegerWideLaneRTK(6),
    /** Integer narrow lane RTK solution. */
    IntegerNarrowLaneRTK(7),
    /** PPP converging solution. */
    ConvergingPPP(8),
    /** PPP converged solution. */
    ConvergedPPP(9);
    
    /** The corresponding numeric value. */
    public final int value;
    
    /**
     * value holds the wire number matched by fromValue.
     */
    private GNSSSolutionStatus(int value) {
        this.value = value;
    }
    
    /**
     * Returns a GNSSSolutionStatus based on a numeric value.
     * 
     * @param value The numeric value.
     * @return The GNSSSolutionStatus corresponding with value, or
     * {@link #Unknown} if there is no corresponding value.
     */
    public static GNSSSolutionStatus fromValue(int value) {
        // Exact match on value; for example, 5 gives FloatRTK.
        for (GNSSSolutionStatus s : values()) {
            if (s.value == value) {
                return s;
            }
        }
        // Unlisted numbers such as 10 map to Unknown rather than null.
        return Unknown;
    }
    
    /**
     * Returns whether the solution status is an RTK fix of some type.
     * 
     * @return True if it is an RTK solution, false otherwise.
     */
    public boolean isRTK() {
        // The PPP states 8 and 9 are not counted as RTK here.
        return this == FloatRTK
            || this == IntegerWideLaneRTK
            || this == IntegerNarrowLaneRTK;
    }
    
    /**
     * Returns whether the solution is an RTK fixed solution.
     * 
     * @return True if the solution is fixed RTK, false otherwise.
     */
    public boolean isRTKFixed() {
        // Float RTK is excluded, so isRTKFixed implies isRTK but not the other way round.
        return this == IntegerWideLaneRTK
            || this == IntegerNarrowLaneRTK;
    }
    
    /**
     * Returns whether a differential solution has been obtained.
     * 
     * @return True if DGPS, false otherwise.
     */
    public boolean isDifferential() {
        // Covers statuses 3 through 7; ConvergingPPP and ConvergedPPP return false.
        return this == HorizontalDGPS
            || this == ThreeDimensionDGPS
            || this.isRTK();
    }
    
    /**
     * Converts the status into a quality code similar to the NMEA GPQ/GPGGA
     * value, if possible. This process is lossy.
     * 
     * @return The quality equivalent.
     */
    public GPSQuality getNMEAQualityEquivalent() {
        // Several statuses collapse to one quality, so the original status cannot be recovered
        // from the result. For example, both ConvergedPPP and FloatRTK give RTKFloatingAmbiguity.
        switch (this) {
            case HorizontalCA:
            case ThreeDimensionCA:
                return GPSQuality.SinglePoint;
            case HorizontalDGPS:
            case ThreeDimensionDGPS:
            case ConvergingPPP:
                return GPSQuality.PseudoRangeDifferential;
            case FloatRTK:
            case ConvergedPPP:
                return GPSQuality.RTKFloatingAmbiguity;
            case IntegerWideLaneRTK:
            case IntegerNarrowLaneRTK:
                return GPSQuality.RTKFixedAmbiguity;
        }
        // Reached for Unknown and NoDataFromReceiver, the only constants not named in the switch.
        return GPSQuality.NoFix;
    }
}
