/*
 * Keeps a time-ordered list of timestamped measurements bounded by count and by age, and derives
 * spans and rates from it. registerMeasurement, also reached through notify, rejects out-of-order
 * values, trims to the count limit, prunes by age, then appends. All list changes happen under one
 * lock shared with subclasses, whose queries call the Unlocked helpers while already holding it.
 */
package nl.zendefen.core.statistics.window;

import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.datastructures.TimedValue;
import nl.zendefen.core.framework.observable.IObserver;
import nl.zendefen.core.timing.TimeUnit;
import nl.zendefen.core.timing.Timestamp;
import nl.zendefen.core.timing.TimestampCollection;
import nl.zendefen.core.timing.clocks.BootTime;
import nl.zendefen.core.timing.clocks.Clock;

/**
 * Generic collector of timed values with a maximum count and maximum age.
 * Offers some common functionality expected from time-based data collectors.
 */
public class Window<T> implements IObserver<T> {

    /**
     * Oldest measurement first; subclasses read it directly, only while holding lock.
     */
    protected LinkedList<TimedValue<T>> measurements;
    protected final Object lock;
    private int max_measurements;
    private long max_measurement_age_micros;

    public Window(int max_measurements, long max_measurement_age_micros) {
        measurements = new LinkedList<>();
        lock = new Object();
        this.max_measurements = max_measurements;
        this.max_measurement_age_micros = max_measurement_age_micros;
    }

    /**
     * Takes no lock, so callers must hold lock. Measures on a clock both ends share, picked in
     * hash-map order; e.g. 1,000,000 ns to 3,500,000 ns gives 2,500 us, and an empty list gives 0.
     */
    public long getWindowDurationMicros() {
        TimedValue<T> m_first = measurements.peekFirst();
        TimedValue<T> m_last = measurements.peekLast();
        if (m_first == null) return 0L;
        TimestampCollection tc_first = m_first.getTimestamps();
        TimestampCollection tc_last = m_last.getTimestamps();
        Map<String, Timestamp> clock_intersection = tc_last.getClockIntersection(tc_first);
        Timestamp last = clock_intersection.values().stream().findFirst().get();
        Timestamp first = tc_first.getTimestamp(last.getClock());
        return TimeUnit.convert(
                last.getUnit(), TimeUnit.MICROSECOND,
                last.getValue() - first.getValue());
    }

    /**
     * Scans from the oldest and returns the first index whose age is within the limit; as the list
     * is time-ordered, everything before it is too old. Gives -1 when empty or all expired, and 0
     * when the age limit is zero or negative.
     */
    public int getFirstUsableMeasurementIndex() {
        if (measurements.isEmpty()) return -1;
        if (max_measurement_age_micros <= 0) return 0;

        int n = measurements.size();
        TimestampCollection now = Clock.getTimestamps();
        for (int i = 0; i < n; i++) {
            TimedValue<T> m = measurements.get(i);
            // Uses whichever timestamp the collection's hash map yields first; the current
            // readings must contain that clock as well.
            Timestamp ts = m.getTimestamps().getTimestamps()[0];
            Timestamp now_ts = now.getTimestamp(ts.getClock());
            long age_us = TimeUnit.convert(now_ts.getUnit(), TimeUnit.MICROSECOND, now_ts.getValue() - ts.getValue());
            if (age_us <= max_measurement_age_micros) return i;
        }

        return -1;
    }

    protected void pruneOldMeasurementsUnlocked() {
        int firstUsableIndex = getFirstUsableMeasurementIndex();
        // A result of -1 means nothing is usable, so the whole list goes; otherwise only the
        // prefix before the index is removed.
        if (firstUsableIndex < 0) measurements.clear();
        else measurements.subList(0, firstUsableIndex).clear();
    }

    public void pruneOldMeasurements() {
        synchronized (lock) {
            pruneOldMeasurementsUnlocked();
        }
    }

    public void registerMeasurement(TimedValue<T> tv) {
        Objects.requireNonNull(tv);

        TimestampCollection tc_new = tv.getTimestamps();
        if (tc_new.getCount() == 0) throw new IllegalArgumentException("Cannot add measurement without timestamps!");

        synchronized (lock) {
            TimedValue<T> m_last = measurements.peekLast();
            if (m_last != null) { // reject measurements older than the last
                TimestampCollection tc_last = m_last.getTimestamps();
                Map<String, Timestamp> clock_intersection = tc_new.getClockIntersection(tc_last);
                // The BOOT_NANOS clock is preferred when both collections have it, otherwise any
                // shared clock is compared; with no shared clock get() throws
                // NoSuchElementException, and equal timestamps are accepted.
                Timestamp newest_clock_ts = clock_intersection.get(BootTime.ID);
                if (newest_clock_ts == null) newest_clock_ts = clock_intersection.values().stream().findFirst().get();
                Timestamp last_clock_ts = tc_last.getTimestamp(newest_clock_ts.getClock());
                if (newest_clock_ts.getValue() < last_clock_ts.getValue())
                    throw new IllegalArgumentException("Measurement is older than that of the last measurement");
            }

            if (max_measurements > 0 && measurements.size() >= max_measurements) {
                // Removes size - max + 1 oldest entries so the list holds exactly max after the
                // append; e.g. max 5 and size 5 removes one, leaving 4.
                int indexOfLastEntry = measurements.size() - max_measurements; // leave room for the new element
                measurements.subList(0, indexOfLastEntry + 1).clear();
            }

            // Age pruning runs before the append, so the new measurement itself is never
            // age-checked here.
            pruneOldMeasurementsUnlocked();

            measurements.add(tv);
        }
    }

    public boolean isEmpty() { synchronized (lock) { return measurements.isEmpty(); } }
    /**
     * Wraps the raw value with an empty id; the TimedValue overload then requires the wrapper to
     * carry at least one timestamp.
     */
    public void registerMeasurement(T value) {
        TimedValue<T> timedValue = new TimedValue<>("");
        timedValue.set(value);
        registerMeasurement(timedValue);
    }
    public int getMaxMeasurements() { return max_measurements; }
    public long getMaxMeasurementAgeMicros() { return max_measurement_age_micros; }
    public void setMaxMeasurements(int new_max) { max_measurements = new_max; }
    public void setMaxMeasurementAgeMicros(long new_max_us) { max_measurement_age_micros = new_max_us; }

    public TimestampCollection getFirstMeasurementTimestamps() {
        synchronized (lock) {
            TimedValue<T> tv = measurements.peekFirst();
            if (tv == null) return null;
            return tv.getTimestamps();
        }
    }

    public TimestampCollection getLastMeasurementTimestamps() {
        synchronized (lock) {
            TimedValue<T> tv = measurements.peekLast();
            if (tv == null) return null;
            return tv.getTimestamps();
        }
    }

    public double getWindowAverageMeasurementCountPerSecond(boolean prune) {
        synchronized (lock) {
            if (prune) pruneOldMeasurementsUnlocked();
            long durationUs = getWindowDurationMicros();
            // Counts measurements, not intervals: 11 over 2,000,000 us gives 5.5 per second; an
            // empty window yields NaN and a single measurement infinity.
            return ((double) measurements.size()) * 1E6 / ((double) durationUs);
        }
    }

    @Override public void notify(T t) { registerMeasurement(t); }
    @Override public void notifyDone() { }
}
