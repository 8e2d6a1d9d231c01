/*
 * Lists the lifespan choices for a local tunnel as three enum constants.
 */
package nl.zendefen.core.io.network.tunnelclient.interfaces;

public enum LocalTunnelLifeSpan {
    Infinite,
    UseOnce,
    FiveMinutes
}
