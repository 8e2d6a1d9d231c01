/*
 * Maps the protocol strings for action types to constants, with Default standing for an action
 * that has no string form.
 */
package nl.zendefen.mms.core.protocol.enums;

import java.util.Objects;

public enum ActionType
{
    Default(null),
    Upload("upload"),
    Upload_Large("upload-large");

    public final String value;

    ActionType(String value)
    {
        this.value = value;
    }

    public static ActionType fromString(String string) {
        // Null input throws NullPointerException before the loop runs; matching ignores case, so
        // "UPLOAD-LARGE" gives Upload_Large.
        Objects.requireNonNull(string);

        for (ActionType action : values())
        {
            // Default has no string value and is never matched
            if (string.equalsIgnoreCase(action.value))
                return action;
        }

        throw new IllegalArgumentException("Illegal MMS action type string constant: " + string);
    }
}
