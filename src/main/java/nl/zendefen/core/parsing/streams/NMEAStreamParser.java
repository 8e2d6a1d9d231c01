/*
 * Reads text lines from an input stream and, for each line that starts with "$", builds an
 * NMEAMessage and passes it to the observers of the attached observable. setStream must be called
 * before parse; otherwise parse throws IllegalStateException. Each parse call consumes at most one
 * line and returns 1 only when a message was published. The stream is closed only when it was
 * handed over as owned. requestStop, which may be called from another thread, sets a volatile
 * flag; after that, every parse call returns 0.
 */
package nl.zendefen.core.parsing.streams;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import nl.zendefen.core.Logger;
import nl.zendefen.core.framework.observable.IObservable;
import nl.zendefen.core.framework.observable.SimpleObservable;
import nl.zendefen.core.nmea.messages.NMEAMessage;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.utils.Text;

public class NMEAStreamParser implements IStreamParser {

    //TAG
    private static final String logtag = "NMEAStreamParser";

    //Source stream
    private InputStream inputStream = null;
    /**
     * When true, close (also reached through setStream) closes inputStream; when false the caller
     * keeps the stream and it is only dropped.
     */
    private boolean ownsSourceStream = false;

    //Stringbuilder for when we do receive a NMEA sentence
    private StringBuilder buff = new StringBuilder();

    //Whether or not to verify NMEA checksums
    private boolean checkChecksums = false;

    //Whether or not we were told to stop
    private volatile boolean abortRequested = false;

    //Observer
    private SimpleObservable<NMEAMessage> observable = null;

    //======================================================================================================================
    //Construction, observer setting
    //======================================================================================================================

    public NMEAStreamParser(){

    }

    /**
     * The observable may be null; parse then still reads and discards each line, returning 0.
     */
    public NMEAStreamParser(SimpleObservable<NMEAMessage> observable){ this.observable = observable; }

    public IObservable<NMEAMessage> getObservable(){ return this.observable; }

    public void setObservable(SimpleObservable<NMEAMessage> observable){ this.observable = observable; }

    //======================================================================================================================
    //IParser implementation
    //======================================================================================================================

    @Override
    public void setStream(InputStream inputStream, boolean ownsSourceStream) {

        // Passing the current stream again returns early, so it is neither closed nor given a new
        // ownership flag.
        if(inputStream == this.inputStream){ //Silently drop equivalent arguments

            return;

        }

        try {

            // Releases the previous stream first, closing it only if it was owned.
            this.close();

        } catch (Exception e) {

            // A failure to close is only logged; the new stream is still installed.
            Logger.error(logtag, "Got exception while closing old source reader/stream! " + e.getMessage());

        }

        this.ownsSourceStream = ownsSourceStream;
        this.inputStream = inputStream;

    }

    @Override
    public int parse() throws IOException, FrameParserException {

        if(this.inputStream == null) throw new IllegalStateException("NMEAStreamReader cannot parse NMEAMessage when source reader is null!");
        if(this.abortRequested){ return 0; }

        // The builder is reused across calls, so the previous line is cleared first.
        buff.setLength(0);

        while(this.abortRequested == false) {

            // Reads one byte at a time, so nothing past the newline is taken from the stream; each
            // byte is cast straight to a char.
            int chr = this.inputStream.read();

            // The newline ends the line and is not stored in the buffer.
            if(chr == '\n'){ break; }
            // End of stream in the middle of a line discards the partial line and surfaces as
            // EOFException.
            if(chr == -1){ throw new EOFException(); }

            buff.append((char) chr);

        }

        // An abort seen during the read loop drops whatever partial line was collected.
        if(this.abortRequested) return 0;

        String str = Text.trim(buff.toString());

        if(str.startsWith("$")) {

            if(this.observable != null) {

                // Exceptions from NMEAMessage.parse propagate out of parse, and no observer is
                // notified.
                NMEAMessage msg = NMEAMessage.parse(str, this.checkChecksums);
                this.observable.notifyObservers(msg);
                return 1;

            }

        }


        // Reached for lines not starting with "$", or when no observable is set.
        return 0; //fail-silently
    }

    @Override
    public void requestStop() { Logger.debug(logtag, "Requested abort from NMEAStreamParser"); Logger.warning(logtag, "May take a while for the NMEAStreamParser to actually return from a parsing operation!"); abortRequested = true; }

    @Override
    public void close() throws Exception {

        // After this the stream reference is null, so parse throws IllegalStateException until
        // setStream is called again.
        if(this.ownsSourceStream) if(this.inputStream != null) this.inputStream.close();
        this.ownsSourceStream = false;
        this.inputStream = null;

    }

    //======================================================================================================================
    //NMEA specific setters/getters
    //======================================================================================================================

    public boolean getCheckChecksums(){ return this.checkChecksums; }

    /**
     * Applies to the next sentence parsed.
     */
    public void setCheckChecksums(boolean val){ this.checkChecksums = val; }

}
