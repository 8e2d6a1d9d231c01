/*
 * A clock whose readings come from the native getNanosSinceBoot and are tagged as nanoseconds.
 * Clock's static initializer registers an instance, so Clock.getTimestamps calls this native
 * method.
 */
package nl.zendefen.core.timing.clocks;

import nl.zendefen.core.timing.TimeUnit;
import nl.zendefen.core.timing.Timestamp;

/**
 * Reports the time elapsed since system boot in nanoseconds, including time spent in sleep, obtained through native
 * code.
 * <p>
 * As this clock reports 'nanoseconds since system boot' as time, it is meaningful to compare timestamps obtained from
 * this source only between agents on the same device.
 */
public class BootTime extends Clock {

    public static final String DESCRIPTION = "Time elapsed since boot in nanoseconds including time spent in sleep";
    public static final String ID = "BOOT_NANOS";

    public BootTime() {
        super(ID, DESCRIPTION);
    }

    @Override
    public TimeUnit getUnit() {
        return TimeUnit.NANOSECOND;
    }

    @Override
    public Timestamp getNow() {
        // If no native library has bound getNanosSinceBoot, this call throws UnsatisfiedLinkError.
        return new Timestamp(this, TimeUnit.NANOSECOND, getNanosSinceBoot());
    }

    /**
     * Native call returning the time since system boot, including time spent in sleep.
     *
     * @return The time elapsed since boot in nanoseconds
     */
    public static native long getNanosSinceBoot();

    @Override
    public long getAccuracyNanos() {
        // -1 is the Clock contract's value for a clock that has no relation to UTC.
        return -1;
    }

    @Override
    public long getPrecisionNanos() {
        // One nanosecond, which matches the reporting unit.
        return 1;
    }
}
