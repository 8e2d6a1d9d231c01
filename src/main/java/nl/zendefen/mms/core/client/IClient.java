/*
 * Callbacks the hub connection drives: starting and stopping recording, pushing telemetry and RTK
 * status decoded from hub events, and receiving the connection once the hub acknowledges
 * registration.
 */
package nl.zendefen.mms.core.client;

import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.datastructures.gps.GpsRtkStatusIndication;

public interface IClient {
    public void startRecording(final RecordingParameters params);
    public void stopRecording();

    public void pushTelemetry(Telemetry telemetry);
    public void pushRTKStatus(GpsRtkStatusIndication status);

    public void setHubConnection(IClientConnection conn);
}
