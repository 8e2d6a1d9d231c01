/*
 * Single-method factory that yields an ILocalTunnelClient per createClient call.
 */
package nl.zendefen.core.io.network.tunnelclient.interfaces;

public interface ILocalTunnelClientFactory {
    ILocalTunnelClient createClient();
}
