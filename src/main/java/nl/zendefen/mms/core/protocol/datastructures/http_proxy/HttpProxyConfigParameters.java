/*
 * Gives typed read access to proxy settings held in a map supplied by the caller, looked up by the
 * KEY_ constants. Every getter casts the stored value on each call, so it sees later changes to
 * the map and throws ClassCastException if a value has another type.
 */
package nl.zendefen.mms.core.protocol.datastructures.http_proxy;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.io.network.http.core.connection.HTTPProxyProtocol;

public class HttpProxyConfigParameters {
    public static final String KEY_PROTOCOL = "proxy_protocol";
    public static final String KEY_PORT = "proxy_port";
    public static final String KEY_HOSTS = "proxy_hosts";
    public static final String KEY_USERNAME = "proxy_username";
    public static final String KEY_PASSWORD = "proxy_password";

    /**
     * Held by reference, not copied, and never changed by this class.
     */
    private Map<String, Object> data;

    public HttpProxyConfigParameters(Map<String, Object> data) {
        this.data = Objects.requireNonNull(data);
    }

    public HTTPProxyProtocol getProtocol() {
        String string = (String) data.get(KEY_PROTOCOL);
        // A missing protocol key gives null instead of a parsed value.
        if (string == null) {
            return null;
        }

        return HTTPProxyProtocol.fromString(string);
    }

    public int getPort() {
        // Unboxing a missing port throws NullPointerException, because no default is applied.
        return (int) data.get(KEY_PORT);
    }

    public Collection<String> getHosts() {
        return (Collection<String>) data.get(KEY_HOSTS);
    }

    public String getUserName() {
        return (String) data.get(KEY_USERNAME);
    }

    public String getPassword() {
        return (String) data.get(KEY_PASSWORD);
    }
}
