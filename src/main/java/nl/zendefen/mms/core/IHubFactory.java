package nl.zendefen.mms.core;

/**
 * Interface for instantiating IHub connections.
 */
public interface IHubFactory {
    /**
     * Gets the technology of the hub connection.
     */
    String getHubTypeName();

    /**
     * Creates a new hub connection for the given worker.
     */
    IHub createHub(IWorker worker);
}
