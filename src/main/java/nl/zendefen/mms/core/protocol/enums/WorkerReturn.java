/*
 * Lists the outcomes a worker can return, each with an integer code in value.
 */
package nl.zendefen.mms.core.protocol.enums;

public enum WorkerReturn
{
    SUCCESS(0),
    REQUESTS_RESTART(1),
    REQUESTS_APP_RESTART(2),
    REQUESTS_EXIT(3),
    ERROR(3);

    public final int value;

    WorkerReturn(int value)
    {
        this.value = value;
    }
}
