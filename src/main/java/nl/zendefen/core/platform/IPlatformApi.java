/*
 * Declares read-only queries about the operating system and the hardware it runs on. getOSFamily
 * gives a coarse three-way classification, while the name and version getters return free-form
 * strings as in the examples. The hardware getters describe identity, such as serial number,
 * brand, product and build time, and each platform fills them from its own sources.
 */
package nl.zendefen.core.platform;

import java.util.Date;

/**
 * General platform-specific API.
 */
public interface IPlatformApi {
    /**
     * The only operating system families an implementation can report. A platform outside these
     * three has no value to return.
     */
    enum OSFamily {Windows, Android, Linux}

    /**
     * Callers can switch on this fixed enum instead of parsing the free-form strings from
     * getOSName or getOSVersionName.
     */
    OSFamily getOSFamily();

    /**
     * Returns the OS name.
     * @return The OS name, for example "Android".
     */
    String getOSName();

    /**
     * Returns the version of the OS.
     * @return The version of the OS, for example "24"
     */
    String getOSVersion();

    /**
     * Returns a presentable name for the version of the Operation system.
     * @return A presentable name for the version of the OS, for example "Android-7.1.1".
     */
    String getOSVersionName();

    /**
     * Returned as a java.util.Date, a mutable object.
     */
    Date getHardwareBuildTime();

    /**
     * Returns the serial number of the delta device.
     * @return the serial number of the delta device.
     */
    String getHardwareSerialNumber();

    /**
     * Returns the id of the hardware.
     */
    String getHardwareId();

    /**
     * Returns the user presentable display name of the hardware, for example "Microsoft Surface Pro".
     * @return The user presentable display name of the hardware.
     */
    String getHardwareDisplayName();

    /**
     * Returns the product name of the hardware, for example "Surface Pro".
     * @return the product name of the hardware.
     */
    String getHardwareProductName();

    /**
     * Returns the brand name of the hardware, for example "Microsoft".
     * @return the brand name of the hardware.
     */
    String getHardwareBrand();

    /**
     * Returns the internal device name.
     * @return the internal device name.
     */
    String getHardwareDevice();

    String getHardwareManufacturer();
    String getHardwareBootloaderVersion();
    String getHardwareFingerprint();
}
