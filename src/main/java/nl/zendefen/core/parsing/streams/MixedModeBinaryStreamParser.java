/*
 * Feeds raw chunks of a stream into a StatefulFrameReader that tries several IFrameParser
 * implementations, so differently framed binary protocols can share one stream. Each parse call
 * does one blocking read of up to bufferSize bytes, submits the chunk, collects the frames the
 * reader returns and hands them to the observable. The amount the reader still holds is exposed
 * through getQueuedDataSize.
 */
package nl.zendefen.core.parsing.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import nl.zendefen.core.Logger;
import nl.zendefen.core.framework.observable.IObservable;
import nl.zendefen.core.framework.observable.SimpleObservable;
import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.IFrameParser;
import nl.zendefen.core.parsing.StatefulFrameReader;
import nl.zendefen.core.parsing.StatelessFrameReader;
import nl.zendefen.core.parsing.exceptions.FrameParserException;

public class MixedModeBinaryStreamParser implements IStreamParser {
    private static final String logtag = "MixedModeBinaryStreamParser";

    private InputStream srcStream = null;
    private boolean ownsSrcStream = false;

    private StatefulFrameReader parser = null;
    private int bufferSize = 4096;
    private byte[] readbuff = new byte[4096];
    private volatile boolean abortRequested = false;

    private SimpleObservable<IFrame> observable;

    public MixedModeBinaryStreamParser(final Collection<IFrameParser> desired_parsers) {
        if (desired_parsers == null || desired_parsers.size() == 0)
            throw new IllegalArgumentException("At least one parser is required for the MixedModeStreamParser!");

        // The parsers are copied into a new list, so later changes to the caller's collection do
        // not reach the reader.
        StatelessFrameReader bufferless = new StatelessFrameReader(new ArrayList<>(desired_parsers));
        parser = new StatefulFrameReader(bufferless);
    }

    @Override
    public void setStream(InputStream stream, boolean inputOwner) {
        if (stream == srcStream) return;

        // The old stream is closed, if owned, before switching. A failure there surfaces as a
        // RuntimeException because setStream cannot throw checked exceptions.
        try {
            close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        srcStream = stream;
        ownsSrcStream = inputOwner;
    }

    @Override
    public int parse() throws IOException, FrameParserException {

        if (abortRequested) return 0;

        // A changed bufferSize takes effect here, at the next parse call, by replacing readbuff
        // with a fresh array.
        int available = readbuff.length;
        if (available != bufferSize) readbuff = new byte[bufferSize];

        available = srcStream.read(this.readbuff, 0, bufferSize);
        if (available < 0) return -1;

        // Abort is checked again after each blocking step. When it is set, data read but not yet
        // submitted, or frames already extracted, are dropped.
        if (abortRequested) return 0;

        parser.submitBuffer(readbuff, 0, available);

        if (abortRequested) return 0;

        IFrame[] frames = parser.readFrames();

        if (abortRequested) return 0;

        if (observable != null) {
            for (IFrame iframe : frames) {
                observable.notifyObservers(iframe);
            }
        }

        // This is the number of frames extracted in this call. It can be 0 when the reader returns
        // no frames, and aborted calls also return 0.
        return frames.length;
    }

    @Override
    public void requestStop() {
        Logger.debug(logtag, "Requested abort from MixedModeStreamParser");
        abortRequested = true;
    }

    @Override
    public void close() throws Exception {
        // Closing keeps the parser and its reader, so a later setStream can attach another stream.
        if (ownsSrcStream && srcStream != null) {
            srcStream.close();
        }
        srcStream = null;
        ownsSrcStream = false;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public long getQueuedDataSize() {
        return parser.getCurrentBufferSize();
    }

    public void setBufferSize(int newInternalBufferSize) {
        if (newInternalBufferSize <= 0)
            throw new IllegalArgumentException("Buffersize must be greater than zero!");
        bufferSize = newInternalBufferSize;
    }

    public void setObservable(SimpleObservable<IFrame> observable) {
        this.observable = observable;
    }

    public IObservable<IFrame> getObservable() {
        return observable;
    }
}
