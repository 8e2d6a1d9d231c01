/*
 * Holds a signed length of time as a long count in a required unit, with factory shortcuts per
 * unit and three text forms. The value is never converted, so a delta keeps the unit it was made
 * with; Timer converts it into its clock's unit when comparing.
 */
package nl.zendefen.core.timing;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * Describes a time delta as a value with a (required) unit.
 */
public class TimeDelta {

    private TimeUnit unit;
    private long value;

    public TimeDelta(long value, TimeUnit unit) {
        this.unit = Objects.requireNonNull(unit);
        this.value = value;
    }

    public static TimeDelta mks(long s) { return new TimeDelta(s, TimeUnit.SECOND); }
    public static TimeDelta mkm(long ms) { return new TimeDelta(ms, TimeUnit.MILLISECOND); }
    public static TimeDelta mku(long us) { return new TimeDelta(us, TimeUnit.MICROSECOND); }
    public static TimeDelta mkn(long ns) { return new TimeDelta(ns, TimeUnit.NANOSECOND); }
    public TimeUnit getUnit() { return unit; }
    public long getValue() { return value; }

    public String toSimpleStringShort() {
        return String.format(Locale.ROOT, "%d %s", value, unit.abbreviation);
    }

    public String toSimpleString() {
        return String.format(Locale.ROOT, "%s %s", value, unit.displayName);
    }

    public String toUserfriendlyString() {
        // Splits into whole seconds and leftover units; e.g. 3,723,500 ms gives 3723 s and
        // fraction 500, then 1 h, 2 min, 3 s.
        long seconds = value / unit.fraction_of_sec;
        long fraction = value % unit.fraction_of_sec;
        long hours = seconds / 3600;
        long remainder_seconds = seconds % 3600;
        long minutes = remainder_seconds / 60;
        long seconds_final = remainder_seconds % 60;
        // log10 will result in the perfect number of digits precision
        // e.g. log10 of microseconds per second would be 6, which is the most that can be printed
        // when the fraction printed is not a full second.
        int digits = (int)Math.log10(unit.fraction_of_sec);
        char[] fraction_format = new char[digits];
        Arrays.fill(fraction_format, '#');
        // For milliseconds digits is 3, so the pattern is ".###" and 500/1000 prints ".5", giving
        // "01:02:03.5".
        DecimalFormat format = new DecimalFormat("." + new String(fraction_format));
        return String.format(Locale.ROOT,
                "%02d:%02d:%02d%s",
                hours, minutes, seconds_final, format.format(((double)fraction) / ((double)unit.fraction_of_sec)));
    }

    @Override
    public String toString() {
        // Same as the short form, e.g. "250 ms".
        return toSimpleStringShort();
    }
}
