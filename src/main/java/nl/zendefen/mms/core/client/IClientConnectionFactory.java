/*
 * Creates a hub connection bound to the client that receives its incoming events.
 */
package nl.zendefen.mms.core.client;

import java.io.IOException;

public interface IClientConnectionFactory {
    IClientConnection createConnection(IClient caller) throws IOException;
}
