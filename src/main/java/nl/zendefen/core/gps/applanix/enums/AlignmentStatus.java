/*
 * Maps the numeric alignment status reported by POS LV to named constants, with Unknown as the
 * fallback for any unmatched number, and tells whether a status counts as fully aligned.
 */
package nl.zendefen.core.gps.applanix.enums;

/**
 * The alignment status of an Applanix POS LV system. For more information see
 * the Binary Output Field Reference Manual by Applanix.
 */
public enum AlignmentStatus {
    /** The alignment status is uninitialized. */
    Unknown(-1),
    
    /* Some of these may not exist or be undocumented. */
    
    /** The system is aligned. */
    FullNavigation(0),
    /** Fine alignment is running. */
    FineAlignmentActive(1),
    /** Condition status changed internally due to a file playback (internal test). */
    GCChi2(2),
    /** Condition status changed internally due to a file playback (internal test). */
    PCChi2(3),
    /** Condition status changed internally due to a file playback (internal test). */
    GCChi1(4),
    /** Condition status changed internally due to a file playback (internal test). */
    PCChi1(5),
    /** Graphical compass in coarse levelling and coarse heading alignment state. */
    CoarseLevellingActive(6),
    /** Systems has an initial solution assigned. */
    InitialSolutionAssigned(7),
    /** No solution has been assigned due to instabilities in the IMU and GNSS data. */
    NoValidSolution(8);
    
    /** The corresponding numeric value. */
    public final int value;
    
    /**
     * Each constant stores its wire number in value, which fromValue compares against.
     */
    private AlignmentStatus(int value) {
        this.value = value;
    }
    
    /**
     * Returns an AlignmentStatus based on a numeric value.
     * 
     * @param value The numeric value.
     * @return The AlignmentStatus corresponding with value, or
     * {@link #Unknown} if there is no corresponding value.
     */
    public static AlignmentStatus fromValue(int value) {
        // Linear search over values(); input 7 returns InitialSolutionAssigned, and -1 returns
        // Unknown through its own match.
        for (AlignmentStatus s : values()) {
            if (s.value == value) {
                return s;
            }
        }
        // Any number not listed, such as 9 or 255, also ends up here, so callers never receive
        // null.
        return Unknown;
    }
    
    /**
     * Returns whether the system is fully aligned.
     * 
     * @return True if the system is aligned, false otherwise.
     */
    public boolean isFullyAligned() {
        // Only status 0 counts; FineAlignmentActive and the other intermediate states return
        // false.
        return this == FullNavigation;
    }
}
