/*
 * Lets an adapter be built from a lambda or method reference instead of a subclass. Each value the
 * adapter receives is passed to the stored function, and ObservableAdapterBase forwards the result
 * to the adapter's own observers. For example, new DelegateObservableAdapter<Integer,
 * String>(String::valueOf) turns a notified 42 into "42" for its observers.
 */
package nl.zendefen.core.framework.observable.adapters;

import java.util.Objects;

/**
 * Observable adapter which executes an adapter method or lambda function to do the adaption.
 * Based on ObservableAdapterBase. See this class for more information.
 * 
 * @param <TFrom> The type this adapter is adapting from.
 * @param <TTo> The type this adapter is adapting to.
 */
public class DelegateObservableAdapter<TFrom, TTo> extends ObservableAdapterBase<TFrom, TTo> {
	
	/**
	 * Delegate to execute to perform the adaption for this observable adapter.
	 * 
	 * @param <TFrom> The type the adapter is adapting from.
	 * @param <TTo> The type the adapter is adapting to.
	 */
	public interface Adapter<TFrom, TTo> {
		/**
		 * Method which the observable adapter will call to adapt the source observable value to the destination observable value.
		 * @param from The value of the source, which the observable adapter will adapt.
		 * @return The result of the adaption.
		 */
		public TTo adapt(TFrom from);
	}
	
	// The configured adapter lambda to run to actually adapt the type.
	private final Adapter<TFrom, TTo> adapter;
	
	/**
	 * Constructs a DelegateObservableAdapter with the given adapter.
	 * The adapter cannot be null.
	 * 
	 * @param adapter The adapter to use to do the adaption.
	 */
	public DelegateObservableAdapter(Adapter<TFrom, TTo> adapter) {
		// The function is checked for null once here, so adapt never needs a null test.
		this.adapter = Objects.requireNonNull(adapter);
	}

	/**
	 * Executes the given lambda to execute the adaption from TFrom to TTo.
	 * @param value The source value.
	 */
	@Override
	protected TTo adapt(TFrom value) {
		// Whatever the function returns, including null, is forwarded to the observers. An
		// exception it throws propagates out of notify.
		return this.adapter.adapt(value);
	}
}
