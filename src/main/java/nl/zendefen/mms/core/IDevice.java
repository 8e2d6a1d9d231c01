/*
 * Models devices as a tree, where each node has an id, display data, properties, actions,
 * previews, child devices and a hub connection. findDevice searches depth-first from the receiver,
 * so any node can serve as the root of a lookup.
 */
package nl.zendefen.mms.core;

import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.mms.core.protocol.datastructures.PreviewRequestParameters;
import nl.zendefen.mms.core.workerextensions.ptz.PTZController;

/**
 * Represents the interface for a device for MMS.
 */
public interface IDevice {
    /**
     * Gets the id for this device. It should be globally unique.
     */
    String getId();

    /**
     * Gets the display name.
     */
    String getDisplayName();

    /**
     * Gets the configuration url of this device.
     */
    String getConfigurationUrl();

    /**
     * Gets the subdevices under this device, if any.
     */
    IReadOnlyIndexedCollection<Integer, IDevice> getSubDevices();

    /**
     * Gets the previews for this device
     */
    IReadOnlyIndexedCollection<Integer, IPreviewInfo> getPreviews();

    /**
     * Called when the parent worker was registered in the Hub.
     */
    void onRegistered();

    /**
     * Gets the properties available for this device.
     */
    IReadOnlyIndexedCollection<String, IProperty> getProperties();

    /**
     * Gets the actions available for this device.
     */
    IReadOnlyIndexedCollection<String, IAction> getActions();

    /**
     * Recursively finds a device based on its identity,
     * within this device tree structure.
     */
    default IDevice findDevice(String id) {
        // Ids are compared case-insensitively, so "Cam1" matches "cam1". A null id never matches,
        // because equalsIgnoreCase returns false for null.
        if(this.getId().equalsIgnoreCase(id)){
            return this;
        }
        // The search goes depth-first in subdevice order, so if ids repeat, the match in the
        // earliest child subtree wins.
        for(IDevice device:this.getSubDevices()){
            IDevice foundInTree = device.findDevice(id);
            if(foundInTree != null){
                return foundInTree;
            }
        }
        // Returns null when no node in this subtree has the id.
        return null;
    }

    PTZController getPTZController();

    /**
     * Sets the IHub connection of this device.
     */
    void setHub(IHub hub);

    /**
     * Starts the preview callback.
     */
    void startPreview(PreviewRequestParameters params);

    /**
     * Stops the most recently started preview callback.
     */
    void stopPreview();
}
