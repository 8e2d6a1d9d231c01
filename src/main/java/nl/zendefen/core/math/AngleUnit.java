/*
 * Lists the supported angle units, each with a radians-per-unit factor, a short name and a display
 * name. convertValue moves plain values between the two units using Math.toRadians and
 * Math.toDegrees.
 */
package nl.zendefen.core.math;

import java.util.Objects;

/**
 * Enumeration of angle units
 */
public enum AngleUnit {

    /** Radians */
    RADIANS(1, "rad", "Radians"),
    /** Degrees */
    DEGREES(0.017453292519943295, "deg", "Degrees");

    /** The number of radians in this angle unit */
    public final double radians;

    /** The abbreviated unit name */
    public final String shortName;

    /** The unit name */
    public final String displayName;

    /**
     * Constructs a new AngleUnit object with the passed parameters
     * @param radians the number of radians
     * @param shortName the abbreviated unit name
     * @param displayName the unit name
     */
    AngleUnit(double radians, String shortName, String displayName) {
        this.radians = radians;
        this.shortName = shortName;
        this.displayName = displayName;
    }

    /**
     * Converts an angle value from one angle unit to another
     * @param src the input angle to convert
     * @param srcType the unit of the input angle
     * @param dstType the destination unit
     * @return the converted value
     */
    public static double convertValue(double src, AngleUnit srcType, AngleUnit dstType) {
        Objects.requireNonNull(srcType);
        Objects.requireNonNull(dstType);

        // Equal units return the input untouched, so no rounding is introduced.
        if (srcType == dstType) {
            return src;
        }

        // Any source that is not DEGREES is treated as radians and converted to degrees; with the
        // two constants here this covers both directions, e.g. 90 degrees gives about 1.5708 and π
        // radians gives 180.
        if (srcType == DEGREES) {
            return Math.toRadians(src);
        } else {
            return Math.toDegrees(src);
        }
    }
}
