/*
 * Adds worker-level concerns to a device: descriptive fields (vendor, type, group, stream type),
 * protocol capabilities, config files, proxy extensions, and a run, stop and deinit lifecycle.
 * runWorker runs the main loop until it returns a WorkerReturn, stop ends that loop, and deinit
 * frees the resources the worker acquired. Settings arrive through applySettings, whose default
 * passes them to updateSettings and reports success with a new SettingsUpdateResult.
 */
package nl.zendefen.mms.core;

import java.util.Set;

import nl.zendefen.core.collections.IReadOnlyCollection;
import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.mms.core.protocol.datastructures.ConfigurationUpdate;
import nl.zendefen.mms.core.protocol.datastructures.ConfigurationUpdateResponse;
import nl.zendefen.mms.core.protocol.datastructures.LightSensorData;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.core.protocol.datastructures.SettingsUpdateParameters;
import nl.zendefen.mms.core.protocol.datastructures.SettingsUpdateResult;
import nl.zendefen.mms.core.protocol.datastructures.WorkerRegistration;
import nl.zendefen.mms.core.protocol.enums.MMSCapability;
import nl.zendefen.mms.core.protocol.enums.WorkerReturn;
import nl.zendefen.mms.core.workerextensions.http.IHttpProxyConfigProvider;
import nl.zendefen.mms.core.workerextensions.http.IHttpProxyProvider;
import nl.zendefen.mms.core.workerextensions.rtk.IMMSRTKProxyProviderExtension;
import nl.zendefen.mms.core.workerextensions.rtk.IMMSRTKProxyUserExtension;

/**
 * Interface of a MMS Worker.
 */
public interface IWorker extends IDevice {
    /**
     * Gets the worker vendor
     */
    String getVendor();

    /**
     * Gets the worker type
     */
    String getType();

    /**
     * Gets the worker group Id
     */
    String getGroupId();

    /**
     * Gets the worker sub type
     */
    String getSubType();

    /**
     * Gets the stream type.
     */
    String getStreamType();

    /**
     * Gets the set of protocol capabilities supported
     * by this worker.
     */
    Set<MMSCapability> getProtocolCapabilities();


    /**
     * Gets the configfiles of this worker.
     */
    IReadOnlyIndexedCollection<String, IConfigFile> getConfigFiles();

    /**
     * Gets the http proxy extension for this worker.
     */
    IHttpProxyProvider getHttpProxyExtension();

    /**
     * Returns the HTTP proxy configuration provider, which is a separate object from the one
     * returned by getHttpProxyExtension.
     */
    IHttpProxyConfigProvider getHttpProxyConfigExtension();

    /**
     * Gets the rtk proxy provider extension for this worker.
     */
    IMMSRTKProxyProviderExtension getRTKProxyProviderExtension();

    /**
     * Gets the MMS RTK proxy user extension for this worker.
     */
    IMMSRTKProxyUserExtension getRTKProxyUserExtension();

    /**
     * Runs the main loop, where it forever runs actions,
     * pushes telemetry, aquires image data,
     * or anything else required.
     */
    WorkerReturn runWorker() throws Exception;

    /**
     * Stops the worker main loop.
     */
    void stop() throws Exception;

    /**
     * Deinitializes the worker, freeing all the resources aquired.
     */
    void deinit();

    /**
     * Recording control, light sensor data and NMEA lines are pushed into the worker, and each of
     * these methods may throw any Exception.
     */
    void startRecording(RecordingParameters recordingParameters) throws Exception;

    void stopRecording() throws Exception;

    void pushLightSensorData(LightSensorData lightSensorData) throws Exception;

    void pushNMEAData(String nmeaLine) throws Exception;

    /**
     * Updates the worker configuration.
     */
    default SettingsUpdateResult applySettings(SettingsUpdateParameters settings) throws Exception {
        // If updateSettings throws, the exception propagates and no result is built.
        // Implementations that need a richer result override applySettings itself.
        updateSettings(settings);
        return new SettingsUpdateResult();
    }

    /**
     * Called by the default applySettings.
     */
    void updateSettings(SettingsUpdateParameters updateMessage) throws Exception;

    /**
     * Takes the response object to fill in rather than returning one, and unlike the other update
     * methods it declares no checked exception.
     */
    void updateConfiguration(
            ConfigurationUpdate[] updates,
            ConfigurationUpdateResponse updateResponse);

    /**
     * Receives the worker registrations as a read-only collection.
     */
    void notifyOfWorkers(
            IReadOnlyCollection<WorkerRegistration> workerRegistrations) throws Exception;
}
