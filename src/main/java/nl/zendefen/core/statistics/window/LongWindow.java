/*
 * Long-valued counterpart of the double statistics over Window's measurements, adding a
 * max-minus-min spread. Every public query locks, optionally prunes by age, then scans; the
 * private Unlocked helpers assume the caller already holds the lock, which lets
 * getWindowMinMaxDelta take both extremes from one unchanged list.
 */
package nl.zendefen.core.statistics.window;

import nl.zendefen.core.datastructures.TimedValue;

public class LongWindow extends Window<Long> {

    public LongWindow(int max_measurements, long max_measurement_age_micros) {
        super(max_measurements, max_measurement_age_micros);
    }

    public long getWindowSum(boolean prune) {
        synchronized (lock) {
            if (prune) pruneOldMeasurementsUnlocked();
            long sum = 0L;
            for (TimedValue<Long> tv : measurements) {
                // The long sum wraps on overflow without any error.
                sum += tv.getValue();
            }
            return sum;
        }
    }

    public long getWindowMeasurementAverage(boolean prune) {
        synchronized (lock) {
            if (prune) pruneOldMeasurementsUnlocked();
            int n = measurements.size();
            if (n == 0) return 0L;
            long sum = 0L;
            for (TimedValue<Long> m : measurements) sum += m.getValue();
            // Integer division truncates toward zero: values summing to 10 over 4 measurements
            // give 2.
            return sum / n;
        }
    }

    public double getWindowTimeAveragePerSec(boolean prune) {
        synchronized (lock) {
            if (prune) pruneOldMeasurementsUnlocked();
            if (measurements.isEmpty()) return 0.;
            long durationUs = getWindowDurationMicros();
            // Span in seconds as a double, e.g. 2,000,000 us becomes 2.0, so a sum of 500 gives
            // 250.0 per second.
            double durationS = ((double)durationUs) * 1E-6;
            long sum = 0L;
            for (TimedValue<Long> m : measurements) sum += m.getValue();
            return ((double)sum) / durationS;
        }
    }

    private long getWindowMinimumUnlocked() {
        // An empty window is an error here rather than a sentinel value, so callers must check
        // isEmpty or catch IllegalStateException.
        if (measurements.isEmpty()) throw new IllegalStateException("No measurements to sample!");
        Long minimum = Long.MAX_VALUE;
        for (TimedValue<Long> tv : measurements) {
            Long v = tv.getValue();
            if (v < minimum) minimum = v;
        }
        return minimum;
    }

    public long getWindowMinimum(boolean prune) {
        synchronized (lock) {
            if (prune) pruneOldMeasurementsUnlocked();
            return getWindowMinimumUnlocked();
        }
    }

    private long getWindowMaximumUnlocked() {
        if (measurements.isEmpty()) throw new IllegalStateException("No measurements to sample!");
        Long maximum = Long.MIN_VALUE;
        for (TimedValue<Long> tv : measurements) {
            Long v = tv.getValue();
            if (v > maximum) maximum = v;
        }
        return maximum;
    }

    public long getWindowMaximum(boolean prune) {
        synchronized (lock) {
            if (prune) pruneOldMeasurementsUnlocked();
            return getWindowMaximumUnlocked();
        }
    }

    public long getWindowMinMaxDelta(boolean prune) {
        synchronized (lock) {
            if (prune) pruneOldMeasurementsUnlocked();
            // Both helpers run under the same lock, so values 3, 9, 5 give 9 - 3 = 6 from one
            // snapshot; an empty window throws.
            long maxv = getWindowMaximumUnlocked();
            long minv = getWindowMinimumUnlocked();
            return maxv - minv;
        }
    }

}
