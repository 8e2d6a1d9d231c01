package nl.zendefen.mms.core;

import nl.zendefen.mms.configuration.MMSConfiguration;

/**
 * Factory for the instantiation of the worker.
 */
public interface IWorkerFactory {
    /**
     * Gets the technology of the worker.
     */
    String getWorkerTypeName();

    /**
     * Creates a new worker.
     */
    IWorker createWorker() throws Exception;

    /**
     * Gets the mmsconfiguration struct for the worker,
     * to check initialization state or make adjustments.
     */
    MMSConfiguration getMMSConfiguration();
}
