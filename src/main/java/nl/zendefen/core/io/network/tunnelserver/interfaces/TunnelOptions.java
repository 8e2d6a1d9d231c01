/*
 * Holds the listen endpoint, the forward endpoint and a client limit for one tunnel request, as a
 * SerializableBase subclass. The endpoint getters create and store an empty Endpoint on first use,
 * so they never return null and changes made to the returned object persist in these options.
 */
package nl.zendefen.core.io.network.tunnelserver.interfaces;

import nl.zendefen.core.io.network.Endpoint;
import nl.zendefen.core.utils.json.SerializableBase;

/**
 * Options used to create a new tunnel connecting a local TCP socket to a remote TCP socket
 */
public class TunnelOptions extends SerializableBase {

  /**
   * The address we listen on for new clients
   */
  private Endpoint ep_listen;

  /**
   * The address we forward clients to
   */
  private Endpoint ep_fwd;

  /**
   * Maximum number of simultaneous clients on this tunnel connection
   */
  private Integer max_clients = 100;

  /**
   * Leaves both endpoints null until a getter first creates them, and keeps the default limit of
   * 100 clients.
   */
  public TunnelOptions() {}

  /**
   * Initializes tunnel options using the given descriptors
   */
  public TunnelOptions(Endpoint listenAddr, Endpoint receiverEp, int maxClients) {
    this.ep_listen = listenAddr;
    this.ep_fwd = receiverEp;
    this.max_clients = maxClients;
  }

  public Endpoint getListenEndpoint() {
    if (ep_listen == null)
      ep_listen = new Endpoint();

    return ep_listen;
  }

  public Endpoint getForwardEndpoint() {
    if (ep_fwd == null)
      ep_fwd = new Endpoint();

    return ep_fwd;
  }

  /**
   * Returns the maximum number of concurrent clients on this tunnel
   */
  public int getMaxClients() {
    return max_clients;
  }

  public void setMaxClients(int val) {
    max_clients = val;
  }

  @Override
  public String toString() {
    // Goes through the getters, so printing the options also fills in any missing endpoint.
    return "tunnel rule for " + getListenEndpoint().toString() + " -> " + getForwardEndpoint().toString();
  }
}
