/*
 * Maps the integer fix mode of a GSA sentence to one of three constants.
 */
package nl.zendefen.core.nmea.enums;

/**
 * In GSA
 */
public enum GSAFixMode {
    FixNotAvailable(1), TwoDimensional(2), ThreeDimensional(3);

    public final int value;

    GSAFixMode(int value_) {
        value = value_;
    }

    /**
     * Returns null rather than throwing for any value other than 1, 2 or 3, so callers must check
     * for null.
     */
    public static GSAFixMode fromInt(int value) {
        for (GSAFixMode v : values()) {
            if (v.value == value)
                return v;
        }

        return null;
    }
}
