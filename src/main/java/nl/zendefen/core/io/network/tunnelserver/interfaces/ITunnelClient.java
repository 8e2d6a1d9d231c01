package nl.zendefen.core.io.network.tunnelserver.interfaces;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * Represents a client connection on a TCP tunnel
 */
public interface ITunnelClient {

  /**
   * The IP address of the client connected to the tunnel
   */
  SocketAddress getClientAddress();

  /**
   * The local address of the port forwarding socket pair
   */
  SocketAddress getLocalForwardAddress();

  /**
   * Disconnects this client connection.
   */
  void disconnect() throws IOException;
}
