/*
 * Enumerates time units by how many fit in one second and converts counts between them through
 * that ratio.
 */
package nl.zendefen.core.timing;

/**
 * Describes the different time units used by the system. Also contains a
 * number of additional properties of that particular time unit.
 */
public enum TimeUnit {

    SECOND (1, "s", "seconds"),
    MILLISECOND (1000, "ms", "milliseconds"),
    MICROSECOND (1000000, "us", "microseconds"),
    NANOSECOND (1000000000, "ns", "nanoseconds");

    /**
     * Units per second, e.g. 1,000 for milliseconds.
     */
    public final int fraction_of_sec;
    public final String abbreviation;
    public final String displayName;

    TimeUnit(int fraction_of_sec, String abbreviated_name, String name) {
        this.fraction_of_sec = fraction_of_sec;
        abbreviation = abbreviated_name;
        displayName = name;
    }

    /**
     * Converts the given value from the source time unit to the target time unit.
     * @param from The original time unit
     * @param to The time unit that should be produced by the conversion process
     * @param value The value to be converted
     * @return The converted value
     */
    public static long convert(TimeUnit from, TimeUnit to, long value) {
        if (to == from) return value;
        // Converts through a double ratio then truncates toward zero: 2,500,000 ns to microseconds
        // gives 2,500, and 1,500 us to milliseconds gives 1, not 2; very large values lose
        // precision in the double.
        return (long) ((double) value * (((double) to.fraction_of_sec) / ((double) from.fraction_of_sec)));
    }

}
