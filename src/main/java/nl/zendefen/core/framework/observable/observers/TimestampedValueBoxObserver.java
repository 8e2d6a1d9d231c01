/*
 * Extends the value box so each stored value also records when it arrived. On every notify it asks
 * each given clock for its current time and gathers these in a TimestampCollection, then stores
 * the value through the superclass. getLastUpdateStamps returns that collection for the most
 * recent value.
 */
package nl.zendefen.core.framework.observable.observers;

import java.util.Objects;

import nl.zendefen.core.timing.TimestampCollection;
import nl.zendefen.core.timing.clocks.Clock;

/**
 * Implementation of ValueBoxObserver that also monitors the timing of events
 * to which it is subscribed. On each event the current timestamp of a list of
 * clocks is collected and stored.
 */
public class TimestampedValueBoxObserver<T> extends ValueBoxObserver<T> {

	private final Clock clocks[];
	/**
	 * Stays null until the first notify, even when the box was given an initial value, so callers
	 * of getLastUpdateStamps must handle null.
	 */
	private TimestampCollection timestamps_last_updated;
	
	/**
	 * Constructs a new TimestampedValueBoxObserver with an initialized value.
	 * @param clocks		The clocks that will be provided with a timestamp at update. Cannot be null.
	 * @param initval		The initial value.
	 */
	public TimestampedValueBoxObserver(Clock[] clocks, T initval) {
		super(initval);
		this.clocks = Objects.requireNonNull(clocks);
	}
	
	/**
	 * Constructs a new TimestampedValueBoxObserver.
	 * @param clocks		The clocks that will be provided with a timestamp at update. Cannot be null.
	 */
	public TimestampedValueBoxObserver(Clock clocks[]) {
		// Chains implicitly to the no-argument superclass constructor, so the box starts unset.
		this.clocks = Objects.requireNonNull(clocks);
	}
	
	/**
	 * Returns a new TimestampCollection instance with all clocks' the current time.
	 */
	private TimestampCollection createTimestamps() {
		TimestampCollection stamps = new TimestampCollection();
		
		// Clocks are read in array order. An empty array gives an empty collection, and a null
		// element fails here with a NullPointerException.
		for(var clock : clocks) {
			stamps.setTimestamp(clock.getNow());
		}
		return stamps;
	}

	/**
	 * Receives a new value. Will save the current time of all clocks before calling super to store this value, 
	 * and keep it for later reference.
	 */
	@Override
	public void notify(T value) {
		// Stamps are taken before the value is stored and outside the superclass lock, so they
		// mark when the call arrived rather than when the lock was obtained.
		this.timestamps_last_updated = createTimestamps();
		super.notify(value);
	}
	
	/**
	 * Returns a TimestampCollection with the clock times when the value was last updated. 
	 */
	public TimestampCollection getLastUpdateStamps() {
		return this.timestamps_last_updated;
	}
}
