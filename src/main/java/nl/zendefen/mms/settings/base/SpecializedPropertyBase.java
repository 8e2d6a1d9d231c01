/*
 * Typed layer over PropertyBase: an IPropertyAdapter converts between the string API and a value
 * of type T that subclasses store. A string change flows through the string before-observers, then
 * adapter.valueFromString, setValue, the typed before-observers, setValueInternal and the typed
 * after-observers, and finally the string after-observers. Reads go the other way, through
 * getValueInternal and adapter.valueToString.
 */
package nl.zendefen.mms.settings.base;

import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.core.collections.MapWrapper;
import nl.zendefen.core.framework.observable.IObservable;
import nl.zendefen.core.framework.observable.IObserver;
import nl.zendefen.core.framework.observable.SimpleObservable;
import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.core.ISpecializedProperty;

public abstract class SpecializedPropertyBase<T> extends PropertyBase<T> implements ISpecializedProperty<T> {

	public static final String logtag = "SpecializedPropertyBase";

	/**
	 * A non-static inner class because its fields use the type parameter T.
	 */
	public class SpecializedPropertyChangeParams {
		public final T oldValue;
		public final T currentValue;

		public SpecializedPropertyChangeParams(T oldValue, T currentValue) {
			this.oldValue = oldValue;
			this.currentValue = currentValue;
		}
	}
	
	/**
	 * Separate from PropertyBase's string observables; a real change fires both sets.
	 */
	private final SimpleObservable<SpecializedPropertyChangeParams> observable_beforechange = new SimpleObservable<>();
	public IObservable<SpecializedPropertyChangeParams> getBeforeChangeSpecializedObservable() { return observable_beforechange; }
	private final SimpleObservable<SpecializedPropertyChangeParams> observable_afterchange = new SimpleObservable<>();
	public IObservable<SpecializedPropertyChangeParams> getAfterChangeSpecializedObservable() { return observable_afterchange; }
	
	private final IPropertyAdapter<T> adapter;
	
	@Override
	public IReadOnlyIndexedCollection<String, Object> getAdditionalParams() {
		// Each call returns a new wrapper over whatever map the adapter returns for that call.
		return new MapWrapper<>(adapter.getAdditionalParameters());
	}
	
	public SpecializedPropertyBase(String id, String displayName, String description, IPropertyAdapter<T> adapter) {
		super(id, displayName, description);
		
		this.adapter = Objects.requireNonNull(adapter);
	}
	
	/**
	 * Overloads setCallbacks(PropertyBase.Callbacks) instead of replacing it, so typed callbacks,
	 * string callbacks or both can be attached.
	 */
	public void setCallbacks(final Callbacks<T> callbacks) {
		Objects.requireNonNull(callbacks);

		observable_beforechange.registerObserver(new IObserver<SpecializedPropertyChangeParams>() {

			@Override
			public void notify(SpecializedPropertyChangeParams params) {
				callbacks.beforeValueChange(params.oldValue, params.currentValue);
			}

			@Override
			public void notifyDone() { }
		});
		
		observable_afterchange.registerObserver(new IObserver<SpecializedPropertyChangeParams>() {

			@Override
			public void notify(SpecializedPropertyChangeParams params) {
				callbacks.valueChanged(params.oldValue, params.currentValue);
			}

			@Override
			public void notifyDone() { }
		});
	}
	
	protected abstract T getValueInternal();
	
	@Override
	public T getValue() {
		return getValueInternal();
	}
	
	protected abstract void setValueInternal(T newValue);
	
	/**
	 * Private, so typed changes only arrive through setStringValue and the adapter.
	 */
	private void setValue(final T newValue) {
		final T oldValue = getValue();
		
		// "NULL" placeholders keep the log lines readable when either value is null.
		String oldValueStr = "NULL";
		if(oldValue != null) {
			oldValueStr = oldValue.toString();
		}
		
		String newValueStr = "NULL";
		if(newValue != null) {
			newValueStr = newValue.toString();
		}
		
		// Don't notify if not changed.
		if(Objects.equals(newValue, oldValue)) {
			Logger.debug(logtag, "Rejecting value change from " + oldValueStr + " to the same value for property " + getId());
			return;
		}
		
		SpecializedPropertyChangeParams params = new SpecializedPropertyChangeParams(oldValue, newValue);
		
		observable_beforechange.notifyObservers(params);
		
		Logger.debug(logtag, "Changing value of property " + getId() + " from " + oldValueStr + " to " + newValueStr);
		setValueInternal(newValue);
		Logger.debug(logtag, "Changed value of property " + getId() + " from " + oldValueStr + " to " + newValueStr);
		
		observable_afterchange.notifyObservers(params);
	}
	
	@Override
	public String getStringValue() {
		// PropertyBase compares new text against this rendered form, not against the text that was
		// last passed in.
		return adapter.valueToString(getValue());
	}
	
	@Override
	protected void setStringValueInternal(String value) {
		// Parse errors from the adapter, such as NumberFormatException, propagate after the string
		// before-observers have already run.
		setValue(adapter.valueFromString(value));
	}
	
	public interface Callbacks<T> {
		void beforeValueChange(T oldValue, T newValue);
		
		void valueChanged(T oldValue, T newValue);
	}
}
