/*
 * Binds a settings property to one slot of an existing list, so reading the property reads that
 * element and writing it replaces that element in place. The list is shared with its owner rather
 * than copied, so changes made through either side are visible to the other. The index is checked
 * once, at construction, against the size the list has at that moment.
 */
package nl.zendefen.mms.settings.properties;

import java.util.List;
import java.util.Objects;

import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.settings.base.SpecializedPropertyBase;

/**
 * SpecializedPropertyBase implementation that also sets/gets the property via the specified target_index in the list.
 * Like all properties, must be registered with a SettingsManager.
 *
 *
 * WARNING: Your target list must have immutable size for this property to be able to function in its specified purpose.
 * In Other words: the target_index must remain valid.
 *
 * @param <T>
 *     The type of the list.
 */
public class ListItemProperty<T> extends SpecializedPropertyBase<T> {

    /**
     * Held by reference; this property never adds or removes elements, it only reads and replaces
     * the one at target_index.
     */
    private final List<T> target_list;
    private final int target_index;

    /**
     * @param target_list      The referenced list.
     * @param target_index     The target_index.
     * @param id               See SettingId.
     * @param name             See name.
     * @param description      See description.
     * @param adapter          See adapter.
     */
    public ListItemProperty(List<T> target_list, int target_index, String id, String name, String description, IPropertyAdapter<T> adapter)
    {

        super(id, name, description, adapter);
        this.target_list = Objects.requireNonNull(target_list);

        // Valid indices run from 0 to size minus one: for a list of 3 items, 0 to 2 are accepted
        // and 3 throws. An empty list rejects every index.
        if(target_index < 0 || target_index >= target_list.size())
            throw new IllegalArgumentException("Index out of range!");

        this.target_index = target_index;
    }

    /**
     * Get property value at specified target_index in the list.
     *
     * @return Property value.
     */
    @Override
    protected T getValueInternal() {
        // If the owner has since shrunk the list below target_index, List.get throws
        // IndexOutOfBoundsException here.
        return target_list.get(target_index);
    }

    /**
     * Set property value at specified target_index in the list.
     *
     * @param objectValue
     *     The new property value.
     */
    @Override
    protected void setValueInternal(final T objectValue) {
        // Replaces the element and does not insert one, so the list size stays the same; a list
        // that does not support set throws UnsupportedOperationException.
        target_list.set(target_index, objectValue);
    }

}
