package nl.zendefen.mms.core;

/**
 * Typed specialization for a MMS property.
 */
public interface ISpecializedProperty<T> extends IProperty {
    /**
     * Gets the typed value of this property.
     */
    T getValue();
}
