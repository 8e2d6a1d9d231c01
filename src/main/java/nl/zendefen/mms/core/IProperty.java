package nl.zendefen.mms.core;

import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.core.framework.IIdentifyable;

/**
 * String key-value property for MMS.
 */
public interface IProperty extends IIdentifyable<String> {
    /**
     * The property display name/label.
     */
    String getDisplayName();

    /**
     * The property value description.
     */
    String getDescription();
    /**
     * Gets the property category name.
     */
    String getCategory();

    /**
     * Whether the property is read-only.
     */
    boolean getIsReadOnly();

    /**
     * Whether the property should be excluded from telemetry caching.
     */
    boolean getExcludeFromCache();

    /**
     * Whether the property should NOT be exposed in group panels.
     */
    boolean getExcludeFromGroup();

    /**
     * Whether the property can change only when idle.
     */
    boolean getIdleOnlyChange();

    /**
     * Gets the property value as a string.
     */
    String getStringValue();

    /**
     * Sets the property value, from a string.
     */
    void setStringValue(String value);

    /**
     * Gets the map containing additional parameters passed to the UI
     * in order to customize the way each type of setting is supposed to be handled.
     * These parameters are specific to the value type.
     */
    IReadOnlyIndexedCollection<String, Object> getAdditionalParams();
}
