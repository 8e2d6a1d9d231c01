/*
 * Manages a lazily built list of properties that can be registered in at most one property set at
 * a time. Subclasses supply the raw properties, and createProperties adjusts each one's id, name
 * and category to the group's prefix, suffix and category and reports it. addTo and
 * removeProperties then move the whole list into and out of a set, and close does the removal.
 */
package nl.zendefen.mms.propertygroups;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.collections.AutoKeyMapWrapper;
import nl.zendefen.core.collections.iterables.StreamIterable;
import nl.zendefen.mms.core.IProperty;
import nl.zendefen.mms.settings.base.PropertyBase;

public abstract class PropertyGroupBase
    implements AutoCloseable
{
    /**
     * Holds the set the properties are currently registered in, or null when they are
     * unregistered; addTo refuses a second set until this is cleared.
     */
    private AutoKeyMapWrapper<String, IProperty> propset;

    private static final String logtag = "PropertyGroupBase";

    protected final List<PropertyBase> properties = new ArrayList<>();

    private final String prop_id_prefix;
    private final String prop_name_suffix;
    private final String prop_category;
    private final Callbacks callbacks;

    protected abstract PropertyBase[] createPropertiesInternal();

    public PropertyGroupBase(String prop_id_prefix, String prop_name_suffix, String prop_category, Callbacks callbacks)
    {
        this.prop_id_prefix = Objects.requireNonNull(prop_id_prefix);
        this.prop_name_suffix = Objects.requireNonNull(prop_name_suffix);
        // Category and callbacks may be null; a null category leaves property categories
        // untouched, and null callbacks skip every notification.
        this.prop_category = prop_category;
        this.callbacks = callbacks;
    }

    private void adjustProperty(PropertyBase prop)
    {
        var id = prop.getId();

        // For the prefix "ntrip", the id "http_conn_type" becomes "ntrip_http_conn_type", and the
        // display name "Proxy host" with the suffix "Caster" becomes "Proxy host (Caster)"; both
        // checks stop a second pass from adding them twice.
        if (!id.startsWith(prop_id_prefix))
            prop.setId(prop_id_prefix + "_" + id);

        var displayName = prop.getDisplayName();

        if (!displayName.contains(prop_name_suffix))
            prop.setDisplayName(String.format(Locale.ROOT, "%s (%s)", displayName, prop_name_suffix));

        if (prop_category != null)
        {
            var category = prop.getCategory();

            // An empty or missing category is filled in; a different existing category is kept and
            // only logged.
            if (category == null || category.isEmpty())
                prop.setCategory(prop_category);
            else if (!category.equals(prop_category))
                Logger.warning(logtag, "Not overriding category of property " + prop.getDisplayName() + " as it already has a category set!");
        }
    }
    protected void createProperties(boolean force)
    {
        if (!force && !properties.isEmpty())
            return;

        properties.clear();

        var lst = createPropertiesInternal();

        for (var prop : lst)
        {
            adjustProperty(prop);

            properties.add(prop);

            if (callbacks != null)
                callbacks.propertyCreated(prop);
        }
    }

    public Iterable<IProperty> getProperties()
    {
        if (properties.isEmpty())
            createProperties(false);

        return new StreamIterable<>(properties.stream().map(p -> (IProperty)p));
    }

    public String getCategory()
    {
        return prop_category;
    }

    public String getIdPrefix()
    {
        return prop_id_prefix;
    }

    public String getNameSuffix()
    {
        return prop_name_suffix;
    }

    public void addTo(AutoKeyMapWrapper<String, IProperty> propset)
    {
        addTo(propset, false);
    }

    public void addTo(AutoKeyMapWrapper<String, IProperty> propset, boolean forceRecreate)
    {
        // Adding to the same set again does nothing, and forceRecreate is then ignored.
        if (Objects.requireNonNull(propset) == this.propset)
            return;

        if (this.propset != null)
            throw new IllegalStateException("Properties already belong to another property set!");

        this.propset = propset;

        if (forceRecreate || properties.isEmpty())
            createProperties(true);

        for (final var p : properties)
            this.propset.add(p);

        if (callbacks != null)
            callbacks.propertiesRegistered();
    }

    public void removeProperties()
    {
        if (propset == null)
            return;

        for (final var p : properties)
            propset.remove(p);

        // Clearing the owner lets the group be added to a set again later.
        propset = null;

        if (callbacks != null)
            callbacks.propertiesUnregistered();
    }

    @Override
    public void close()
    {
        removeProperties();
    }

    public interface Callbacks
    {
        void propertiesRegistered();
        void propertiesUnregistered();
        void propertyCreated(IProperty newProp);
    }
}
