/*
 * A clock over System.nanoTime whose readings are labelled in nanoseconds. The readings have no
 * fixed origin and can be negative. Only the difference between two readings from the same JVM has
 * meaning.
 */
package nl.zendefen.core.timing.clocks;

import nl.zendefen.core.timing.TimeUnit;
import nl.zendefen.core.timing.Timestamp;

/**
 * Reports on Java's default {@link System#nanoTime()}, which returns the current value of the running Java Virtual
 * Machine's high-resolution time source, in nanoseconds since some fixed but arbitrary origin.
 * The method {@link #getAccuracyNanos()} does not apply to this clock.
 * <b>WARNING</b> As this clock reports 'nanoseconds since something unknown' as time, it is only useful for
 * measuring intervals.
 */
public class SystemNanoTime extends Clock {

    public static final String DESCRIPTION = "Time taken from the System.nanoTime call. This results in a timestamp in nanoseconds since some fixed but arbitrary time. May be negative. Only useful for measuring precise intervals";
    public static final String ID = "SYSTEM_NANOTIME";

    /**
     * The constructor is package-private, so code elsewhere obtains this clock through
     * Clock.systemNanos or the registry.
     */
    SystemNanoTime() {
        super(ID, DESCRIPTION);
    }

    @Override
    public TimeUnit getUnit() {
        return TimeUnit.NANOSECOND;
    }

    @Override
    public Timestamp getNow() {
        return new Timestamp(this, TimeUnit.NANOSECOND, System.nanoTime());
    }

    @Override
    public long getAccuracyNanos() {
        // -1 because the readings have no relation to UTC, as the Clock contract defines.
        return -1;
    }

    @Override
    public long getPrecisionNanos() {
        // One nanosecond, which is the unit of the readings. It does not state the timer's actual
        // resolution.
        return 1;
    }
}
