/*
 * Supplies the shared parts of a device to subclasses: identity, storage for properties, actions,
 * subdevices and previews, and a hub that is attached once. Starting and stopping previews, plus
 * the remaining IDevice methods, are left to subclasses. The collections are protected mutable
 * wrappers that subclasses fill, while the getters expose them through read-only interfaces. The
 * hub starts null until setHub is called.
 */
package nl.zendefen.mms.core;

import java.util.Objects;

import nl.zendefen.core.collections.AutoKeyMapWrapper;
import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.core.collections.ListWrapper;
import nl.zendefen.mms.core.protocol.datastructures.PreviewRequestParameters;

/**
 * Implements many of the basic logic of the IDevice interface,
 * to make it easier to create new device types.
 */
public abstract class DeviceBase implements IDevice {
    private String mms_id;
    private String mms_display_name;
    private String mms_configuration_url;
    protected IHub hub;
    /**
     * Subclasses add entries directly. Outside code reaches these collections only through the
     * read-only getter types.
     */
    protected AutoKeyMapWrapper<String, IProperty> mms_properties = new AutoKeyMapWrapper<>();
    protected AutoKeyMapWrapper<String, IAction> mms_actions = new AutoKeyMapWrapper<>();
    /**
     * Indexed by integer position, as getSubDevices shows. IDevice.findDevice walks this list
     * recursively.
     */
    protected ListWrapper<IDevice> mms_subdevices = new ListWrapper<>();
    protected ListWrapper<IPreviewInfo> mms_previews = new ListWrapper<>();

    /**
     * Creates a new DeviceBase object.
     */
    public DeviceBase(String id, String displayName, String configurationUrl) {
        // id and displayName are required, but configurationUrl may be null.
        this.mms_id = Objects.requireNonNull(id);
        this.mms_display_name = Objects.requireNonNull(displayName);
        this.mms_configuration_url = configurationUrl;
    }

    /**
     * Gets the identity of this device.
     */
    @Override
    public String getId() {
        return this.mms_id;
    }

    /**
     * Gets the name of this device, as it is to be displayed in a user interface.
     */
    @Override
    public String getDisplayName() {
        return this.mms_display_name;
    }

    /**
     * Gets the configuration url of this device.
     */
    @Override
    public String getConfigurationUrl() {
        return mms_configuration_url;
    }

    /**
     * Gets the properties exposed by this device, with protected write access.
     */
    @Override
    public IReadOnlyIndexedCollection<String, IProperty> getProperties() {
        // Returns the wrapper itself rather than a copy, so callers see entries a subclass adds
        // later.
        return this.mms_properties;
    }

    /**
     * Gets the actions exposed by this device, with protected write access.
     */
    @Override
    public IReadOnlyIndexedCollection<String, IAction> getActions() {
        return this.mms_actions;
    }

    /**
     * Gets the subdevices of this device.
     */
    @Override
    public IReadOnlyIndexedCollection<Integer, IDevice> getSubDevices() {
        return this.mms_subdevices;
    }

    /**
     * Gets the previews of this device, with protected write access.
     */
    @Override
    public IReadOnlyIndexedCollection<Integer, IPreviewInfo> getPreviews() {
        return this.mms_previews;
    }

    /**
     * Gets the Hub connection of this device.
     */
    public IHub getHub() {
        return hub;
    }

    /**
     * Sets the Hub connection of this device. It can only be set once.
     */
    @Override
    public void setHub(IHub hub) {
        IHub currHub = this.hub;
        // Hubs are compared by reference: setHub(a) followed by setHub(a) passes, while setHub(a)
        // followed by setHub(b) throws IllegalArgumentException.
        if(currHub != null && hub != currHub) {
            throw new IllegalArgumentException("This worker already has a hub connection!");
        }
        // On the first call, null throws NullPointerException. Once a hub is set, passing null
        // throws IllegalArgumentException from the check above, because null differs from the
        // current hub.
        this.hub = Objects.requireNonNull(hub);
    }

    @Override
    public abstract void startPreview(PreviewRequestParameters params);

    @Override
    public abstract void stopPreview();
}
