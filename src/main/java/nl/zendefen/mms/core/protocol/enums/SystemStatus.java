/*
 * Ranks system health by integer code, from fully functional at 0 to critical at 3.
 */
package nl.zendefen.mms.core.protocol.enums;

public enum SystemStatus
{
    FullyFunctional(0),
    Warning(1),
    Faulty(2),
    Critical(3);

    public final int value;

    SystemStatus(int value)
    {
        this.value = value;
    }

    public static SystemStatus fromInt(int value)
    {
        // Looks up by code, so fromInt(2) gives Faulty; any value outside 0 to 3 throws
        // IllegalArgumentException.
        for (SystemStatus status : values())
        {
            if (status.value == value)
                return status;
        }

        throw new IllegalArgumentException("Illegal SystemStatus enumerant!");
    }
}
