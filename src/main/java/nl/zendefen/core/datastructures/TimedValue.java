/*
 * Holds one generic value under a fixed non-null id and, on each set, records the clock's current
 * timestamps with it, so readers can tell when the value was last written.
 */
package nl.zendefen.core.datastructures;

import java.util.Objects;

import nl.zendefen.core.timing.ITimedValue;
import nl.zendefen.core.timing.TimestampCollection;
import nl.zendefen.core.timing.clocks.Clock;

public class TimedValue<T> implements ITimedValue {
	private TimestampCollection timestamps;
	private T value;
	private boolean isSet = false;
	private final String id;

	public TimedValue(String requestedId) {
		id = Objects.requireNonNull(requestedId);
	}

	@Override
	public String toString() {
		if (!isSet)
			return "<unset>";
		return String.valueOf(value);
	}

	public void set(T value) {
		this.value = value;
		this.isSet = true;
		// The timestamps field stays null until the first set.
		timestamps = Clock.getTimestamps();
	}

	@Override
	public boolean isSet() {
		return isSet;
	}

	@Override
	public T getValue() {
		// This throws rather than return null, because null is itself a legal value to set.
		if (!isSet)
			throw new IllegalStateException("Value has not yet been set!");
		return value;
	}

	@Override
	public TimestampCollection getTimestamps() {
		return timestamps;
	}

	@Override
	public String getId() {
		return id;
	}
}
