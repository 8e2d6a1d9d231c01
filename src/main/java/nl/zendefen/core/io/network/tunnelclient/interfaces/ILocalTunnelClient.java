/*
 * Declares a client that obtains local tunnels to a target, either from TunnelOptions or from a
 * DNS name plus an endpoint. Each request returns the endpoint the caller should use. Tunnels
 * already reaching a target can be looked up, and abandonTunnel releases a tunnel the server may
 * share. Being AutoCloseable, a client fits try-with-resources.
 */
package nl.zendefen.core.io.network.tunnelclient.interfaces;

import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.core.io.network.tunnelserver.interfaces.TunnelOptions;

public interface ILocalTunnelClient extends AutoCloseable {

    /**
     * Returns a list of existing tunnels connected to the specified target endpoint.
     */
    Endpoint[] getExistingTunnelsForTarget(Endpoint targetEndpoint);

    /**
     * Request a new tunnel, or reuse an existing tunnel. Implementations might deviate from this advice.
     * @return Endpoint where client should listen.
     */
    Endpoint requestTunnel(TunnelOptions tunnelOptions);

    /**
     * Request a new tunnel, or reuse an existing tunnel. Implementations might deviate from this advice.
     * @return Endpoint where client should listen.
     */
    Endpoint requestTunnel(String targetDnsName, Endpoint targetEndpoint);

    /**
     * Server implementations may reuse tunnels between multiple clients. If that is the case, it is important
     * to inform the server that this tunnel may be closed or reset if needed. Otherwise, the server might
     * leak resources.
     */
    void abandonTunnel(Endpoint endpoint);
}
