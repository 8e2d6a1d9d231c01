/*
 * Decodes the time-type byte of a group preamble into named constants. Its low four bits describe
 * the first timestamp and its high four bits the second; any unlisted nibble yields Unknown.
 */
package nl.zendefen.core.gps.applanix.enums;

/**
 * The type of a timestamp in Applanix frames. For more information see the
 * Binary Output Field Reference Manual by Applanix.
 */
public enum TimeType {
    /** The timestamp type is undefined. */
    Unknown(-1),
    
    /**
     * Wire numbers 0 to 3; any other nibble value from 4 to 15 decodes as Unknown.
     */
    POS(0),
    GPS(1),
    UTC(2),
    User(3);
    
    /** The corresponding numeric value. */
    public final int value;
    
    private TimeType(int value) {
        this.value = value;
    }
    
    /**
     * Returns a TimeType based on a numeric value.
     * 
     * @param value The numeric value.
     * @return The TimeType corresponding with value, or {@link #Unknown} if
     * there is no corresponding value.
     */
    public static TimeType fromValue(int value) {
        // Exact match on value, falling back to Unknown.
        for (TimeType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        return Unknown;
    }
    
    /**
     * Determines the type of the first timestamp in an Applanix group payload
     * from the type indicator byte.
     * 
     * @param input The type indicator byte.
     * @return The TimeType of the first timestamp.
     */
    public static TimeType time1FromByte(byte input) {
        // Keeps bits 0 to 3; byte 0x21 gives 1, which is GPS.
        return fromValue(input & 0xF);
    }
    
    /**
     * Determines the type of the second timestamp in an Applanix group payload
     * from the type indicator byte.
     * 
     * @param input The type indicator byte.
     * @return The TimeType of the second timestamp.
     */
    public static TimeType time2FromByte(byte input) {
        // The shift sign-extends negative bytes, but the mask drops the extra bits. 0xF2 is -14,
        // -14 >> 4 is -1, and -1 & 0xF is 15, which maps to Unknown; 0x21 gives 2, which is UTC.
        return fromValue((input >> 4) & 0xF);
    }
}
