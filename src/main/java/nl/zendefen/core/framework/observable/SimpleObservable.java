/*
 * Opens the protected notify methods of ObservableBase to any caller, so code that owns the
 * observable can push values and the done signal directly.
 */
package nl.zendefen.core.framework.observable;

/**
 * Implementation of IObservable, capable of handling registration + eventargs.
 */
public class SimpleObservable<T> extends ObservableBase<T> {
	/**
	 * Notify the observers with the given value.
	 */
	public void notifyObservers(T value) {
		notifyObserversInternal(value);
	}

	/**
	 * Notify all observers that this observable is done by calling IObserver::notifyDone on all observers.
	 */
	public void notifyDone() {
		notifyDoneInternal();
	}
}
