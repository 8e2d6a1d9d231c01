/*
 * Serializable connection settings that hold the routing choice and the proxy details. The getters
 * replace null fields with Direct and with a new HTTPProxySettings, and they store the
 * replacement. Callers therefore never get null, and they always edit the proxy settings object
 * that is kept.
 */
package nl.zendefen.core.io.network.http.core.connection;

import java.util.Objects;

import nl.zendefen.core.utils.json.SerializableBase;

public class HTTPConnectionSettings extends SerializableBase {
    private ConnectionType connection_type = ConnectionType.Direct;
    private HTTPProxySettings proxy_settings;

    public ConnectionType getConnectionType() {
        if(connection_type == null) {
            connection_type = ConnectionType.Direct;
        }

        return connection_type;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connection_type = Objects.requireNonNull(connectionType);
    }

    public HTTPProxySettings getProxySettings() {
        if(proxy_settings == null) {
            proxy_settings = new HTTPProxySettings();
        }

        return proxy_settings;
    }
}
