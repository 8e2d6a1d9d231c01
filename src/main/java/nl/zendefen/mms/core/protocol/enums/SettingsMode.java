/*
 * Lists the settings modes, each with the string used for it in the protocol.
 */
package nl.zendefen.mms.core.protocol.enums;

public enum SettingsMode
{
    Legacy("legacy"),
    Master("master"),
    Slave("slave");

    public final String value;

    SettingsMode(String value)
    {
        this.value = value;
    }

    public static SettingsMode fromString(String string)
    {
        // The search ignores case, so "master" and "MASTER" both give Master; null matches nothing
        // and throws IllegalArgumentException.
        for (SettingsMode mode : SettingsMode.values())
        {
            if (mode.value.equalsIgnoreCase(string))
                return mode;
        }

        throw new IllegalArgumentException("Invalid worker settings mode: " + string);
    }
}
