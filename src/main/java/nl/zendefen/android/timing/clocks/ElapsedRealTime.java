/*
 * Exposes Android's time-since-boot counter as a core Clock, in either nanoseconds or
 * milliseconds. Each factory call builds a new instance that pairs a fixed id and unit with a
 * lambda reading the matching SystemClock method. getNow samples that lambda and stamps a
 * Timestamp in the clock's unit. The counter keeps running through deep sleep, so readings suit
 * measuring intervals but not wall-clock time.
 */
package nl.zendefen.android.timing.clocks;

import android.os.SystemClock;

import java.util.Objects;

import nl.zendefen.core.timing.TimeUnit;
import nl.zendefen.core.timing.Timestamp;
import nl.zendefen.core.timing.clocks.Clock;

public class ElapsedRealTime extends Clock {

    public static final String ID_MILLIS = "ANDROID_SYSCLOCK_ELAPSED_MILLIS";
    public static final String ID_NANOS = "ANDROID_SYSCLOCK_ELAPSED_NANOS";

    /**
     * Reads the raw counter value. getNow builds its Timestamp from this value together with unit,
     * so the provider and the unit must describe the same scale.
     */
    private final IValueProvider value_provider;
    private final TimeUnit unit;

    private interface IValueProvider {
        long getValue();
    }

    private ElapsedRealTime(String id, IValueProvider value_provider, TimeUnit unit, String desc) {
        super(Objects.requireNonNull(id), desc);
        this.value_provider = Objects.requireNonNull(value_provider);
        this.unit = Objects.requireNonNull(unit);
    }

    // ---------------------------------------------------------------

    public static ElapsedRealTime getNanoseconds() {

        return new ElapsedRealTime(
                ID_NANOS,
                () -> SystemClock.elapsedRealtimeNanos(),
                TimeUnit.NANOSECOND,
                "Nanoseconds since boot, including time spent in sleep");
    }

    /**
     * Millisecond form of the clock; its id differs from the nanosecond form, so the two clocks
     * stay distinct.
     */
    public static ElapsedRealTime getNormal() {

        return new ElapsedRealTime(
                ID_MILLIS,
                () -> SystemClock.elapsedRealtime(),
                TimeUnit.MILLISECOND,
                "Milliseconds since boot, including time spent in sleep");
    }

    // ---------------------------------------- Clock ----------------------------------------

    @Override
    public TimeUnit getUnit() {
        return unit;
    }

    @Override
    public Timestamp getNow() {
        return new Timestamp(this, unit, value_provider.getValue());
    }

    @Override
    public long getAccuracyNanos() {
        // Both accuracy and precision return -1; no figure is computed for this clock.
        return -1;
    }

    @Override
    public long getPrecisionNanos() {
        return -1;
    }

}
