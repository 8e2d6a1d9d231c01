/*
 * Reads Applanix frames from a blocking InputStream, one per parse call. Each call slides a
 * four-byte window until a group or message preamble appears, then reads four more header bytes,
 * whose last two give the count of remaining bytes, and reads those bytes into one shared buffer.
 * The buffer only grows and is reused by every call. Each frame is optionally validated and pushed
 * to the observable before parse returns. requestStop is seen only between the single-byte reads
 * of the preamble scan.
 */
package nl.zendefen.core.parsing.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.framework.observable.IObservable;
import nl.zendefen.core.framework.observable.SimpleObservable;
import nl.zendefen.core.io.Utils;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.frames.ApplanixFrame;
import nl.zendefen.core.utils.Binary;

/**
 * Class that detects valid Applanix entries in a stream and decodes them
 */
public class ApplanixStreamParser implements IStreamParser {
    private static final int DEFAULT_BUFFER_SIZE = 4096;
    private static final String logtag = "ApplanixStreamParser";

    private InputStream stream;
    private boolean ownsStream = false;
    /**
     * Nothing here clears this flag, so once stop is requested every later parse call returns 0.
     */
    private volatile boolean abortRequested = false;

    private boolean performValidation = true;

    private byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

    private SimpleObservable<ApplanixFrame> observable_applanix = null;

    public ApplanixStreamParser() {

    }

    /**
     * A size of zero or less keeps the 4096-byte default, while a positive size under 12 is
     * rejected.
     */
    public ApplanixStreamParser(final int initialBufferSize) {
        if (initialBufferSize > 0) {
            if (initialBufferSize < ApplanixFrame.MINIMAL_FRAME_SIZE)
                throw new IllegalArgumentException("ApplanixStreamParser needs a buffer of at least 12 bytes!");
            buffer = new byte[initialBufferSize];
        }
    }

    /**
     * Ensures that the buffer is at least minAllocSize byte long!
     */
    private void reallocBuffer(int minAllocSize, boolean preserve) {
        if (minAllocSize < ApplanixFrame.MINIMAL_FRAME_SIZE)
            throw new IllegalArgumentException("We need a buffer of at least 12 bytes!");
        // The buffer never shrinks. With preserve set, the old contents, including a header
        // already read, are copied to the front of the new array.
        if (buffer.length >= minAllocSize) return;

        byte[] replacement = new byte[minAllocSize];

        if (preserve) {
            System.arraycopy(buffer, 0, replacement, 0, buffer.length);
        }

        buffer = replacement;
    }

    private boolean bufferHoldsPreamble() {
        byte[] preamble_g = ApplanixFrame.PREAMBLE_GROUP;
        byte[] preamble_m = ApplanixFrame.PREAMBLE_MESSAGE;

        boolean matches_g = true;
        boolean matches_m = true;

        // Only the first four bytes are compared, so both preambles are assumed to be at least
        // four bytes long.
        for (int i = 0; i < 4; ++i) {
            if (buffer[i] != preamble_g[i]) matches_g = false;
            if (buffer[i] != preamble_m[i]) matches_m = false;
        }

        return matches_g || matches_m;
    }

    @Override
    public void setStream(InputStream stream, boolean inputOwner) {
        // Setting the same stream again does nothing; a different stream replaces the old one,
        // which is closed first if this parser owns it.
        if (stream == this.stream) return;

        Objects.requireNonNull(stream);
        if (this.stream != null && ownsStream) {
            try {
                this.stream.close();
            } catch (IOException e) {
                Logger.warning(logtag, "Failed to close previous stream: " + e.getMessage());
            }
        }
        this.stream = stream;
        this.ownsStream = inputOwner;
    }

    @Override
    public int parse() throws IOException, FrameParserException {
        if (abortRequested) return 0;

        // Scan for preamble
        buffer[0] = 0;
        buffer[1] = 0;
        buffer[2] = 0;
        buffer[3] = 0;

        while (!abortRequested && !bufferHoldsPreamble()) {
            // Can't use Utils.readFull() to fill our half-buffer here, we need a shifting buffer.
            final int readval = stream.read();
            if (readval == -1) {
                throw new IOException("Got EOF while scanning for an Applanix frame preamble");
            }

            // Shifting left by one and appending the new byte keeps buffer[0..3] holding the last
            // four bytes read.
            buffer[0] = buffer[1];
            buffer[1] = buffer[2];
            buffer[2] = buffer[3];
            buffer[3] = (byte) (readval & 0xFF);
        }//while

        if (abortRequested) {
            Logger.debug(logtag, "Broke from ApplanixStreamParser preamble loop after abort was requested!");
            return 0;
        }

        // Sample and message contain a 2-byte uint prefix to denote the length of actual data
        Utils.readFull(stream, buffer, 4, 4);
        // Bytes 4 to 7 follow the preamble. The little-endian uint16 in bytes 6 and 7 is the
        // number of bytes still to come.
        final int numBytesApplanixData = Binary.readUInt16LE(buffer, 6);

        // The total counts the 8 bytes already read, so a count of 100 gives 108.
        final int applxFramelen = ApplanixFrame.HEADERS_SIZE + numBytesApplanixData;

        // Counts under 4, or over 65527 where 8 + count exceeds 0xFFFF, are rejected.
        if (numBytesApplanixData < 4 || applxFramelen > 0xFFFF) {
            // This cannot possibly be a legal Applanix stream. Reset search for preamble
            Logger.warning(logtag, "Implausible Applanix byte count "+numBytesApplanixData+", resynchronising");
            // The preamble and header bytes are already consumed, so the next parse call resumes
            // scanning after them.
            return 0;
        }

        // Check we have room in buffer
        if (buffer.length < applxFramelen) {
            reallocBuffer(applxFramelen, true);
        }

        // Read the rest of the frame
        Utils.readFull(stream, buffer, ApplanixFrame.HEADERS_SIZE, numBytesApplanixData);

        // The frame is built over the shared buffer from index 0, and later parse calls overwrite
        // that buffer.
        final ApplanixFrame result = new ApplanixFrame(buffer, 0, applxFramelen);

        if (performValidation) {
            result.assertValid();
        }

        // Reading the field once means a concurrent setObservable cannot swap it between the null
        // check and the notify call.
        SimpleObservable<ApplanixFrame> obs_local = observable_applanix;
        if (obs_local != null) obs_local.notifyObservers(result);

        return 1; // We parse only a single frame
    }

    @Override
    public void requestStop() {
        Logger.debug(logtag, "Requesting abort from ApplanixStreamParser parsing");
        // A read already blocked in stream.read() is not interrupted; the flag is seen only after
        // that byte arrives.
        abortRequested = true;
    }

    @Override
    public void close() throws Exception {
        // Only a stream handed over with inputOwner true is closed, but the reference is dropped
        // either way.
        if (stream != null && ownsStream) {
            stream.close();
        }
        stream = null;
    }

    public boolean getPerformValidation() {
        return performValidation;
    }

    public void setPerformValidation(boolean perform) {
        performValidation = perform;
    }

    /**
     * We need to return the raw IObservable interface
     * to prevent outside code from attaching
     * broadcast data methods
     */
    public IObservable<ApplanixFrame> getObservable() {
        return observable_applanix;
    }

    /**
     * With no observable set, parsed frames are discarded after validation.
     */
    public void setObservable(SimpleObservable<ApplanixFrame> observable) {
        observable_applanix = observable;
    }
}
