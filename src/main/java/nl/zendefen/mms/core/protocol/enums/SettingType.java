/*
 * Names the kinds of setting, each tied to its protocol string.
 */
package nl.zendefen.mms.core.protocol.enums;

public enum SettingType
{
    Text("text"),
    Option("option"),
    Range("range");

    public final String value;

    SettingType(String value) { this.value = value; }

    public static SettingType fromString(String string)
    {
        // There is no null check; a null argument matches nothing, because equalsIgnoreCase(null)
        // is false, and so ends in IllegalArgumentException.
        for (SettingType type : SettingType.values())
        {
            if (type.value.equalsIgnoreCase(string))
                return type;
        }

        throw new IllegalArgumentException("Invalid setting type: " + string);
    }
}
