/*
 * Exposes the fields of an HTTP connection settings object and its proxy settings as editable
 * properties, binding each property to a field by name through reflection so that edits go
 * straight into those objects. The base class builds the list lazily, prefixes the ids and appends
 * the name suffix. This class also lets one set of callbacks be attached to every property at
 * once.
 */
package nl.zendefen.mms.propertygroups;

import java.util.Objects;

import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.core.io.network.http.core.connection.ConnectionType;
import nl.zendefen.core.io.network.http.core.connection.HTTPConnectionSettings;
import nl.zendefen.core.io.network.http.core.connection.HTTPProxyConfigType;
import nl.zendefen.core.io.network.http.core.connection.HTTPProxyProtocol;
import nl.zendefen.core.io.network.http.core.connection.HTTPProxySettings;
import nl.zendefen.mms.settings.adapters.EnumAdapter;
import nl.zendefen.mms.settings.adapters.IntAdapter;
import nl.zendefen.mms.settings.adapters.PassthroughAdapter;
import nl.zendefen.mms.settings.base.PropertyBase;
import nl.zendefen.mms.settings.properties.ReflectionFieldProperty;

public class HttpConnectionPropertyGroup
    extends PropertyGroupBase
{
    /**
     * Holds the settings object the properties write into; it is stored by reference, so its owner
     * sees every edit.
     */
    private final HTTPConnectionSettings connSettings;

    private static final EnumAdapter<ConnectionType> adapter_conntype = new EnumAdapter<>(ConnectionType.class);
    private static final EnumAdapter<HTTPProxyConfigType> adapter_proxcfgtype = new EnumAdapter<>(HTTPProxyConfigType.class);
    private static final EnumAdapter<HTTPProxyProtocol> adapter_proxproto = new EnumAdapter<>(HTTPProxyProtocol.class);
    private static final PassthroughAdapter adapter_string = PassthroughAdapter.get();
    /**
     * Shared by all instances; its first two arguments, 0 and 65535, span the full range of port
     * numbers.
     */
    private static final IntAdapter adapter_port = new IntAdapter(0, 65535, 1);

    public HttpConnectionPropertyGroup(HTTPConnectionSettings connSettings, String prop_id_prefix, String prop_name_suffix, String prop_category, PropertyGroupBase.Callbacks callbacks)
    {
        super(prop_id_prefix, prop_name_suffix, prop_category, callbacks);

        this.connSettings = Objects.requireNonNull(connSettings);
    }

    @Override
    protected PropertyBase[] createPropertiesInternal()
    {
        // The proxy settings and endpoint are fetched once per build, so the properties stay bound
        // to these exact objects even if the settings later hold new ones.
        HTTPConnectionSettings connSettings = this.connSettings;
        HTTPProxySettings proxSettings = connSettings.getProxySettings();
        Endpoint proxEndpoint = proxSettings.getProxyEndpoint();

        try
        {
            // Each string just before the final argument names a field of the object passed beside
            // it; a name that does not exist throws NoSuchFieldException, which is rethrown
            // unchecked.
            return new PropertyBase[] {
                new ReflectionFieldProperty<>("http_conn_type", "Connection Type", "How to send HTTP requests", adapter_conntype, connSettings, "connection_type", true),
                new ReflectionFieldProperty<>("http_prox_cfgtype", "Proxy config type", "How to obtain proxy settings", adapter_proxcfgtype, proxSettings, "config_type", true),
                new ReflectionFieldProperty<>("http_prox_proto", "Proxy protocol", "HTTP proxy type (manual only)", adapter_proxproto, proxSettings, "proxy_protocol", true),
                new ReflectionFieldProperty<>("http_prox_user", "Proxy username", "Username for HTTP proxy (manual only)", adapter_string, proxSettings, "proxy_username", true),
                new ReflectionFieldProperty<>("http_prox_pw", "Proxy password", "Password for HTTP proxy (manual only)", adapter_string, proxSettings, "proxy_password", true),
                new ReflectionFieldProperty<>("http_prox_host", "Proxy host", "Hostname or IP of the HTTP proxy (manual only)", adapter_string, proxEndpoint, "host", true),
                new ReflectionFieldProperty<>("http_prox_port", "Proxy port", "Port of the HTTP proxy (manual only)", adapter_port, proxEndpoint, "port", true)
            };
        }
        catch (NoSuchFieldException e)
        {
            throw new RuntimeException(e);
        }
    }

    public void setCallbackForAll(PropertyBase.Callbacks callbacks)
    {
        // The list is built first when empty so the callbacks reach every property; properties
        // rebuilt later with force are new objects and do not get these callbacks.
        if (properties.isEmpty())
            createProperties(false);

        for (final var prop : properties)
            prop.setCallbacks(callbacks);
    }
}
