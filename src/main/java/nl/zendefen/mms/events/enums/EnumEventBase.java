/*
 * Builds a prompt event whose actions are the constants of an enum, in declaration order, and
 * turns the worker's reply back into one of those constants. Subclasses decide only how a single
 * constant becomes an action.
 */
package nl.zendefen.mms.events.enums;

import java.util.ArrayList;
import java.util.Objects;

import nl.zendefen.mms.core.IActionParameters;
import nl.zendefen.mms.core.IHub;
import nl.zendefen.mms.core.protocol.enums.EventType;
import nl.zendefen.mms.events.EventBase;

public abstract class EnumEventBase<T extends Enum<T>>
    extends EventBase
{
    private final ArrayList<IActionParameters> actions = new ArrayList<>();
    private final Class<T> enumClass;

    public EnumEventBase(String title, Class<T> enumClass, long timeoutMillis)
    {
        super(title, timeoutMillis);

        this.enumClass = Objects.requireNonNull(enumClass);

        // This calls the overridable getParametersForMember before any subclass constructor body
        // runs, so implementations may use only the member they are passed.
        for (final T member : enumClass.getEnumConstants())
            actions.add(getParametersForMember(member));
    }

    @Override
    public IActionParameters[] getActions()
    {
        // Returns a fresh array on each call, so callers cannot change the stored list.
        return actions.toArray(new IActionParameters[0]);
    }

    @Override
    public EventType getType()
    {
        return EventType.Prompt;
    }

    // builds the action parameters for a single enum constant; called from the constructor
    protected abstract IActionParameters getParametersForMember(T member);

    /**
     * Sends the event to the connected MMS Worker, and waits for a response.
     * The response is translated back into a constant of the enum type that was given in the constructor, and returned.
     * @param hub The MMS Hub to send the event to.
     * @return The action chosen by the user.
     * @throws Exception if the user did not choose an action (and closed the window), or if the connected MMS Worker sent an invalid / unexpected response.
     */
    public T promptUser(IHub hub)
        throws Exception
    {
        // The hub's reply must equal the exact name of one constant; any other string makes
        // Enum.valueOf throw an IllegalArgumentException.
        return Enum.valueOf(enumClass, Objects.requireNonNull(hub).sendUserEvent(this));
    }
}
