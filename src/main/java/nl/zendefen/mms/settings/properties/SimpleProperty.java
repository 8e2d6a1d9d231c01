/*
 * Keeps the property value in a private field of its own, with no outside object behind it, so get
 * returns whatever was last set or the constructor's starting value.
 */
package nl.zendefen.mms.settings.properties;

import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.settings.base.SpecializedPropertyBase;

/**
 * SpecializedPropertyBase implementation that simply stores the current value of the property internally. Like all properties,
 * must be registered with a SettingsManager.
 *
 * @param <T>
 *     Property type.
 */
public class SimpleProperty<T> extends SpecializedPropertyBase<T> {

    /**
     * The only storage for the value; it may be null if the constructor or a set supplies null.
     */
    private T val;

    /**
     * @param id          See SettingId.
     * @param name        See name.
     * @param description See description.
     * @param adapter     See adapter.
     * @param val         A starting value for this property.
     */
    public SimpleProperty(final String id,
                          final String name,
                          final String description,
                          final IPropertyAdapter<T> adapter,
                          final T val) {

        super(id, name, description, adapter);

        // Stored as given, without going through setValueInternal.
        this.val = val;
    }

    /**
     * Getter called by getValue in settings property base().
     *
     * @return Property value.
     */
    @Override
    protected T getValueInternal() {
        return val;
    }

    /**
     * Setter called by setValue in settings property base() after it has checked and converted the type.
     *
     * @param val
     *     The new property value.
     */
    @Override
    protected void setValueInternal(final T val) {
        // The field is replaced, not copied, so a mutable value stays shared with whoever passed
        // it in.
        this.val = val;
    }
}
