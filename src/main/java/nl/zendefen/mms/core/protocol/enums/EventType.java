/*
 * Lists the event kinds with their protocol strings and marks which of them can be awaited.
 */
package nl.zendefen.mms.core.protocol.enums;

import java.util.Objects;

public enum EventType
{
    Prompt("prompt"),
    Info("info");

    public final String value;

    EventType(String value)
    {
        this.value = value;
    }

    public static EventType fromString(String string)
    {
        Objects.requireNonNull(string);

        for (EventType event : values())
        {
            if (event.value.equalsIgnoreCase(string))
                return event;
        }

        throw new IllegalArgumentException("Illegal EventType string enumerant: " + string);
    }

    /**
     * Only Prompt returns true; every other constant, including any added to the enum later, falls
     * to the default branch and returns false.
     */
    public boolean isAwaitable()
    {
        switch (this)
        {
            case Prompt:
                return true;

            default:
                return false;
        }
    }
}
