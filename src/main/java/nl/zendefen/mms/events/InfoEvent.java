/*
 * Defines a plain informational event that has only a title, with no actions and no timeout.
 */
package nl.zendefen.mms.events;

import nl.zendefen.mms.core.IActionParameters;
import nl.zendefen.mms.core.protocol.enums.EventType;

public class InfoEvent
    extends EventBase
{
    public InfoEvent(String title)
    {
        // A timeout of -1 is accepted only if the Info type is not awaitable, because the base
        // setter rejects negative timeouts for awaitable types.
        super(title, -1L);
    }

    @Override
    public EventType getType()
    {
        return EventType.Info;
    }

    @Override
    public IActionParameters[] getActions()
    {
        return new IActionParameters[0];
    }
}
