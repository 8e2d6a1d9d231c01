/*
 * Declares the outbound operations of the RTK proxy feature: configuration requests and their
 * responses, GPS and correction data, and status updates, each sent as one packet that may fail
 * with an IOException.
 */
package nl.zendefen.mms.core.hubextensions;

import java.io.IOException;

import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.ConfigurationRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.ConfigurationResponseArguments;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.DataMessage;
import nl.zendefen.mms.core.protocol.datastructures.rtk_proxy.StatusMessage;

/// Interface that can be used to send packets related to the RTK proxy feature.
public interface IHubRTKProxyExtension {

    void sendRTKProxyConfigurationRequest(ConfigurationRequestParameters params) throws IOException;
    void sendRTKProxyConfigurationResponse(ConfigurationResponseArguments args) throws IOException;
    /**
     * GPS and correction data share the DataMessage type, so the method that is called is what
     * decides which kind of data is sent.
     */
    void sendRTKProxyGPSData(DataMessage message) throws IOException;
    void sendRTKProxyCorrectionData(DataMessage message) throws IOException;
    void sendRTKProxyStatusUpdate(StatusMessage message) throws IOException;

}
