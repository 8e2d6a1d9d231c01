/*
 * Adds double-valued statistics over the measurements held by Window: sum, mean, sum per second of
 * window span, minimum and maximum. Each query takes the shared lock, optionally drops
 * measurements past the age limit, then scans the list once, so pruning and scanning see one
 * consistent list.
 */
package nl.zendefen.core.statistics.window;

import nl.zendefen.core.datastructures.TimedValue;

public class DoubleWindow extends Window<Double> {

    public DoubleWindow(int max_measurements, long max_measurement_age_micros) {
        super(max_measurements, max_measurement_age_micros);
    }

    public double getWindowSum(boolean prune) {
        synchronized (lock) {
            if (prune) pruneOldMeasurementsUnlocked();
            double sum = 0.;
            for (TimedValue<Double> tv : measurements) {
                sum += tv.getValue();
            }
            return sum;
        }
    }

    public double getWindowMeasurementAverage(boolean prune) {
        synchronized (lock) {
            if (prune) pruneOldMeasurementsUnlocked();
            int n = measurements.size();
            // An empty window returns 0 rather than dividing by zero.
            if (n == 0) return 0;
            double sum = 0.;
            for (TimedValue<Double> m : measurements) sum += m.getValue();
            return sum / n;
        }
    }

    public double getWindowTimeAveragePerSec(boolean prune) {
        synchronized (lock) {
            if (prune) pruneOldMeasurementsUnlocked();
            if (measurements.isEmpty()) return 0;
            long durationUs = getWindowDurationMicros();
            double sum = 0.;
            for (TimedValue<Double> m : measurements) sum += m.getValue();
            // Divides the sum by the span between the first and last timestamps in seconds, e.g. a
            // sum of 6.0 over 3,000,000 us gives 2.0 per second; with a single measurement the
            // span is 0 and the division yields infinity or NaN.
            return sum / (((double)durationUs) / 1000000.);
        }
    }

    public double getWindowMinimum(boolean prune) {
        synchronized (lock) {
            if (prune) pruneOldMeasurementsUnlocked();
            // On an empty window Double.MAX_VALUE is returned unchanged; NaN values fail the
            // comparison and are skipped.
            double minimum = Double.MAX_VALUE;
            for (TimedValue<Double> tv : measurements) {
                Double v = tv.getValue();
                if (v < minimum) minimum = v;
            }
            return minimum;
        }
    }

    public double getWindowMaximum(boolean prune) {
        synchronized (lock) {
            if (prune) pruneOldMeasurementsUnlocked();
            double maximum = -Double.MAX_VALUE;
            for (TimedValue<Double> tv : measurements) {
                Double v = tv.getValue();
                if (v > maximum) maximum = v;
            }
            return maximum;
        }
    }

}
