/*
 * Names the numeric group IDs found in POS LV group frames so decoders can check that a frame
 * holds the group they expect. fromValue returns Unknown for any number not listed.
 */
package nl.zendefen.core.gps.applanix.enums;

/**
 * The group ID of an Applanix message. For more information see the Binary
 * Output Field Reference Manual by Applanix.
 */
public enum GroupID {
    /** The GroupID is uninitialized. */
    Unknown(-1),
    /** Basic vehicle navigation solution for navigation GUI and limited postprocessing. */
    VehicleNavigationSolution(1),
    /** General navigation performance metrics of the Applanix POS LV system. */
    NavigationPerformance(2),
    /** Status and quality metrics of the primary GNSS receiver. */
    PrimaryGNSSStatus(3),
    /** Sampled timestamped IMU measurements including acceleration, angular rate, and the time tag. */
    TimeTaggedIMUData(4),
    /**
     * These IDs carry no description of their own; they are matched by number like the others.
     */
    Event1(5),
    Event2(6),
    PPS(7),
    /** Error flags and status of the Applanix POS LV system. */
    GeneralAndFDIRStatus(10),
    VersionsAndStatistics(99),
    /**
     * fromValue compares full int values, so IDs such as 10001 and 10006 match only when the
     * caller passes the whole number.
     */
    PrimaryGNSSRawData(10001),
    RawAuxiliaryGNSS(10006);
    
    /** The corresponding numeric value. */
    public final int value;
    
    private GroupID(int value) {
        this.value = value;
    }
    
    /**
     * Returns a GroupID based on a numeric value.
     * 
     * @param value The numeric value.
     * @return The GroupID corresponding with value, or
     * {@link #Unknown} if there is no corresponding value.
     */
    public static GroupID fromValue(int value) {
        // Linear scan of values(); 10 gives GeneralAndFDIRStatus, and 8 gives Unknown.
        for (GroupID g : values()) {
            if (g.value == value) {
                return g;
            }
        }
        return Unknown;
    }
}
