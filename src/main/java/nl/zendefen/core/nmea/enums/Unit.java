/*
 * Maps a unit indicator character to a constant; 'M' for meters is the only one defined.
 */
package nl.zendefen.core.nmea.enums;

public enum Unit {
    METERS('M');

    public final char indicator;

    Unit(char indicator_) {
        indicator = indicator_;
    }

    /**
     * Case-sensitive, so 'm' throws IllegalArgumentException.
     */
    public static Unit fromChar(char c) {
        for (Unit unit : Unit.values())
            if (unit.indicator == c)
                return unit;
        throw new IllegalArgumentException("Illegal indicator!");
    }
}
