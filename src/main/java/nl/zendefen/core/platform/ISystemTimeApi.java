package nl.zendefen.core.platform;

import nl.zendefen.core.timing.clocks.Clock;

/**
 * API to access the platform-specific system time and clocks.
 */
public interface ISystemTimeApi {
    /**
     * Sets the platform's internal real-time UTC clock according to the arguments.
     * @param epochSeconds DateTime UTC clock as epoch seconds time.
     * @param nanos Additional nanoseconds.
     * @throws Exception Thrown when the local clock couldn't be set.
     */
    void setSystemTime(long epochSeconds, long nanos) throws Exception;

    /**
     * Returns the set of all available platform clocks. This may be implementation-dependent!
     * @return The set of all available platform clocks.
     */
    Clock[] getPlatformClocks();
}
