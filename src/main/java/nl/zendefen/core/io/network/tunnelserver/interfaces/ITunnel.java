/*
 * Defines a tunnel that listens on a local TCP address and forwards accepted clients to a remote
 * address. Default helpers compare those addresses against an Endpoint. The two equality helpers
 * treat a null endpoint as no match, while the covering check rejects null outright. All three
 * obtain the endpoint's address through getSocketAddress, which can throw UnknownHostException.
 */
package nl.zendefen.core.io.network.tunnelserver.interfaces;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Objects;

import nl.zendefen.core.io.network.Endpoint;

/**
 * An ITunnel connects a local TCP socket to a remote TCP socket
 */
public interface ITunnel {

  /**
   * Returns whether or not this tunnel is open and accepting client connections
   */
  boolean isOpen();

  /**
   * The TCP address we are listening on locally
   */
  SocketAddress getListenAddress();

  /**
   * The TCP address we connect to on the remote side
   */
  SocketAddress getConnectAddress();

  /**
   * Returns the current active client connections, if any
   */
  ITunnelClient[] getConnectedClients();

  /**
   * Closes this tunnel, terminating all referenced clients.
   */
  void close() throws IOException;

  /**
   * Returns whether or not the tunnel is listening on the given address
   */
  default boolean listenAddressEquals(Endpoint other) throws UnknownHostException {
    if (other == null)
      return false;

    // Compares with SocketAddress.equals, so for socket addresses both host and port must match.
    return getListenAddress().equals(other.getSocketAddress());
  }

  /**
   * Returns whether or not the tunnel is connecting to the given address
   */
  default boolean targetAddressEquals(Endpoint other) throws UnknownHostException {
    if (other == null)
      return false;

    return getConnectAddress().equals(other.getSocketAddress());
  }

  /**
   * Same as {@link #listenAddressEquals(Endpoint)} except with wildcard support
   */
  default boolean listenAddressCovers(Endpoint other) throws UnknownHostException {
    Objects.requireNonNull(other);

    var listenAddress = getListenAddress();
    // A listener on the IPv4 or IPv6 wildcard accepts connections on every local host, so it
    // covers the endpoint whenever the ports match; for example a tunnel on the IPv4 wildcard at
    // port 8080 covers any endpoint with port 8080.
    var wildcardListenAddress = new InetSocketAddress("0.0.0.0", other.getPort());
    var wildcardListenAddressV6 = new InetSocketAddress("::", other.getPort());
    var csockAddr = other.getSocketAddress();

    return listenAddress.equals(wildcardListenAddress) || 
      listenAddress.equals(wildcardListenAddressV6) || 
      listenAddress.equals(csockAddr);
  }
}
