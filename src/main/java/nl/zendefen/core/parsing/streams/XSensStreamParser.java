package nl.zendefen.core.parsing.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.framework.observable.IObservable;
import nl.zendefen.core.framework.observable.SimpleObservable;
import nl.zendefen.core.gps.xbus.XBusDecoder;
import nl.zendefen.core.io.Utils;
import nl.zendefen.core.nmea.messages.NMEAMessage;
import nl.zendefen.core.parsing.exceptions.FrameParserException;

public class XSensStreamParser implements IStreamParser {

    //TAG
    private static final String logtag = "XSensStreamParser";

    //Source stream
    private InputStream stream = null;
    private boolean ownsStream = false;

    //XBus decoder
    private XBusDecoder decoder = new XBusDecoder();
    private int maxQueueSize = 1024; //If the decoders internal input queue exceeds this size in bytes, create a new decoder to prevent infinite memory buildup
    private boolean readFullChunks = true; //Whether or not to fill the whole buffer on every read

    //Whether or not we are told to stop
    private volatile boolean abortRequested = false;

    //Whether or not to use the async API
    private boolean useAsync = false;

    //Whether or not to perform validation
    private boolean performValidation = true;

    //Internally used by parse
    private byte[] buff;
    private ArrayList<String> sentences = new ArrayList<>();

    //Aggregated stringified data
    private SimpleObservable<NMEAMessage> observable_sentence;

    //======================================================================================================================
    //Construction, getters/setters
    //======================================================================================================================

    public XSensStreamParser(boolean useAsync, int bufferSize, int maxQueueSize, boolean readFullChunks){

        if(useAsync){

            this.buff = new byte[bufferSize <= 0 ? 1024 : bufferSize];
            this.maxQueueSize = maxQueueSize;
            this.readFullChunks = readFullChunks;
            this.useAsync = true;

        }

    }

    public XBusDecoder getDecoder(){ return this.decoder; }

    public IObservable<NMEAMessage> getSentenceObservable(){ return this.observable_sentence; }

    public void setSentenceObservable(SimpleObservable<NMEAMessage> obs){ this.observable_sentence = obs; }

    //======================================================================================================================
    //implement IStreamParser
    //======================================================================================================================

    @Override
    public void setStream(InputStream stream, boolean ownsStream) {

        if(this.stream == stream){ return; } //Drop equivalent arguments

        try {

            this.close();

        } catch (Exception e) {

            Logger.error(logtag, "Got exception while closing old input stream in XSensStreamParser! " + e.toString());

        }

        this.stream = Objects.requireNonNull(stream); this.ownsStream = ownsStream;
        this.decoder = new XBusDecoder(); //Do NOT reuse old decoder

    }

    //Returns the number of strings dequeued from the decoder
    private int parseAsync(List<String> out_chunks) throws IOException {

        if(this.abortRequested){ return 0; }

        //If the input queue of the decoder has grown too big, drop it and start with an empty queue.
        if(maxQueueSize > 0){ //Protect memory

            if(this.decoder.getQueuedByteCount() >= maxQueueSize){

                Logger.warning(logtag, "Seems like the XBus decoder has issues. Creating a new decoder");
                this.decoder = new XBusDecoder();

            }

        }

        //Read into buffer
        int read = this.buff.length;
        if(this.readFullChunks){

            Utils.readFull(this.stream, this.buff, 0, this.buff.length);

        }else{

            read = this.stream.read(this.buff, 0, this.buff.length);

        }

        if(read < 0){ return -1; } else if(read == 0){ return 0; }
        //If we are requested to stop, stop
        if(this.abortRequested){ return 0; }
        //Else, inject into de decoder and fetch all current sentences
        int fetched = 0;
        this.decoder.feed(this.buff, 0, read);

        while(true){

            String[] chunks = this.decoder.dequeue();
            if(chunks.length <= 0){ break; }

            for(String chunk : chunks){ out_chunks.add(chunk); } //Copy to caller's output
            fetched += chunks.length;

        }

        return fetched;

    }

    private int parseSync(List<String> out_chunks) throws IOException, FrameParserException {

        //Read a single frame from the stream
        String[] sentences = this.decoder.readSingleFromStream(this.stream, this.performValidation);
        Collections.addAll(out_chunks, sentences);
        return sentences.length;

    }

    @Override
    public int parse() throws IOException, FrameParserException {

        //Read what we need
        this.sentences.clear();
        int frames = this.useAsync ? this.parseAsync(this.sentences) : this.parseSync(this.sentences);

        //Publish sentences if we have at least one subscriber
        if(this.observable_sentence != null && this.observable_sentence.getObserverCount() > 0) {

            for (String sentence : this.sentences) {

                try {

                    NMEAMessage message = NMEAMessage.parse(sentence, false);
                    this.observable_sentence.notifyObservers(message);

                } catch (Exception e) {

                    Logger.error(logtag, "Got exception when parsing XSense stringified data: " + e);

                }

            }

        }

        //Return
        return frames;
    }

    @Override
    public void requestStop() {

        Logger.debug(logtag, "Abort requested from XSensStreamParser!");
        Logger.warning(logtag, "May take a while before the XSensStreamParser actually aborts its current parsing operation!");
        this.abortRequested = true;

    }

    @Override
    public void close() throws Exception {

        if(this.ownsStream){

            if(this.stream != null){

                this.stream.close();

            }

        } this.stream = null;
        this.ownsStream = false;

        if(this.decoder != null){

            this.decoder = null;

        }

    }

    //XSense specific getters/setters
    public boolean getPerformValidation() { return this.performValidation; }

    public void setPerformValidation(boolean val) { this.performValidation = val; }

}
