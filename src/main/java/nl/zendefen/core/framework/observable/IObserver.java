/*
 * Defines the receiving side, where values arrive through notify and the end of the stream arrives
 * through notifyDone. The upgrade method narrows the accepted type, so an observer of a supertype
 * can register on an observable of a subtype.
 */
package nl.zendefen.core.framework.observable;

/**
 * Interface which allows an observer to be notified of certain events or changed values.
 * @param <T> The type which this observer accepts.
 */
public interface IObserver<T> {
	/**
	 * Method called to notify the IObserver of an event or change of value.
	 * @param value The value which changed, or a value which corresponds with the event to expose.
	 */
	void notify(T value);
	/**
	 * Method called to notify the IObserver that its notifying source has ended sending new values or events.
	 */
	void notifyDone();
	
	/**
	 * Upgrades an instance of IObserver<T> into an instance of IObserver<TExtended>.
	 * It is the responsibility of the caller to make sure that the value passed in IObserver<TExtended>::notify is an instance that can be cast to T.
	 * 
	 * @param <TExtended> The new type IObserver should use.
	 */
	public default <TExtended extends T> IObserver<TExtended> upgrade() {
		// Captures this, so the anonymous class forwards to the original observer rather than to
		// itself.
		IObserver<T> base = this;
		return new IObserver<TExtended>() {
			// No cast happens here, because TExtended extends T and the value is passed on as it
			// is.
			@Override public void notify(TExtended value) { base.notify(value); }
			@Override public void notifyDone() { base.notifyDone(); }
		};
	};
}
