/*
 * Holds the known talker prefixes as constants, each with its text form.
 */
package nl.zendefen.core.nmea.enums;

import java.util.Objects;

public enum WellknownTalker {
    GP("GP"),
    GN("GN"),
    GL("GL");

    public final String value;

    WellknownTalker(String value_) {
        value = Objects.requireNonNull(value_);
    }
}
