/*
 * Names the trajectory source options, each keyed by a string equal to its constant name.
 */
package nl.zendefen.smartpano.enums;

import java.util.Objects;

public enum TrajectorySource
{
    None("None"),

    SensorFused("SensorFused"),

    NonFused("NonFused");

    public final String value;

    TrajectorySource(String str)
    {
        value = str;
    }

    /**
     * Compares ignoring case, so "sensorfused" gives SensorFused; null fails in requireNonNull and
     * any other text throws.
     */
    public static TrajectorySource fromString(String str)
    {
        Objects.requireNonNull(str);
        for(TrajectorySource ts : values())
        {
            if(ts.value.equalsIgnoreCase(str))
                return ts;
        }
        throw new IllegalArgumentException("Illegal TrajectorySource enumerant!");
    }
}
