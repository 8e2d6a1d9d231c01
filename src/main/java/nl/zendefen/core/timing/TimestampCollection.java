/*
 * Holds at most one timestamp per clock, keyed by clock id, so one event can be recorded on
 * several clocks. Window compares two collections through getClockIntersection and then looks up
 * the matching clock in the other; getAge reads a clock's current time to measure how long ago a
 * stored timestamp was taken. Iteration follows hash-map order, so any "first" timestamp or clock
 * is unspecified.
 */
package nl.zendefen.core.timing;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.timing.clocks.Clock;

/**
 * Collection of timestamps, at most one per clock, keyed by clock id.
 */
public class TimestampCollection {

    private Map<String, Timestamp> timestamps = new HashMap<>();

    public boolean hasTimestamp(Clock clock) { return timestamps.containsKey(Objects.requireNonNull(clock).getId()); }
    /**
     * A second timestamp from a clock with the same id replaces the first.
     */
    public void setTimestamp(Timestamp ts) { timestamps.put(Objects.requireNonNull(ts).getClock().getId(), ts); }
    public Timestamp getTimestamp(String key) { return timestamps.get(Objects.requireNonNull(key)); }
    public Timestamp getTimestamp(Clock clock) { return timestamps.get(Objects.requireNonNull(clock).getId()); }
    public Timestamp[] getTimestamps() {
        Timestamp[] ts = new Timestamp[timestamps.size()];
        int i = 0;
        for (Timestamp t : timestamps.values()) {
            ts[i] = t;
            i++;
        }
        return ts;
    }
    public int getCount() { return timestamps.size(); }

    /**
     * Values come from this collection, not from other; callers look up the counterpart themselves
     * by clock.
     */
    public Map<String, Timestamp> getClockIntersection(TimestampCollection other) {
        Objects.requireNonNull(other);
        Map<String, Timestamp> ts = new HashMap<>();
        for (Timestamp t : timestamps.values()) {
            String id = t.getClock().getId();
            if (other.timestamps.containsKey(id)) ts.put(id, t);
        }
        return ts;
    }

    public long getAge(TimeUnit unit, Clock clock) {
        Objects.requireNonNull(unit);
        Objects.requireNonNull(clock);
        String id = clock.getId();
        if (!timestamps.containsKey(id))
            throw new IllegalArgumentException("This TimestampCollection does not contain a timestamp from that clock");
        Timestamp t = timestamps.get(id);
        Timestamp now = t.getClock().getNow();
        // The difference is converted from the stored timestamp's unit, so the clock's getNow must
        // report in that same unit.
        return TimeUnit.convert(t.getUnit(), unit, now.getValue() - t.getValue());
    }

    public Clock getMostAccurateClock() {
        Clock clock = null;
        long best_accuracy = -1L;
        for (Timestamp tx : timestamps.values()) {
            Clock tx_clock = tx.getClock();
            long accuracy = tx_clock.getAccuracyNanos();
            // The first timestamp is taken unconditionally; afterwards only a non-negative,
            // strictly smaller accuracy replaces it, while a held negative accuracy is replaced by
            // the next one seen. E.g. 500, -1, 200 in iteration order ends on 200.
            if (best_accuracy < 0 || (accuracy >= 0 && accuracy < best_accuracy)) {
                clock = tx_clock;
                best_accuracy = accuracy;
            }
        }
        return clock;
    }

    public Clock getMostPreciseClock() {
        Clock clock = null;
        long best_precision = -1L;
        for (Timestamp tx : timestamps.values()) {
            Clock tx_clock = tx.getClock();
            long precision = tx_clock.getAccuracyNanos();
            if (best_precision < 0 || (precision >= 0 && precision < best_precision)) {
                clock = tx_clock;
                best_precision = precision;
            }
        }
        return clock;
    }

    public long getAge(TimeUnit unit) {
        Objects.requireNonNull(unit);
        // An empty collection yields a null clock, so getAge throws NullPointerException.
        return getAge(unit, getMostPreciseClock());
    }

    public void addToAll(long value, TimeUnit value_unit) {
        for (Timestamp t : timestamps.values()) {
            // The offset is converted into each timestamp's own unit: adding 2 ms to a nanosecond
            // timestamp adds 2,000,000.
            t.setValue(t.getValue() + TimeUnit.convert(value_unit, t.getUnit(), value));
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Timestamp t : timestamps.values()) {
            if (sb.length() > 0) sb.append(',');
            sb.append(t.getClock().getId()).append("=").append(t.getValue());
        }
        return sb.toString();
    }

}
