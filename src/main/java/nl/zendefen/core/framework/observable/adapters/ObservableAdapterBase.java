/*
 * Sits between two observables: it is registered as an observer of a TFrom source and is itself
 * observable for TTo. Every value it receives goes through adapt and then to the registered TTo
 * observers. The done signal is passed on unchanged, so adapters can be chained.
 */
package nl.zendefen.core.framework.observable.adapters;

import nl.zendefen.core.framework.observable.IObserver;
import nl.zendefen.core.framework.observable.ObservableBase;

/**
 * Base class for implementing an observable adapter from TFrom to TTo.
 * To implement this class, you must do the following:
 * 
 *  - Override the adapt method to convert a previously received TFrom to a TTo. This method will be called every time this adapter receives a value from the observable it is registered on.
 *  - Register IObserver<TTo> on this instance to observe the values (this class implements IObservable<TTo>, indicating it is observable for this type, using ObservableBase as its base).
 */
public abstract class ObservableAdapterBase<TFrom, TTo> extends ObservableBase<TTo> implements IObserver<TFrom> {
	/**
	 * Called to actually adapt TFrom to TTo.
	 * @param value The "from"-value that is called with.
	 * @return The resulting "to"-value.
	 */
	protected abstract TTo adapt(TFrom value);

	
	/**
	 * Called when the observable on which this was registered posted a value.
	 * This method will internally call adapt(TFrom) and provide the resulting value to observers of this IObservable<TTo>.
	 * @param value The value to adapt.
	 */
	@Override
	public void notify(TFrom value) {
		// The adapt call is evaluated before the observer lock is taken and runs on the source's
		// notifying thread. It runs even when no observers are registered.
		notifyObserversInternal(this.adapt(value));
	}
	
	/**
	 * Called to indicate that the observable on which this was registered is done.
	 * This will internally call IObserver<TTo>::notifyDone on all observers registered on this instance.
	 */
	@Override
	public void notifyDone() {
		notifyDoneInternal();
	}
}
