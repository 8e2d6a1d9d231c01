/*
 * Defines the observable side of an observer pattern, where each registration is given an int
 * token and is later removed by that token. Simple observers that only want values are wrapped in
 * SimpleObserverProxy, so every registration goes through registerObserver(IObserver). The
 * closeable variants wrap the token in an ObserverRegistration, so closing that handle, for
 * example in try-with-resources, removes the observer again.
 */
package nl.zendefen.core.framework.observable;

import java.util.Objects;

import nl.zendefen.core.Logger;

/**
 * Interface which defines a class which may be observed, to react to certain events or changes in values.
 * @param <T> The type which this observable emits.
 */
public interface IObservable<T> {
	
	/**
	 * Registers a simple observer using a SimpleObserverProxy.
	 * @param observer The observer to register.
	 * @return The token identifying this registration.
	 */
	public default int registerObserver(ISimpleObserver<T> observer) {
		// Each call makes a new proxy, so registering the same simple observer twice yields two
		// tokens and two notifications per value.
		return this.registerObserver(new SimpleObserverProxy<>(observer));
	}
	
	/**
	 * Registers a simple observer and returns a handle which removes the registration when closed.
	 * @param observer The observer to register.
	 */
	public default AutoCloseable registerObserverCloseable(ISimpleObserver<T> observer) {
		int token = this.registerObserver(observer);
		// The handle keeps only the observable and the token, and removes the observer only when
		// it is closed.
		return new ObserverRegistration<>(this, token);
	}
	
	/**
	 * Registers an observer and returns a handle which removes the registration when closed.
	 * @param observer The observer to register.
	 */
	public default AutoCloseable registerObserverCloseable(IObserver<T> observer) {
		int token = this.registerObserver(observer);
		return new ObserverRegistration<>(this, token);
	}
	
	/**
	 * Registers an observer. The observer may not be null.
	 * @param observer The observer to register.
	 * @return The token identifying this registration.
	 */
	public int registerObserver(IObserver<T> observer);
	
	/**
	 * Removes the observer registered under the given token.
	 * @param token The token returned on registration.
	 * @return true if an observer was removed.
	 */
	public boolean removeObserver(int token);
	
	/**
	 * Wraps an ISimpleObserver so it can be registered as an IObserver. Calls to notifyDone are ignored.
	 */
	public static class SimpleObserverProxy<T> implements IObserver<T> {
		// Store reference to actual observer
		private ISimpleObserver<T> inner;
		
		// Construct using an actual implementation of ISimpleObserver
		SimpleObserverProxy(ISimpleObserver<T> observer) {
			// A null observer is rejected at registration time rather than later when a value
			// arrives.
			this.inner = Objects.requireNonNull(observer);
		}
		
		@Override
		public void notify(T value) {
			inner.notify(value);
		}

		@Override
		public void notifyDone() {
			// Simple observers are not interested in this call.
		}
	}
	
	/**
	 * Observer which is only notified of values.
	 */
	public interface ISimpleObserver<T> {
		void notify(T value);
	}
	
	/**
	 * Handle for an observer registration; closing it removes the observer from its observable.
	 */
	public static class ObserverRegistration<T> implements AutoCloseable {
		private boolean disposed = false;
		private IObservable<T> src;
		private int token;
		
		ObserverRegistration(IObservable<T> observable, int token) {
			this.src = Objects.requireNonNull(observable);
			this.token = token;
		}
		
		@Override
		public void close() throws Exception {
			// The disposed flag makes close idempotent, so later calls neither call removeObserver
			// again nor report a failure. A false from removeObserver, for example because the
			// token was already removed directly, is only logged and never thrown.
			if(!this.disposed && !this.src.removeObserver(this.token)) {
				Logger.warning("IObservable", "Failed to unregister observer with id " + this.token);
			}
			// Set even when removal failed, so a failed close is not retried.
			this.disposed = true;
		}
	}
}
