/*
 * Keeps the recording state for a client and guards the start and stop calls that
 * ClientConnectionBase drives from hub events, passing each accepted change on to the subclass's
 * internal hooks.
 */
package nl.zendefen.mms.core.client;

import nl.zendefen.core.Logger;
import nl.zendefen.core.utils.Utils;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;

public abstract class ClientBase implements IClient {
    private static final String logtag = "ClientBase";
    private boolean isRecording = false;
    private RecordingParameters currRecordingParams = null;

    protected abstract void startRecordingInternal(RecordingParameters params);
    protected abstract void stopRecordingInternal(RecordingParameters params);

    public boolean getIsRecording() {
        return isRecording;
    }

    public RecordingParameters getCurrentRecordingParameters() {
        return currRecordingParams;
    }

    @Override
    public final void startRecording(RecordingParameters params) {
        // Only a repeat start with equal parameters is rejected; a start with different parameters
        // while recording replaces them and calls startRecordingInternal again without a stop in
        // between.
        if (isRecording && Utils.objectsEqual(this.currRecordingParams, params)) {
            Logger.error(logtag, "Got recording signal while already recording!");
            return;
        }

        isRecording = true;
        this.currRecordingParams = params;
        startRecordingInternal(params);
    }

    @Override
    public final void stopRecording() {
        if (!isRecording) {
            Logger.error(logtag, "Got recording stop signal while not recording! Ignoring...");
            return;
        }

        // State is cleared before the hook runs, so getIsRecording is already false inside
        // stopRecordingInternal, which still gets the parameters the recording was started with.
        var params = currRecordingParams; // capture for passing to internal handler
        currRecordingParams = null;
        isRecording = false;
        stopRecordingInternal(params);
    }
}
