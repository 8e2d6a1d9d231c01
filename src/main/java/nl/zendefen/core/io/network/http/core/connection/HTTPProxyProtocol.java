/*
 * Proxy protocol choices, with conversion to java.net.Proxy.Type, where None maps to DIRECT.
 */
package nl.zendefen.core.io.network.http.core.connection;

import java.net.Proxy;
import java.util.Objects;

public enum HTTPProxyProtocol {
    None,
    HTTP,
    SOCKS;

    public Proxy.Type toJavaType() {
        switch(this) {
            case None:
                return Proxy.Type.DIRECT;
            case HTTP:
                return Proxy.Type.HTTP;
            case SOCKS:
                return Proxy.Type.SOCKS;
            default:
                throw new IllegalArgumentException("Unsupported HTTP proxy protocol!");
        }
    }

    /**
     * Matches enum names without regard to case, so "socks" and "Http" are both accepted.
     * Surrounding spaces are not trimmed, and an unknown name throws instead of falling back to
     * None.
     */
    public static HTTPProxyProtocol fromString(String value) {
        Objects.requireNonNull(value);

        HTTPProxyProtocol[] values = values();
        for(HTTPProxyProtocol protocol : values) {
            if(protocol.name().equalsIgnoreCase(value)) {
                return protocol;
            }
        }

        throw new IllegalArgumentException("Bad HTTP proxy protocol: " + value);
    }
}
