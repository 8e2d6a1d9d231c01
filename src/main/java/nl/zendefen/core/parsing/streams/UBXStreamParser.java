package nl.zendefen.core.parsing.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.framework.observable.IObservable;
import nl.zendefen.core.framework.observable.SimpleObservable;
import nl.zendefen.core.gps.ubx.protocol.UBXDecoder;
import nl.zendefen.core.gps.ubx.protocol.UBXFrame;
import nl.zendefen.core.io.Utils;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.utils.Binary;

public class UBXStreamParser implements IStreamParser {

    //TAG
    private static final String logtag = "UBXStreamParser";

    //Source stream
    private InputStream stream;
    private boolean ownsStream = false;

    //Whether or not we are requested to stop
    private volatile boolean abortRequested = false;

    //Buffer for when we do already receive a UBX frame
    private byte[] buffer = new byte[4096]; //Starting size, grown when a frame does not fit

    //Observers
    private SimpleObservable<UBXFrame> observable_ubx = null;

    //======================================================================================================================
    //Construction + configuration setters
    //======================================================================================================================

    public UBXStreamParser(){ }

    public UBXStreamParser(int bufferSizeHint){

        if(bufferSizeHint > 0) {

            if(bufferSizeHint < UBXFrame.HEADERS_SIZE){ throw new IllegalArgumentException("UBXStreamParser must have at least a buffersize of eight bytes!"); }
            this.buffer = new byte[bufferSizeHint];

        }

    }

    //======================================================================================================================
    //Utils (private)
    //======================================================================================================================

    private void reallocBuffer(int desiredSize, boolean copyExisting){

        if(desiredSize < UBXFrame.HEADERS_SIZE){ throw new IllegalArgumentException("We need a buffer of at least eight bytes!"); }
        if(this.buffer.length > desiredSize){ return; }

        byte[] replacement = new byte[desiredSize];
        if(copyExisting && this.buffer != null){

            System.arraycopy(this.buffer, 0, replacement, 0, this.buffer.length);

        }

        this.buffer = replacement;

    }

    //======================================================================================================================
    //IStreamParser implementation
    //======================================================================================================================

    @Override
    public void setStream(InputStream stream, boolean ownsStream) {
        if(stream == this.stream){ return; }
        Objects.requireNonNull(stream);
        if(this.stream != null && this.ownsStream){
            try{ this.stream.close(); }catch(IOException e){ Logger.error(logtag, "Failed to close previous stream: " + e.getMessage()); }
        }
        this.stream = stream;
        this.ownsStream = ownsStream;
    }

    @Override
    public int parse() throws IOException, FrameParserException {

        if(this.abortRequested){ return 0; }
        this.abortRequested = false;
        final byte[] MAGIC = UBXFrame.ubx_frame_preamble;

        //Read until we meet the two byte UBX preamble
        this.buffer[0] = 0;
        this.buffer[1] = 0;
        int idx = 0, val = 0;
        while(this.abortRequested == false && (this.buffer[0] != MAGIC[0] || this.buffer[1] != MAGIC[1])){

            val = this.stream.read();
            if(val == -1){ throw new IOException("Got EOF while scanning for UBX preamble"); }

            byte b = (byte)(val & 0xFF);

            if(idx >= 2){

                Logger.error(logtag, "Logic flaw!");

            }

            if(MAGIC[idx] == b){

                //Match
                this.buffer[idx] = b;
                ++idx;

            }else{ //No match, reset for preamble

                idx = 0;
                if(MAGIC[0] == b){

                    //This byte may start a new preamble
                    this.buffer[0] = b;
                    idx = 1;

                }

            }

        }

        if(this.abortRequested){ Logger.debug(logtag, "Broke from UBXStreamParser preamble loop after abort was requested!"); return 0; }

        //  At this point we have:
        //  Preamble:                   (2 bytes)
        //  Next come:
        //  ClassID and messageID:      byte[2]         (2 bytes)
        //  Payload length:             uint16 LE       (2 bytes)

        //Read the rest of the header directly into buffer -> [class][id][payload_length uint16]
        Utils.readFull(this.stream, this.buffer, idx, 4);
        idx+=4;

        int payloadLength  = Binary.readUInt16LE(this.buffer, 4);

        if(this.buffer.length < UBXFrame.HEADERS_SIZE + payloadLength){
            //Realloc buffer => 2 for preamble, 2 for class/id, 2 for payload_length, N payload bytes, 2 for checksum
            this.reallocBuffer(UBXFrame.HEADERS_SIZE + payloadLength, true);
        }

        //Read the payload + support bytes directly into buffer -> [payload_goes_here + 2 checksum bytes]
        Utils.readFull(this.stream, this.buffer, idx, payloadLength + 2);

        if(this.observable_ubx != null){ //Only decode if an observable is set

            UBXFrame frame = UBXDecoder.decodeSingle(this.buffer, 0);
            this.observable_ubx.notifyObservers(frame);

        }

        return 1; //Return 1 since we successfully parsed one frame
    }

    @Override
    public void requestStop() { Logger.debug(logtag, "Requesting abort from UBXStreamParser parsing"); this.abortRequested = true; }

    @Override
    public void close() throws Exception { if(this.stream != null && this.ownsStream){ this.stream.close(); } this.stream = null; }

    //======================================================================================================================
    //IObservable implementation
    //======================================================================================================================

    public IObservable<UBXFrame> getObservable(){ return this.observable_ubx; }

    public void setObservable(SimpleObservable<UBXFrame> obs){ this.observable_ubx = obs; }

}
