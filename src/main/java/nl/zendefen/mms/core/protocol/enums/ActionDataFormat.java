/*
 * Names the two encodings an action's data can have, each tied to its protocol string.
 */
package nl.zendefen.mms.core.protocol.enums;

import java.util.Objects;

public enum ActionDataFormat
{
    String("string"),
    Binary("binary");

    public final String value;

    ActionDataFormat(String value)
    {
        this.value = value;
    }

    public static ActionDataFormat fromString(String string) {
        // Matching ignores case, so "BINARY" gives Binary; null throws NullPointerException, and
        // any unmatched string throws IllegalArgumentException.
        Objects.requireNonNull(string);

        for (ActionDataFormat format : values())
        {
            if (format.value.equalsIgnoreCase(string))
                return format;
        }

        throw new IllegalArgumentException("Bad MMS action data format: " + string);
    }
}
