/*
 * Logs each measurement at debug level under the measurement's own tag, as the tag, a colon and
 * the elapsed nanoseconds, for example "load:3500ns".
 */
package nl.zendefen.core.statistics.timing;

import nl.zendefen.core.Logger;
import nl.zendefen.core.framework.observable.IObserver;

/**
 * A stopwatch observer that logs all events to the logger
 */
public class StopWatchLogger implements IObserver<StopWatch.StopWatchMeasurement> {

    @Override
    public void notify(StopWatch.StopWatchMeasurement new_data) {
        if(new_data == null) //shouldn't happen.
            return;
        Logger.debug(new_data.tag, new_data.tag + ":" + Long.toString(new_data.getElapsedTimeNanos()) + "ns");
    }

    @Override public void notifyDone() { /* empty on purpose */ }

}
