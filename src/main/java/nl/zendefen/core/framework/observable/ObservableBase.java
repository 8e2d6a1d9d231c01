/*
 * Keeps the registered observers in a map keyed by token and passes values and the done signal on
 * to them. Registration, removal and both notify loops share one lock, so a removal waits until a
 * running notification has finished. Subclasses decide when to call the protected notify methods.
 */
package nl.zendefen.core.framework.observable;

import java.util.ArrayList;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Base class for implementing IObservable<T> on.
 * 
 * Automatically manages a list of registered observers, as well as supporting methods for notifying them.
 */
public class ObservableBase<T> implements IObservable<T> {
	// Lock object used for locking observer count manipulation + notification operations.
	private final Object lock = new Object();
		
	// Collection of observers
	private SortedMap<Integer, IObserver<T>> observers = new TreeMap<>();
	/**
	 * Starts at -1, so the first token handed out is 0. Tokens increase by one per registration
	 * and are never reused.
	 */
	private int lastToken = -1;

	/**
	 * @see IObservable::registerObserver
	 */
	@Override
	public int registerObserver(IObserver<T> observer) {
		Objects.requireNonNull(observer);

		synchronized (this.lock) {
			int token = ++this.lastToken;
			// A TreeMap keyed on ascending tokens makes the notification order follow the
			// registration order.
			this.observers.put(token, observer);
			return this.lastToken;
		}
	}

	/**
	 * @see IObservable::removeObserver
	 */
	@Override
	public boolean removeObserver(int token) {
		synchronized (this.lock) {
			// Returns false for unknown or already removed tokens, which ObserverRegistration
			// reports as a warning.
			return this.observers.remove(token) != null;
		}
	}

	/**
	 * Notifies the observers with the given value.
	 */
	protected void notifyObserversInternal(T value) {
		// Observers are called on the notifying thread while the lock is held. An observer that
		// registers or removes on this same observable from inside notify changes the map during
		// the loop, so the loop runs over a copy of the current observers.
		synchronized (lock) {
			// Notify current observers using for each
			for (IObserver<T> observer : new ArrayList<>(this.observers.values())) {
				observer.notify(value);
			}
		}
	}
	
	/**
	 * Notifies all observers that this chain is done, by calling IObserver::notifyDone for each observer.
	 */
	protected void notifyDoneInternal() {
		synchronized (lock) {
			for (IObserver<T> observer : new ArrayList<>(this.observers.values())) {
				observer.notifyDone();
			}
		}
	}
	
	/**
	 * Returns the amount of currently registered observers for this item.
	 */
	public int getObserverCount() {
		synchronized (this.lock) {
			return this.observers.size();
		}
	}
}
