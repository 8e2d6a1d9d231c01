/*
 * A clock that reads System.currentTimeMillis and labels the values as milliseconds since the Unix
 * epoch.
 */
package nl.zendefen.core.timing.clocks;

import nl.zendefen.core.timing.TimeUnit;
import nl.zendefen.core.timing.Timestamp;

/**
 * Reports {@link System#currentTimeMillis()}, the number of milliseconds since January 1, 1970, 00:00:00 UTC
 */
public class SystemMillis extends Clock {

    public static final String DESCRIPTION = "Time taken from the System.currentMillis call. This results in timestamps in milliseconds since january first 1970 (default Unix time)";
    public static final String ID = "SYSTEM_CURRENTMILLIS";

    SystemMillis() {
        super(ID, DESCRIPTION);
    }

    @Override
    public TimeUnit getUnit() {
        return TimeUnit.MILLISECOND;
    }

    @Override
    public Timestamp getNow() {
        return new Timestamp(this, TimeUnit.MILLISECOND, System.currentTimeMillis());
    }

    @Override
    public long getAccuracyNanos() {
        // -1 is the Clock contract's value for when accuracy does not apply.
        return -1;
    }

    @Override
    public long getPrecisionNanos() {
        // 1_000_000 ns is one millisecond, which matches the unit of the readings.
        return 1_000_000L;
    }

}
