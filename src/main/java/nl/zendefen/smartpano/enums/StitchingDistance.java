/*
 * Offers three preset stitching distances. Each pairs a label, shown through toString, with the
 * numeric stitching parameter kept in value.
 */
package nl.zendefen.smartpano.enums;

import java.util.Objects;

/**
 *  Basic representation of stitching distance.
 */
public enum StitchingDistance
{
    Infinity("Infinity", 100), HalfMeter("0.5m", -100), TwoMeters("2.0m", 0);

    public final float value;
    public final String friendlyName;

    StitchingDistance(String friendly_name, float stitching_parameter)
    {
        value = stitching_parameter;
        friendlyName = friendly_name;
    }

    @Override
    public String toString()
    {
        return friendlyName;
    }

    /**
     * Matches the label in any case, so "2.0M" gives TwoMeters but "2m" throws. Labels returned by
     * toString round-trip through this method.
     */
    public static StitchingDistance fromFriendlyName(String str)
    {
        Objects.requireNonNull(str);
        for(StitchingDistance sd : values())
        {
            if(sd.friendlyName.equalsIgnoreCase(str))
                return sd;
        }
        throw new IllegalArgumentException("Unknown StitchingDistance friendly name!");
    }
}
