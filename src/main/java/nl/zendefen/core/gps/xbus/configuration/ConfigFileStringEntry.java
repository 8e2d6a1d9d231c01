/*
 * Represents a config entry of the form "S:<value>" and exposes the text after the type prefix as
 * its value.
 */
package nl.zendefen.core.gps.xbus.configuration;

public class ConfigFileStringEntry
        extends ConfigFileEntry {

    public ConfigFileStringEntry(ConfigFileEntry src) {
        super(src);
        if (src.getType() != EntryType.Text) {
            throw new IllegalArgumentException("ConfigFileEntry src must be a string entry!");
        }
    }

    public String getValue() {
        /*
         * Get the value by: locating the first : char, and return the substring
         * after
         */
        int sepIdx = data.indexOf(':');
        // Strips only the first ':', so "S:a:b" yields "a:b" and "S:" yields an empty string.
        return data.substring(sepIdx+1);
    }
}
