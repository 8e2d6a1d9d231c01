/*
 * Maps NovAtel NTRIP mountpoint names to enum constants. Each constant carries its exact name, and
 * fromString resolves a name back to its constant.
 */
package nl.zendefen.core.gps.ntrip.novatel;

import java.util.Objects;

/**
 * A well-known NovAtel NTRIP mountpoint.
 */
public enum WellknownMountPoint {
    SID08("SID08"),
    SID09("SID09");

    /**
     * The NTRIP mount point name.
     */
    public final String name;

    WellknownMountPoint(String name) {
        this.name = name;
    }

    /**
     * Converts the well-known name to a WellknownMountPoint.
     */
    public static WellknownMountPoint fromString(String wellknownMountPoint) {
        Objects.requireNonNull(wellknownMountPoint);
        for (WellknownMountPoint mountPoint : WellknownMountPoint.values()) {
            // Matching ignores case, so "sid08" resolves to SID08. Null is rejected before the
            // loop, and a name matching no constant throws.
            if (mountPoint.name.equalsIgnoreCase(wellknownMountPoint)) {
                return mountPoint;
            }
        }
        throw new IllegalArgumentException("Unknown well-known NovAtel NTRIP mountpoint: " + wellknownMountPoint);
    }
}
