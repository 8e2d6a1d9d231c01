/*
 * Commands a client sends to the hub. ClientConnectionBase encodes the parameters and emits start,
 * stop, start_preview and stop_preview in the root namespace, and disconnect closes the transport.
 */
package nl.zendefen.mms.core.client;

import java.io.IOException;

import nl.zendefen.mms.core.protocol.datastructures.PreviewRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;

public interface IClientConnection {
    public void startRecording(RecordingParameters params) throws IOException;
    public void stopRecording() throws IOException;

    public void disconnect();

    public void startPreview(PreviewRequestParameters params) throws IOException;
    public void stopPreview() throws IOException;
}
