package nl.zendefen.core.io.network.http.core.connection;

import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.Objects;

import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.core.utils.json.SerializableBase;

/**
 * Serializable proxy settings: how they are obtained, the protocol, the proxy endpoint, optional
 * credentials, and an IPv4-only flag for auto-configuration. The getters for config type, protocol
 * and endpoint replace null with Manual, HTTP and a new Endpoint, and they store the replacement.
 * toJavaProxy turns the settings into a java.net.Proxy for opening connections. copyTo transfers
 * the settings into another instance.
 */
public class HTTPProxySettings extends SerializableBase {
    private HTTPProxyConfigType config_type = HTTPProxyConfigType.Manual;
    private Boolean autoconfig_accept_ipv4_only = true;
    private HTTPProxyProtocol proxy_protocol = HTTPProxyProtocol.HTTP;
    private Endpoint proxy_ep = new Endpoint();
    private String proxy_username = null;
    private String proxy_password = null;

    public HTTPProxyConfigType getConfigType() {
        if(config_type == null) {
            config_type = HTTPProxyConfigType.Manual;
        }
        return config_type;
    }

    public void setConfigType(HTTPProxyConfigType config_type) {
        Objects.requireNonNull(config_type);
        this.config_type = config_type;
    }

    public HTTPProxyProtocol getProtocol() {
        if(proxy_protocol == null) {
            proxy_protocol = HTTPProxyProtocol.HTTP;
        }
        return proxy_protocol;
    }

    public void setProtocol(HTTPProxyProtocol protocol) {
        this.proxy_protocol = Objects.requireNonNull(protocol);
    }

    public Endpoint getProxyEndpoint() {
        if(proxy_ep == null) {
            proxy_ep = new Endpoint();
        }
        return proxy_ep;
    }

    public String getProxyUsername() {
        return proxy_username;
    }

    public void setProxyUsername(String username) {
        this.proxy_username = username;
    }

    public String getProxyPassword() {
        return proxy_password;
    }

    public void setProxyPassword(String password) {
        this.proxy_password = password;
    }

    public boolean getAutoConfigAcceptIPv4Only() {
        return autoconfig_accept_ipv4_only;
    }

    public void setAutoConfigAcceptIPv4Only(boolean enable) {
        this.autoconfig_accept_ipv4_only = enable;
    }

    /**
     * The socket address is built from the endpoint here, so a host that cannot be resolved
     * surfaces as UnknownHostException.
     */
    public Proxy toJavaProxy() throws UnknownHostException {
        Proxy.Type type = getProtocol().toJavaType();
        if(type == Proxy.Type.DIRECT) {
            return Proxy.NO_PROXY;
        }
        return new Proxy(type, getProxyEndpoint().getSocketAddress());
    }

    /**
     * Reads this side through the defaulting getters, so the target never receives a null config
     * type, protocol or endpoint. The target gets its own Endpoint built from host and port. The
     * IPv4-only flag is not copied, so the target keeps its own value.
     */
    public void copyTo(HTTPProxySettings other) {
        Objects.requireNonNull(other);

        other.config_type = getConfigType();
        other.proxy_protocol = getProtocol();
        Endpoint myEp = getProxyEndpoint();
        other.proxy_ep = new Endpoint(myEp.getHost(), myEp.getPort());
        other.proxy_username = proxy_username;
        other.proxy_password = proxy_password;
    }
}
