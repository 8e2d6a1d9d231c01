/*
 * Measures one interval with System.nanoTime and reports it to observers when stopped. A timestamp
 * of -1 means not yet set. Until reset, start and stop each take effect only once, and the first
 * stop hands every registered observer a measurement carrying the tag and both timestamps. Closing
 * stops the watch, so it can time a try-with-resources block.
 */
package nl.zendefen.core.statistics.timing;

import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.framework.observable.IObserver;
import nl.zendefen.core.framework.observable.ObservableBase;

public class StopWatch extends ObservableBase<StopWatch.StopWatchMeasurement> implements AutoCloseable {
    public static class StopWatchMeasurement {
        public final String tag;
        public final long nanos_start;
        public final long nanos_stop;

        public StopWatchMeasurement(String tag, long nanos_start, long nanos_stop) {
            this.tag = Objects.requireNonNull(tag);
            this.nanos_start = nanos_start;
            this.nanos_stop = nanos_stop;
        }

        public long getElapsedTimeNanos() {
            return nanos_stop - nanos_start;
        }
    }

    private long nanos_started = -1, nanos_stopped = -1;
    private final String tag;

    public StopWatch(String tag, IObserver<StopWatch.StopWatchMeasurement> observer, boolean startImmediately) {
        this.tag = Objects.requireNonNull(tag);

        if(observer != null)
            this.registerObserver(observer);

        if(startImmediately)
            this.start();
    }

    public StopWatch(String tag, boolean startImmediately) {
        this(tag, null, startImmediately);
    }

    public String getTag() { return tag; }

    public boolean isStarted() { return nanos_started >= 0; }
    public boolean isStopped() { return nanos_stopped >= 0; }
    public boolean isRunning() { return nanos_started >= 0 && nanos_stopped < 0; }

    /**
     * Returns 0 before start, the live time so far while running, and the fixed interval after
     * stop.
     */
    public long getNanosecondsElapsed() {
        if(nanos_started < 0)
            return 0;
        if(nanos_stopped < 0)
            return System.nanoTime() - nanos_started;

        return nanos_stopped - nanos_started;
    }

    public void start() {
        if(nanos_started < 0)
            nanos_started = System.nanoTime();
    }

    public void stop() {
        if(this.isRunning()) {
            nanos_stopped = System.nanoTime();
            // Skips building a measurement when nobody is registered to receive it.
            if(getObserverCount() > 0)
                notifyObserversInternal(new StopWatchMeasurement(tag, nanos_started, nanos_stopped));
        }
    }

    public void reset() {
        // A running watch restarts from now and keeps running; a stopped or unstarted one goes
        // back to not started. Either way the stop time is cleared, so the next stop reports
        // again.
        if(this.isRunning())
            nanos_started = System.nanoTime();
        else
            nanos_started = -1;
        nanos_stopped = -1;
    }

    @Override // try-with-resource
    public void close() throws Exception {
        this.stop();
    }

    @Override // finalizer
    protected void finalize() {
        // stop would have been called by try-with-resource already if we had one.
        if(isStarted() && !isStopped())
            Logger.warning(tag, "StopWatch finalized before stop! Event will not be logged");
    }
}
