/*
 * Computes the great-circle distance between two WGS84 coordinates with the haversine formula on a
 * sphere of fixed radius. Both methods run the same steps: reject nulls, short-circuit identical
 * points, bring each point into radians, then turn the latitude and longitude deltas into a
 * central angle scaled by the radius. The class holds no state.
 */
package nl.zendefen.core.gps.math;

import java.util.Objects;

import nl.zendefen.core.gps.Constants;
import nl.zendefen.core.gps.WGS84;
import nl.zendefen.core.math.AngleUnit;

public class Haversine
{
    private Haversine() { }

    /// <summary>
    /// Calculates the distance in KM between two coordinates. Uses the Haversine formula to calculate the distance.
    /// </summary>
    public static double calculateDistanceKm(WGS84 from, WGS84 to)
    {
        Objects.requireNonNull(from);
        Objects.requireNonNull(to);

        // The two are identical, so the distance is zero
        if (from == to)
            return 0;

        // Convert to Degrees to radians
        if (from.unit != AngleUnit.RADIANS)
            from = from.convertTo(AngleUnit.RADIANS);
        // Reassigning the parameter only changes the local reference, so the caller's own
        // coordinate objects are left in their original unit.
        if (to.unit != AngleUnit.RADIANS)
            to = to.convertTo(AngleUnit.RADIANS);

        // If the two coordinate sets are identical, the distance is zero
        if (from.latitude == to.latitude && from.longitude == to.longitude)
            return 0;

        final double dLat = to.latitude - from.latitude;
        final double dLng = to.longitude - from.longitude;

        // Aa is the haversine of the central angle; for two points one degree apart on the same
        // meridian, dLat is about 0.017453 rad, dLng is 0 and Aa is sin² of 0.0087266, about
        // 7.615e-5.
        final double Aa = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0)
                + Math.cos(from.latitude) * Math.cos(to.latitude)
                * Math.sin(dLng / 2.0) * Math.sin(dLng / 2.0);

        // Continuing the example, c = 2·atan2(0.0087266, 0.99996) ≈ 0.017453 rad, which times 6371
        // gives about 111.19 km.
        final double c = 2.0 * Math.atan2(Math.sqrt(Aa), Math.sqrt(1 - Aa));

        // Radius in kilometers
        final double R = Constants.EARTH_RADIUS_KM;

        return R * c;
    }

    /// <summary>
    /// Calculates the distance in meters between two coordinates. Uses the Haversine formula to calculate the distance.
    /// </summary>
    public static double calculateDistanceM(WGS84 from, WGS84 to)
    {
        Objects.requireNonNull(from);
        Objects.requireNonNull(to);

        // The two are identical, so the distance is zero
        if (from == to)
            return 0;

        // Convert to Degrees to radians
        if (from.unit != AngleUnit.RADIANS)
            from = from.convertTo(AngleUnit.RADIANS);
        if (to.unit != AngleUnit.RADIANS)
            to = to.convertTo(AngleUnit.RADIANS);

        // If the two coordinate sets are identical, the distance is zero
        if (from.latitude == to.latitude && from.longitude == to.longitude)
            return 0;

        final double dLat = to.latitude - from.latitude;
        final double dLng = to.longitude - from.longitude;

        final double Aa = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0)
                + Math.cos(from.latitude) * Math.cos(to.latitude)
                * Math.sin(dLng / 2.0) * Math.sin(dLng / 2.0);

        final double c = 2.0 * Math.atan2(Math.sqrt(Aa), Math.sqrt(1 - Aa));

        // Radius in m
        final double R = Constants.EARTH_RADIUS_M;

        // Same steps as calculateDistanceKm with a radius of 6371000, so the result equals that
        // method's value times 1000 up to floating-point rounding.
        return R * c;
    }
}
