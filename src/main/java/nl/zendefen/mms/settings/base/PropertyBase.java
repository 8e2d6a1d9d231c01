/*
 * Base for settings that hold an id, display metadata and flags, and expose their value as a
 * string. setStringValue is the single entry point for changes. It compares against the current
 * string, notifies the before-change observers, delegates storage to setStringValueInternal, then
 * notifies the after-change observers. setCallbacks adapts a Callbacks object onto both
 * observables, and subclasses supply the getter, the storage step and the extra parameters.
 */
package nl.zendefen.mms.settings.base;

import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.core.framework.observable.IObservable;
import nl.zendefen.core.framework.observable.IObserver;
import nl.zendefen.core.framework.observable.SimpleObservable;
import nl.zendefen.mms.core.IProperty;

/**
 * T is the value type of the typed subclasses; the string API here does not use it.
 */
public abstract class PropertyBase<T> implements IProperty {

	public static final String logtag = "PropertyBase";
	
	/**
	 * Immutable pair of old and new strings; one instance is shared by the before and after
	 * notifications of a single change.
	 */
	public static class PropertyChangeParams {
		public final String oldValue;
		public final String currentValue;
		
		public PropertyChangeParams(String oldValue, String currentValue) {
			this.oldValue = oldValue;
			this.currentValue = currentValue;
		}
	}
	
	private String id;
	private String display_name;
	private String category;
	/**
	 * Set only in the constructor and may be null, unlike the id and the display name, which are
	 * checked for null.
	 */
	private final String description;
	private boolean flag_read_only = false;
	private boolean flag_idle_change_only = false;
	private boolean flag_exclude_from_group = false;
	private boolean flag_exclude_from_cache = false;
	
	/**
	 * Fired before storage, so its observers still see the old value through getStringValue.
	 */
	private final SimpleObservable<PropertyChangeParams> observable_beforechange = new SimpleObservable<>();
	public IObservable<PropertyChangeParams> getBeforeChangeObservable() { return observable_beforechange; }
	
	/**
	 * Fired after setStringValueInternal returns, with the same params that were given to the
	 * before-change observers.
	 */
	private final SimpleObservable<PropertyChangeParams> observable_afterchange = new SimpleObservable<>();
	public IObservable<PropertyChangeParams> getAfterChangeObservable() { return observable_afterchange; }
	
	public PropertyBase(String id, String displayName, String description) {
		this.id = Objects.requireNonNull(id);
		this.display_name = Objects.requireNonNull(displayName);
		this.description = description;
	}
	
	/**
	 * Wraps cb in two observers, so it receives beforeChangeValue and then valueChanged, each with
	 * the old and new strings.
	 */
	public void setCallbacks(final Callbacks cb) {
		Objects.requireNonNull(cb);
		
		observable_beforechange.registerObserver(new IObserver<PropertyBase.PropertyChangeParams>() {

			@Override
			public void notify(PropertyChangeParams params) {
				cb.beforeChangeValue(params.oldValue, params.currentValue);
			}

			@Override
			public void notifyDone() { }
		});
		observable_afterchange.registerObserver(new IObserver<PropertyBase.PropertyChangeParams>() {

			@Override
			public void notify(PropertyChangeParams params) {
				cb.valueChanged(params.oldValue, params.currentValue);
			}

			@Override
			public void notifyDone() { }
		});
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	public void setId(String value) {
		this.id = Objects.requireNonNull(value);
	}

	@Override
	public String getDisplayName() {
		return display_name;
	}
	
	public void setDisplayName(String value) {
		this.display_name = Objects.requireNonNull(value);
	}

	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
	public String getCategory() {
		return category;
	}
	
	public void setCategory(String value) {
		// Null is accepted here, unlike the id and the display name setters.
		this.category = value;
	}
	
	@Override
	public boolean getIsReadOnly() {
		return flag_read_only;
	}
	
	public void setIsReadOnly(boolean value) {
		this.flag_read_only = value;
	}
	
	@Override
	public boolean getIdleOnlyChange() {
		return flag_idle_change_only;
	}
	
	public void setIdleOnlyChange(boolean value) {
		this.flag_idle_change_only = value;
	}
	
	@Override
	public boolean getExcludeFromCache() {
		return flag_exclude_from_cache;
	}
	
	public void setExcludeFromCache(boolean value) {
		this.flag_exclude_from_cache = value;
	}
	
	@Override
	public boolean getExcludeFromGroup() {
		return flag_exclude_from_group;
	}
	
	/** Setting this flag to true cannot be reversed. */
	public void setExcludeFromGroup(boolean exclude) {
		// Passing false is ignored, so once the flag is true it stays true.
		if(exclude) {
			flag_exclude_from_group = true;
		}
	}
	
	@Override
	public abstract String getStringValue();
	
	protected abstract void setStringValueInternal(String value);
	
	@Override
	public final void setStringValue(String value) {
		// Read before anything else so that params carry the value as it was before the change.
		String oldValue = getStringValue();
		
		// Don't notify if not changed.
		if(oldValue == value || oldValue != null && oldValue.equals(value)) {
			Logger.debug(logtag, "Not changing value of property " + getId() + " from " + (oldValue == null ? "<NULL>" : oldValue) + " to " + (value == null ? "<NULL>" : value));
			return;
		}
		
		PropertyChangeParams params = new PropertyChangeParams(oldValue, value);
		
		observable_beforechange.notifyObservers(params);
		// If this throws, the after-change observers are never notified, though the before-change
		// observers have already run.
		setStringValueInternal(value);
		observable_afterchange.notifyObservers(params);
	}
	
	@Override
	public abstract IReadOnlyIndexedCollection<String, Object> getAdditionalParams();
	
	public interface Callbacks {
		void beforeChangeValue(String oldValue, String newValue);
		
		void valueChanged(String oldValue, String newValue);
	}
}
