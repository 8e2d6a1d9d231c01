package nl.zendefen.mms.core;

import java.util.Map;

import nl.zendefen.mms.core.protocol.enums.SettingType;

/**
 * Adapts properties to a more specialized type, using string conversion.
 */
public interface IPropertyAdapter<T> {
    /**
     * Gets the settingtype for this property.
     */
    SettingType getType();

    /**
     * Converts a raw string value to the typed instance.
     */
    T valueFromString(String value);

    /**
     * Converts the value to a string.
     */
    String valueToString(T value);

    /**
     * Gets additional parameters for the user interface.
     */
    Map<String,Object> getAdditionalParameters();
}
