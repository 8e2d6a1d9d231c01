/*
 * Holds a single setting, the name of the device that wrote the MP4 file, as a SerializableBase
 * bean with a plain getter and setter.
 */
package nl.zendefen.core.metadata.gpmf;

import nl.zendefen.core.utils.json.SerializableBase;

/**
 * Stores GPMF configuration parameters such as the device that wrote the MP4 file.
 */
public class GPMFConfig extends SerializableBase {

    // 'gpmf_device_name' | String | Name of the device that has written the MP4 file
    private String gpmf_device_name;

    /**
     * Leaves the device name null until it is set.
     */
    public GPMFConfig() {
    }

    /**
     * Creates a new GPMFConfig instance
     * @param deviceName the gpmf device name
     */
    public GPMFConfig(String deviceName) {
        // The name is stored exactly as given; null is accepted.
        this.gpmf_device_name = deviceName;
    }

    /**
     * Returns the GPMF device name
     */
    public String getDeviceName() {
        return this.gpmf_device_name;
    }

    /**
     * Sets the device name
     * @param deviceName the new device name
     */
    public void setDeviceName(String deviceName) {
        this.gpmf_device_name = deviceName;
    }
}
