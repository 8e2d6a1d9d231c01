/*
 * Defines the clock contract (id, description, unit, current Timestamp, precision and UTC
 * accuracy) and a process-wide registry of clocks. The static initializer runs once when the class
 * loads. It initializes API, registers SystemMillis, SystemNanoTime and BootTime, then appends
 * clocks from the platform's system time API. getTimestamps samples every registered clock into
 * one TimestampCollection, while the factory methods return fresh instances that are not
 * registered.
 */
package nl.zendefen.core.timing.clocks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import nl.zendefen.core.API;
import nl.zendefen.core.Logger;
import nl.zendefen.core.platform.IPlatform;
import nl.zendefen.core.platform.ISystemTimeApi;
import nl.zendefen.core.timing.TimeUnit;
import nl.zendefen.core.timing.Timestamp;
import nl.zendefen.core.timing.TimestampCollection;

/**
 * A clock provides (clock) timestamps. This abstract class contains the common contract for the core clock classes.
 * A static list of well-known clocks (platform-agnostic ones and those supplied by the platform API) is registered
 * when the class is loaded.
 */
public abstract class Clock {

    private static final String logtag = "ClockBase";

    /**
     * Filled only during class initialization. getTimestamps follows its registration order.
     */
    private static final ArrayList<Clock> wellKnownClocks = new ArrayList<>();

    /**
     * Creates instances of each of the wellknown predefined clocks and registers them
     */
    static {
        // A failure here is logged and registration continues, so the three platform-agnostic
        // clocks are always added.
        try {
            API.initialize();
        } catch (IOException e) {
            Logger.error(logtag, e.toString());
        }

        Logger.debug(logtag, "Registering (from a Java-perspective) platform-agnostic clock providers");
        wellKnownClocks.add(new SystemMillis());
        wellKnownClocks.add(new SystemNanoTime());
        wellKnownClocks.add(new BootTime());

        try {
            Logger.debug(logtag, "Registering (from a Java-perspective) platform-specific clock providers");
            // The catch below handles a missing platform or time API, and also a null clock array,
            // which throws NullPointerException in the loop. Clocks added before a failure stay
            // registered.
            IPlatform platformApi = API.getPlatform();
            if (platformApi == null) {
                throw new Exception("Platform API not implemented for this platform!");
            }

            ISystemTimeApi platformTimeApi = platformApi.getSystemTimeApi();
            if (platformTimeApi == null) {
                throw new Exception("Platform API for this platform does not implement the system time sub-api!");
            }

            Clock[] platformClocks = platformTimeApi.getPlatformClocks();
            for (Clock clock : platformClocks) {
                Logger.debug(logtag, "Registering platform clock: " + clock.getId());
                wellKnownClocks.add(clock);
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so class loading does not fail here.
            Logger.error(logtag, "Failed to register platform-specific clock providers! " + e.toString());
        }
    }

    /**
     * Creates a clock based on {@link System#currentTimeMillis()}.
     */
    public static Clock systemMillis() {
        // Each call returns a new instance, not the registered one. SystemMillis and
        // SystemNanoTime have package-private constructors, so code in other packages obtains them
        // through these methods.
        return new SystemMillis();
    }

    public static Clock systemNanos() {
        return new SystemNanoTime();
    }


    public static Clock elapsedSinceBoot() {
        return new BootTime();
    }

    /**
     * Gets the registered well-known clocks.
     *
     * @return An array of the well-known clocks
     */
    public static Clock[] getWellknownClocks() {
        // Returns a fresh array copy, so callers cannot change the registry.
        return wellKnownClocks.toArray(new Clock[0]);
    }

    /**
     * Clocks can be used and compared based on a unique id. Keys are used for logging, information, etc
     */
    private final String id;
    private final String description;


    /**
     * @param id          Must be non-null
     * @param description Must be non-null
     */
    protected Clock(String id, String description) {
        // A null id or description throws NullPointerException during construction.
        this.id = Objects.requireNonNull(id);
        this.description = Objects.requireNonNull(description);
    }

    public String getId() {
        return this.id;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Gets the unit of measurement for this clock provider
     */
    public abstract TimeUnit getUnit();

    /**
     * Requests the current time as precisely as possible
     *
     * @return The current timestamp for this clock
     */
    public abstract Timestamp getNow();


    /**
     * The approximate precision of current timestamps on this device
     */
    public abstract long getPrecisionNanos();

    /**
     * The (approximate) accuracy of this clock with regard to a UTC-based clock.<br>Returns <i>-1</i> when this does not apply.
     */
    public abstract long getAccuracyNanos();


    /**
     * Requests the current timestamps of all well-known clocks
     *
     * @return The timestamps currently, or an empty collection
     */
    public static TimestampCollection getTimestamps() {
        TimestampCollection timestamps = new TimestampCollection();
        // The clocks are sampled one after another, so the readings are taken at slightly
        // different moments. An exception from any getNow propagates, and no collection is
        // returned.
        for (Clock clock : wellKnownClocks) {
            timestamps.setTimestamp(clock.getNow());
        }
        return timestamps;
    }
}
