/*
 * Builds hubs that talk to the management server over Socket.IO. Each createHub call makes a new
 * Manager for the stored endpoint with automatic reconnection turned on and bounded retry delays,
 * then hands the Manager and the same options to a new SocketIOHub, which creates its sockets and
 * starts connecting.
 */
package nl.zendefen.mms.sio;

import io.socket.client.Manager;

import java.net.URI;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.mms.core.IHub;
import nl.zendefen.mms.core.IHubFactory;
import nl.zendefen.mms.core.IWorker;

/**
 * A SocketIOHubFactory supplies IHubFactory implementation that creates IHub objects for communicating with
 * the MMS through Socket.IO using the Java Socket.IO client.
 */
public class SocketIOHubFactory implements IHubFactory {

    public static final String logtag = "SocketIOHubFactory";

    /**
     * The endpoint to connect to. Converted to a URI when a hub is created.
     */
    private final String endpoint;

    public SocketIOHubFactory(final String endpoint) {

        // Only checked for null here; the string is parsed as a URI when createHub runs, so a
        // malformed endpoint fails there.
        this.endpoint = Objects.requireNonNull(endpoint);
    }

    /** Maximum number of reconnection attempts before giving up. */
    private static final int MAX_RECONNECTION_ATTEMPTS = Integer.MAX_VALUE;

    /** Initial delay before the first reconnection attempt (milliseconds). */
    private static final int RECONNECTION_DELAY_MILLIS = 1000;

    /** Maximum delay between reconnection attempts (milliseconds). */
    private static final int RECONNECTION_DELAY_MAX_MILLIS = 5000;

    @Override
    public String getHubTypeName() {
        return "SocketIO MMS Hub";
    }

    @Override
    public IHub createHub(IWorker nodeRef) {

        Objects.requireNonNull(nodeRef);

        Manager.Options options = new Manager.Options();

        // Explicitly enable auto-reconnect. Setting reconnectionAttempts
        // to Integer.MAX_VALUE effectively keeps trying forever.
        options.reconnection          = true;
        // With this many attempts the reconnect_failed event handled in SocketIOHub is effectively
        // never reached.
        options.reconnectionAttempts  = MAX_RECONNECTION_ATTEMPTS;
        options.reconnectionDelay     = RECONNECTION_DELAY_MILLIS;
        options.reconnectionDelayMax  = RECONNECTION_DELAY_MAX_MILLIS;

        Logger.info(logtag, "Creating SocketIO Manager for endpoint: " + endpoint
            + " (reconnect=true, delay=" + RECONNECTION_DELAY_MILLIS + "ms"
            + ", maxDelay=" + RECONNECTION_DELAY_MAX_MILLIS + "ms"
            + ")");
        // URI.create throws IllegalArgumentException for an endpoint that is not a valid URI, so
        // no hub is created in that case.
        Manager manager = new Manager(URI.create(endpoint), options);

        Logger.debug(logtag, "Instantiating SocketIOHub");

        // The options are passed on as well because SocketIOHub hands them to manager.socket for
        // every namespace.
        return new SocketIOHub(manager, options, nodeRef);
    }
}
