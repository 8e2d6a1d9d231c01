/*
 * Fires an optional callback once a fixed interval has passed on a chosen clock, measured from
 * construction or the last reset. Callers poll tick(); hasElapsed compares the clock's current
 * reading with the stored reset time after converting the interval into the clock's unit.
 */
package nl.zendefen.core.timing;

import java.util.Objects;

import nl.zendefen.core.framework.delegates.Action;
import nl.zendefen.core.timing.clocks.Clock;

/**
 * Timer entity that offers straightforward behavior to run some code on each expired 'tick'.
 */
public class Timer {

    private Clock clock;
    private TimeDelta interval;
    private Timestamp lastTime;
    private Action callback; // no default implementation

    public Timer(Clock clock, TimeDelta interval, Action action) {
        this.clock = Objects.requireNonNull(clock);
        this.interval = Objects.requireNonNull(interval);
        lastTime = clock.getNow();
        callback = action;
    }

    public Timer(Clock clock, TimeDelta interval) { this(clock, interval, null); }
    /**
     * Defaults to Clock.systemNanos() when no clock is given.
     */
    public Timer(TimeDelta interval, Action action) { this(Clock.systemNanos(), interval, action); }
    public Timer(TimeDelta interval) { this(interval, null); }
    public Timer(long interval, TimeUnit unit, Action action) {
        this(new TimeDelta(interval, unit), action);
    }
    public Timer(long interval, TimeUnit unit) { this(interval, unit, null); }
    public Timer(long interval_us, Action action) { this(new TimeDelta(interval_us, TimeUnit.MICROSECOND), action); }
    /**
     * The cast selects the Action overload rather than the (long, TimeUnit) one.
     */
    public Timer(long interval_us) { this(interval_us, (Action)null); }

    public Clock getClock() { return clock; }
    public TimeDelta getInterval() { return interval; }
    public void setInterval(TimeDelta tv) { this.interval = Objects.requireNonNull(tv); }
    public Timestamp getLastReset() { return lastTime; }
    public void reset() { lastTime = clock.getNow(); }

    public void tick() throws Exception {
        if (hasElapsed()) {
            // The reset follows the callback, so the next interval starts after it returns; if it
            // throws, no reset happens and the next tick fires again.
            if (callback != null) callback.invoke();
            reset();
        }
    }

    public boolean hasElapsed(boolean reset_if_elapsed) {
        Timestamp now = clock.getNow();
        long interval_val = interval.getValue();
        // E.g. a 5 ms interval on a nanosecond clock becomes 5,000,000 and is compared with the
        // raw difference of getNow values.
        boolean ret = now.getValue() - lastTime.getValue() >= TimeUnit.convert(interval.getUnit(), clock.getUnit(), interval_val);
        if (ret && reset_if_elapsed) reset();
        return ret;
    }

    public boolean hasElapsed() { return hasElapsed(false); }

    public void setCallback(Action a) {
        callback = a;
    }

}
