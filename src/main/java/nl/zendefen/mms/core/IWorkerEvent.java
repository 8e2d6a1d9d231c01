package nl.zendefen.mms.core;

import nl.zendefen.mms.core.protocol.enums.EventType;

/**
 * Represents the arbitrary event, created by the worker,
 * that can be dismissed by the user.
 */
public interface IWorkerEvent {
    /**
     * Gets the type.
     */
    EventType getType();

    /**
     * Gets the title.
     */
    String getTitle();

    /**
     * Gets whether this event should be deleted.
     */
    boolean getIsFinished();

    /**
     * Gets the timeout in milliseconds, after which
     * the confirmation message has not been returned.
     */
    long getResponseTimeoutMillis();

    /**
     * Gets the array of responses.
     */
    IActionParameters[] getActions();
}
