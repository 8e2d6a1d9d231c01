/*
 * Adapts a pair of caller-supplied get and set callbacks into a settings property, so that reads
 * and writes of the value run arbitrary code instead of touching a stored field. The base class
 * supplies id, name, description and adapter handling and calls getValueInternal and
 * setValueInternal, which forward straight to the callbacks with no caching.
 */
package nl.zendefen.mms.settings.properties;

import java.util.Objects;

import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.settings.base.SpecializedPropertyBase;

/**
 * SpecializedPropertyBase implementation that takes the values though callbacks. This can be used to interact with a source of data
 * that is not just a simple variable (e.g. because you want to react when the value changes), or when the data is not already a type
 * for which it is easy to create a generic property adapter (yet).
 *
 * @param <T>
 *     The type of the data.
 */
public class CallbackProperty<T> extends SpecializedPropertyBase<T> {

    /**
     * Fixed at construction and never null, so both overrides can call it without a check.
     */
    private final Callbacks<T> callbacks;

    /**
     * @param id            See SettingId.
     * @param name          See name.
     * @param description   See description.
     * @param adapter       See adapter.
     * @param callbacks     Callbacks for getting and setting the value.
     */
    public CallbackProperty(final String id,
                            final String name,
                            final String description,
                            final IPropertyAdapter<T> adapter,
                            final Callbacks<T> callbacks) {

        super(id, name, description, adapter);
        // The null check runs here so that a missing callback fails at construction rather than on
        // the first read or write.
        this.callbacks = Objects.requireNonNull(callbacks);

    }

    /**
     * Get property value through callback.
     *
     * @return Property value.
     */
    @Override
    protected T getValueInternal() {
        return callbacks.get();
    }

    /**
     * Set property value through callback.
     *
     * @param objectValue
     *     The new property value.
     */
    @Override
    protected void setValueInternal(final T objectValue) {
        // The value is passed on unchanged, and any exception the callback throws propagates to
        // whoever set the value.
        callbacks.set(objectValue);
    }

    /**
     * Callbacks interface for CallbackProperty.
     *
     * @param <T>
     *          The type of the data.
     */
    interface Callbacks<T> {
        T get();
        void set(final T value);
    }
}
