/*
 * Keeps a generic value under a fixed non-null id and, on each setValue, also records the clock's
 * timestamps and the object that supplied it, while clear returns every field to the unset state.
 * Value, timestamps and source always change together, so all three getters describe the same
 * write.
 */
package nl.zendefen.core.datastructures;

import java.util.Date;
import java.util.Objects;

import nl.zendefen.core.timing.ITimedValue;
import nl.zendefen.core.timing.TimeUnit;
import nl.zendefen.core.timing.TimestampCollection;
import nl.zendefen.core.timing.UtcTime;
import nl.zendefen.core.timing.clocks.Clock;

/**
 *
 * Wrapper around a value that also records its timestamps and the object that set it
 *
 */
public class TracedValue<T> implements ITimedValue {
	private Object source;
	private TimestampCollection timestamps;
	private T value;
	private boolean isSet = false;
	private final String id;

	public TracedValue(String requestedId) {
		id = Objects.requireNonNull(requestedId);
	}

	/**
	 * Returns the value, throws IllegalStateException if not set
	 * @return value
	 */
	@Override
	public T getValue() {
		if(!isSet) {
			throw new IllegalStateException("Value has not been set!");
		}
		return value;
	}

	/**
	 * Whether a value has been set
	 * @return isSet
	 */
	@Override
	public boolean isSet() {
		return isSet;
	}

	/**
	 * Timestamp get method
	 * @return timestamps of the last set, or null if not set
	 */
	@Override
	public TimestampCollection getTimestamps() {
		return timestamps;
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * Sets the new value, timestamps and source object.
	 * @param value
	 * @param source
	 */
	public void setValue(T value, Object source) {
		timestamps = Clock.getTimestamps();
		this.value = value;
		this.source = source;
		this.isSet = true;
	}

	/**
	 * Resets the value of the traced value to its default
	 */
	public void clear() {
		// After clear, getValue throws again, and getTimestamps and getSourceObject return null.
		isSet = false;
		timestamps = null;
		source = null;
		value = null;
	}

	/**
	 * Returns the source from which the value has been set
	 * @return source
	 */
	public Object getSourceObject() { return source; }

	/*
		ToString method with the following format; id: value (age: X milliseconds, origin: sourceObjectName), where
		the age signifies the time since last value set
	 */
	@Override
	public String toString() {
		// The id can never be null here because the constructor rejects null, so only an empty id
		// drops the prefix.
		String requestedId = (this.id == null || this.id.isEmpty()) ? "" : (this.id + ": ");
		if (!isSet || timestamps == null) {
			return requestedId + "not set";
		}
		// Date values are rendered through UtcTime.iso rather than Date.toString.
		String valueAsString = (this.value instanceof Date) ? UtcTime.iso((Date)this.value) : String.valueOf(this.value);
		// For example, id speed holding 12.5, set 40 ms ago by an instance of class Sensor, gives
		// "speed: 12.5 (age: 40 milliseconds, origin: Sensor)".
		return requestedId + valueAsString +
				" (age: " + timestamps.getAge(TimeUnit.MILLISECOND) + " milliseconds" +
				", origin: " + (source == null ? "null" : source.getClass().getSimpleName()) + ")";
	}
}
