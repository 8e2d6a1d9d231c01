/*
 * Keeps only the latest value it was notified with, plus a flag that tells a stored null apart
 * from no value at all. notify, takeValue and reset share a lock so the value and the flag change
 * together, while getValue and getIsSet read without it. The done signal is ignored, so the last
 * value stays available after the source ends.
 */
package nl.zendefen.core.framework.observable.observers;

import nl.zendefen.core.framework.observable.IObserver;

/**
 * Provides a simple way to store the value last received from this observer, for later reference.
 */
public class ValueBoxObserver<T> implements IObserver<T> {
	
	/**
	 * The value last received by this IObserver<T>::notify implementation.
	 */
	private T value;
	
	/**
	 * Flag indicating whether the current value is set. Warning: null is also a potentially valid value!
	 */
	private boolean isSet;
	
	/**
	 * Lock object.
	 */
	private final Object lock = new Object();
	
	/**
	 * Default constructor. Leaves the box containing a null-value and indicates this value is not set and should be ignored.
	 */
	public ValueBoxObserver() {
		this.isSet = false;
	}
	
	/**
	 * Constructs a ValueBoxObserver with a pre-set value.
	 * @param initialValue  The initial value to place in the box
	 */
	public ValueBoxObserver(T initialValue) {
		this.value = initialValue;
		this.isSet = true;
	}
	
	/**
	 * Returns the value placed in this box.
	 */
	public T getValue() {
		// Ignores isSet, so after the default constructor or reset it returns null, the same as a
		// stored null. Check getIsSet to tell the two cases apart.
		return this.value;
	}
	
	/**
	 * Returns the value placed in this box, or null if no value is set.
	 */
	public T takeValue() {
		synchronized(this.lock) {
			// Despite the method name, the value is left in the box; only reset empties it.
			if(!isSet) {
				return null;
			}
			
			return value;
		}
	}
	
	/**
	 * Returns true if a value has been placed since construction or since the last time reset was called.
	 */
	public boolean getIsSet() {
		return this.isSet;
	}
	
	/**
	 * Empties the box, by placing null in it and setting the flag indicating if the value is valid to false.
	 * Calling getValue after this call will return null, and getIsSet will return false.
	 */
	public void reset() {
		synchronized(this.lock) {
			this.value = null;
			this.isSet = false;
		}
	}
	
	/**
	 * Called by the registered source to notify us about receiving a new value.
	 */
	@Override
	public void notify(T value) {
		synchronized(this.lock) {
			// Each notify overwrites the previous value, so a value that is not read before the
			// next one arrives is lost.
			this.value = value;
			this.isSet = true;
		}
	}
	
	/**
	 * @see IObserver::notifyDone()
	 */
	@Override
	public void notifyDone() {
	}	
}
