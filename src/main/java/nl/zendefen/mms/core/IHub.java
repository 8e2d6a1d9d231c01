/*
 * Lists what a hub connection offers a worker: connection state, registration and unregistration,
 * and pushing telemetry, previews, configuration responses, RTK status, trigger pulses, user
 * events and recording commands. Most send methods declare IOException, which leaves transport
 * failures to the caller. sendUserEvent returns a String and may throw any Exception. HTTP and RTK
 * proxying are reached through the two extension getters rather than through methods on this
 * interface.
 */
package nl.zendefen.mms.core;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import nl.zendefen.core.nmea.messages.custom.SMDMessage;
import nl.zendefen.mms.core.hubextensions.IHubHTTPProxyExtension;
import nl.zendefen.mms.core.hubextensions.IHubRTKProxyExtension;
import nl.zendefen.mms.core.protocol.datastructures.ConfigurationUpdateResponse;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.datastructures.gps.GpsRtkStatusIndication;

/**
 * MMS Hub connection interface.
 */
public interface IHub {
    void disconnect();
    boolean getIsConnected();
    void getHubTelemetry(Telemetry telemetry);
    void sendRegistration() throws IOException;
    void sendConfigurationUpdateResponse(ConfigurationUpdateResponse response) throws IOException;
    void sendTelemetry(Telemetry telemetry) throws IOException;
    void sendPreview(ByteBuffer data, int count) throws IOException;
    void sendPreview(Map<String, Object> responseMessage) throws IOException;
    void sendSMDPreview(SMDMessage message) throws IOException;
    void sendRTKStatusUpdate(GpsRtkStatusIndication message) throws IOException;
    void sendTriggerDataPulse(String source) throws IOException;
    String sendUserEvent(IWorkerEvent event) throws Exception;
    void startRecording() throws IOException;
    void stopRecording() throws IOException;
    void unregister(int code, String reason) throws IOException;
    IHubHTTPProxyExtension getHTTPProxyExtension();
    IHubRTKProxyExtension getRTKProxyExtension();
}
