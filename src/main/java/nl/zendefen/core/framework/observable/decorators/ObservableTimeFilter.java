/*
 * Throttles a value stream by observing a source and forwarding a value only when enough
 * wall-clock time has passed since the last forwarded one. Dropped values are neither queued nor
 * replayed. The done signal is always forwarded. The interval can be changed at any time and
 * applies from the next value on.
 */
package nl.zendefen.core.framework.observable.decorators;

import nl.zendefen.core.framework.observable.IObserver;
import nl.zendefen.core.framework.observable.ObservableBase;

/**
 * Decorator for IObservable's that limits the interval at which inner observers will 
 * be notified. 
 */
public class ObservableTimeFilter<T> extends ObservableBase<T> implements IObserver<T> {
	
	/**
	 * Time of the last forwarded value in milliseconds since the epoch, where 0 means nothing has
	 * been forwarded yet.
	 */
	private long last_event_millis = 0;
	/**
	 * A value of zero or less disables throttling.
	 */
	private long event_min_interval_millis;

	
	/**
	 * Constructs a new ObservableTimeFilter. 
	 * 
	 * By default there is no minimal interval between two events, use ObservableTimeFilter(long)
	 * or setMinimumIntervalMillis(long) to change this default.
	 */
	public ObservableTimeFilter() {
		this.event_min_interval_millis = 0;
	}
	
	/**
	 * Construct a new ObservableTimeFilter that prevents two events from occuring within the given
	 * interval. For example, if event_min_interval_millis is 1000 milliseconds, this decorator 
	 * class will only notify inner observers every second.
	 * @param event_min_interval_millis	Minimum millisecond interval between two subsequent events.
	 */
	public ObservableTimeFilter(long event_min_interval_millis) {
		this.event_min_interval_millis = event_min_interval_millis;
	}
	
	/**
	 * Gets the minimum interval between two subsequent events in milliseconds.
	 */
	public long getMinimumIntervalMillis() {
		return this.event_min_interval_millis;
	}
	
	/**
	 * Sets the minimum interval between two subsequent events in milliseconds.
	 */
	public void setMinimumIntervalMillis(long event_min_interval_millis) {
		this.event_min_interval_millis = event_min_interval_millis;
	}
	
	/**
	 * Called by the owning object to notify all inner observers of a new event
	 * if the configured amount of time has passed since the last time.
	 */
	@Override
	public void notify(T value) {
		
		long now = System.currentTimeMillis();
		// The delta is measured from the last forwarded value, not the last received one, so a
		// steady stream of dropped values cannot hold output back indefinitely.
		long delta_millis = now - last_event_millis;
		
		// The first value always passes because last_event_millis is still 0. With an interval of
		// 1000 and a value forwarded at time t, a value at t+400 is dropped (400 < 1000), while
		// one at t+1000 is forwarded because the test is strictly less than.
		if(this.last_event_millis > 0 && this.event_min_interval_millis > 0 && delta_millis < this.event_min_interval_millis) {
			return; // Break, not enough time has passed between the two events
		}
		
		super.notifyObserversInternal(value);
		// The stored time is the one read before notifying, so the time observers spend handling
		// the value does not shift the window.
		last_event_millis = now;
	}

	/**
	 * Called by the owning object to notify all inner observers that this 
	 * chain is done.
	 */
	@Override
	public void notifyDone() {
		super.notifyDoneInternal();
	}
}
