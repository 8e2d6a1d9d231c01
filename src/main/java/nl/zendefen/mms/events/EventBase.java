/*
 * Holds the state every worker event shares: a required title, a response timeout checked against
 * the event type, and a finished flag that callers set. Subclasses supply only the event type and
 * the list of actions.
 */
package nl.zendefen.mms.events;

import java.util.Objects;

import nl.zendefen.mms.core.IActionParameters;
import nl.zendefen.mms.core.IWorkerEvent;
import nl.zendefen.mms.core.protocol.enums.EventType;

public abstract class EventBase
    implements IWorkerEvent
{
    private long responseTimeoutMillis;
    private boolean is_finished;
    private final String title;

    public EventBase(String title, long timeoutMillis)
    {
        this.title = Objects.requireNonNull(title);
        // The timeout check runs during construction, so getType is called before any subclass
        // constructor body runs, and a subclass's getType must not rely on that subclass's own
        // fields.
        setResponseTimeoutMillis(timeoutMillis);
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public long getResponseTimeoutMillis()
    {
        return responseTimeoutMillis;
    }
    public void setResponseTimeoutMillis(long timeoutMillis)
    {
        if (getType().isAwaitable() && timeoutMillis < 0L)
            throw new IllegalArgumentException("If the event is an awaitable event, then the timeout must be equal to or greater than zero!");

        this.responseTimeoutMillis = timeoutMillis;
    }

    @Override
    public boolean getIsFinished()
    {
        return is_finished;
    }
    public void setIsFinished(boolean is_finished)
    {
        this.is_finished = is_finished;
    }

    @Override
    public abstract IActionParameters[] getActions();

    @Override
    public abstract EventType getType();
}
