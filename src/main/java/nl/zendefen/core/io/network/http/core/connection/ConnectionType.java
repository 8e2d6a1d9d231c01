/*
 * Selects how HTTP connections are routed: directly, through an HTTP proxy, or through MMSProxy.
 */
package nl.zendefen.core.io.network.http.core.connection;

public enum ConnectionType {
    Direct,
    HTTPProxy,
    MMSProxy
}
