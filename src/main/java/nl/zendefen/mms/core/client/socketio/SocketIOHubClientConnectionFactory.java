/*
 * Builds a Socket.IO hub connection for a client. Each call creates and opens a new Manager to the
 * fixed hub URI with unlimited reconnection, then wraps it in SocketIOHubClientConnection, which
 * opens the namespace sockets on it.
 */
package nl.zendefen.mms.core.client.socketio;

import io.socket.client.Manager;

import java.io.IOException;
import java.net.URI;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.mms.core.client.IClient;
import nl.zendefen.mms.core.client.IClientConnection;
import nl.zendefen.mms.core.client.IClientConnectionFactory;

public class SocketIOHubClientConnectionFactory implements IClientConnectionFactory {
    private static final String logtag = "SocketIOHubClientConnectionFactory";

    private URI hubUri;

    public SocketIOHubClientConnectionFactory(URI hub_uri) {
        this.hubUri = Objects.requireNonNull(hub_uri);
    }

    @Override
    public IClientConnection createConnection(IClient caller) throws IOException {
        Manager.Options options = new Manager.Options();
        options.reconnection = true;
        // Reconnection attempts are effectively unlimited, with delays starting at 1000 ms and
        // capped at 30000 ms.
        options.reconnectionAttempts = Integer.MAX_VALUE;
        options.reconnectionDelay = 1000L;
        options.reconnectionDelayMax = 30000L;

        Manager io = new Manager(hubUri, options);
        io.open(new Manager.OpenCallback() {
            @Override
            public void call(Exception ex) {
                // A failure to open is only logged, and the connection is returned either way,
                // because open reports its result only through this callback.
                if (ex != null) {
                    Logger.error(logtag, "Failed to open SocketIO connection manager to " + hubUri + "! " + ex);
                }
            }
        });

        return new SocketIOHubClientConnection(caller, io, options);
    }
}
