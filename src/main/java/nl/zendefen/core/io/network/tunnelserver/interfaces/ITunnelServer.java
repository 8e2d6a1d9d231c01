package nl.zendefen.core.io.network.tunnelserver.interfaces;

import java.io.IOException;

/**
 * Represents a TCP tunneling server.
 * This class only defines the host server, actual code is completely to be implemented by sub-classes
 */
public interface ITunnelServer extends AutoCloseable {

  /**
   * Adds a new tunnel rule if the server allows.
   * Throws IOException if the tunnel cannot be created.
   */
  ITunnel requestTunnel(TunnelOptions options) throws IOException;

  /**
   * Returns the current active tunnels in this server instance
   */
  ITunnel[] getActiveTunnels();
}
