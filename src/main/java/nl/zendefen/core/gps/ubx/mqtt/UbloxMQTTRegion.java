/*
 * Lists the regions a client can subscribe to. Each value is the lowercase code placed in topic
 * names, and fromString maps text to a region.
 */
package nl.zendefen.core.gps.ubx.mqtt;

import java.util.Objects;

/**
 * Defines the regions on which UbloxMQTTClient can subscribe for data.
 */
public enum UbloxMQTTRegion {
    Europe("eu"),
    UnitedStates("us"),
    Japan("jp");

    /**
     * The string value of this region.
     * This corresponds to the actual name used in MQTT topics.
     */
    public final String value;

    UbloxMQTTRegion(String name) {
        this.value = name;
    }

    /**
     * Converts a well-known string to a region.
     */
    public static UbloxMQTTRegion fromString(String region)
    {
        // Input is lowercased and then compared exactly, so "EU" gives Europe. Null throws, and
        // the error message shows the lowercased text.
        final String corrected = Objects.requireNonNull(region).toLowerCase();
        for (UbloxMQTTRegion item : UbloxMQTTRegion.values()) {
            if (item.value.equals(corrected)) {
                return item;
            }
        }
        throw new IllegalArgumentException("Invalid MQTT region: " + corrected);
    }

}
