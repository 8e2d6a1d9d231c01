/*
 * Pairs a double with its AngleUnit; convert builds a new Angle in another unit and leaves this
 * one unchanged.
 */
package nl.zendefen.core.math;

import java.util.Objects;

/**
 * A value class that encapsulates an angle and its associated unit
 */
public class Angle {

    /** The unit of the angle */
    public final AngleUnit unit;

    /** The value of the angle */
    public final double value;

    /**
     * Creates a new Angle
     * @param unit the unit of the angle
     * @param value the value of the angle
     */
    public Angle(AngleUnit unit, double value) {
        this.unit = Objects.requireNonNull(unit);
        this.value = value;
    }

    /**
     * Converts the current angle to a new unit
     */
    public Angle convert(AngleUnit otherUnit) {
        // A matching unit keeps the value as is; otherwise, for example, 180 DEGREES becomes π
        // RADIANS, and a null otherUnit throws NullPointerException inside convertValue.
        double newValue = AngleUnit.convertValue(this.value, this.unit, otherUnit);
        return new Angle(otherUnit, newValue);
    }
}
