/*
 * Exposes the length of a shared list as an integer setting: reading returns the current size, and
 * writing grows the list by appending a default element or shrinks it by removing from the end.
 * The allowed range is given to the IntAdapter passed to the base class, and the constructor
 * rejects a negative minimum or a maximum that is not above the minimum.
 */
package nl.zendefen.mms.settings.properties;

import java.util.List;
import java.util.Objects;

import nl.zendefen.mms.settings.adapters.IntAdapter;
import nl.zendefen.mms.settings.base.SpecializedPropertyBase;

/**
 * SpecializedPropertyBase implementation that sets/gets the property via the size of the list. Like all properties, must be registered
 * with a SettingsManager.
 * <p>
 * NOTE: Size has a lower bound of 'min_size', and an upper bound of 'max_size'.
 *
 * @param <T>
 *     The type of the list.
 */
public class ListSizeProperty<T> extends SpecializedPropertyBase<Integer> {

    private final List<T> target_list;
    /**
     * Appended for every new slot; it may be null.
     */
    private final T default_value;

    /**
     * @param target_list      The referenced list.
     * @param defaultValue     Default value.
     * @param id               See SettingId.
     * @param name             See name.
     * @param description      See description.
     * @param min_size         The minimum list size.
     * @param max_size         The maximum list size.
     */
    public ListSizeProperty(String id, String name, String description, List<T> target_list, T defaultValue,
                            int min_size, int max_size)  {
        // The min and max bounds go to the IntAdapter that the base class uses for this property's
        // values.
        super(id, name, description, new IntAdapter(min_size, max_size, 1));
        if(min_size < 0)
            throw new IllegalArgumentException("min_size may not be lower than 0!");

        // The range must contain at least two sizes: min 0 with max 0 is rejected, while min 0
        // with max 1 is accepted.
        if(max_size <= min_size)
            throw new IllegalArgumentException("max_size must be greater than min_size!");

        this.target_list = Objects.requireNonNull(target_list);
        this.default_value = defaultValue;
    }

    /**
     * Get length of the list (size).
     *
     * @return Property value.
     */
    @Override
    protected Integer getValueInternal() {
        return target_list.size();
    }

    /**
     * Add/Remove items on the list until the target list size has been reached.
     *
     * @param objectValue
     *     The target list size.
     */
    @Override
    protected void setValueInternal(final Integer objectValue) {

        // A null target counts as 0, which empties the list. Example: size 5 with target 3 gives
        // delta -2; target 7 gives delta +2.
        final int delta = (objectValue == null ? 0 : objectValue) - target_list.size();

        if(delta > 0) {
            // Every added slot holds the same default_value reference, so a mutable default is
            // shared by all new slots.
            for(int i = 0; i < delta; ++i)
                target_list.add(default_value);

        } else if(delta < 0) {

            // Remove items from the end of the list down to the target size.
            final int size_to_trunc = target_list.size() + delta;
            // With size 5 and delta -2, size_to_trunc is 3, so indices 4 and then 3 are removed.
            // Removing from the highest index down keeps the remaining indices stable.
            for (int i = target_list.size() - 1; i >= size_to_trunc; --i)
                target_list.remove(i);
        }
    }
}
