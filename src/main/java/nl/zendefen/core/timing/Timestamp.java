/*
 * Pairs a reading with the clock that produced it and its unit; the clock is fixed, while unit and
 * value can be changed in place, as TimestampCollection.addToAll does.
 */
package nl.zendefen.core.timing;

import java.util.Objects;

import nl.zendefen.core.timing.clocks.Clock;

/**
 * Describes a specific time measured by a clock, with the unit in which the time was measured
 * and the measured value itself.
 */
public class Timestamp {

    private final Clock clock;
    private TimeUnit unit;
    private long value; // measured time in 'unit'

    public Timestamp(Clock clock, TimeUnit unit, long value) {
        this.clock = Objects.requireNonNull(clock);
        this.unit = Objects.requireNonNull(unit);
        this.value = value;
    }

    public Clock getClock() { return clock; }
    public TimeUnit getUnit() { return unit; }
    /**
     * Changing the unit does not rescale the stored value.
     */
    public void setUnit(TimeUnit unit) { this.unit = Objects.requireNonNull(unit); }
    public long getValue() { return value; }
    public void setValue(long value) { this.value = value; }

}
