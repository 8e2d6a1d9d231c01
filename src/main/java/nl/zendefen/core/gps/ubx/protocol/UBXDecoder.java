/*
 * Turns raw bytes into UBX frames. When the class and message ID are recognized it returns a typed
 * subclass, otherwise a plain UBXFrame. decodeSingle first builds a generic UBXFrame to check
 * preamble, length and checksum, and only then reparses the same bytes with the matching subclass
 * constructor. decodeMultiple walks a buffer by calling decodeSingle repeatedly, advancing by each
 * frame's full length.
 */
package nl.zendefen.core.gps.ubx.protocol;

import java.util.ArrayList;
import java.util.List;

import nl.zendefen.core.gps.ubx.protocol.nav.NavDop;
import nl.zendefen.core.gps.ubx.protocol.nav.NavPvt;
import nl.zendefen.core.gps.ubx.protocol.nav.NavSig;
import nl.zendefen.core.gps.ubx.protocol.nav.NavTimeLs;
import nl.zendefen.core.gps.ubx.protocol.rxm.RxmCor;
import nl.zendefen.core.gps.ubx.protocol.rxm.RxmSpartnKey;
import nl.zendefen.core.gps.ubx.protocol.tim.TimTm2;
import nl.zendefen.core.parsing.exceptions.FrameParserException;

/**
 * A class containing utilities for decoding UBX frame bytes into its respective class object.
 */
public class UBXDecoder {
    /**
     * Utility class constructor
     */
    private UBXDecoder() {
    }

    /**
     * Decode bytes into a {@link UBXFrame} or one of its subclasses.
     * Still validates checksum of decoded packet.
     *
     * @param bytes  data containing bytes
     * @param offset offset into the bytes array
     * @return the parsed UBX frame
     * @throws FrameParserException if bytes cannot be read, do not start with the UBX start bytes, or have invalid checksum
     */
    public static UBXFrame decodeSingle(byte[] bytes, int offset) throws FrameParserException {
        if(bytes == null) {
            throw new NullPointerException("Cannot read UBX frame from null buffer!");
        } else if(bytes.length-offset < UBXFrame.HEADERS_SIZE) {
            // Eight bytes is the smallest possible frame: an empty payload plus preamble, class,
            // ID, length and checksum.
            throw new IllegalArgumentException("Cannot read at least eight bytes for UBX frame header at specified offset!");
        }
        UBXFrame frame = new UBXFrame(bytes, offset);
        // The checksum is checked on the generic frame before any subclass is built, so a corrupt
        // frame throws here and never reaches a subclass constructor.
        frame.assertValid();
        // The class byte comes back as an unsigned short, which fromByte compares against each
        // constant's value. An unknown class yields null and skips the switch.
        MessageClassId msgClass = MessageClassId.fromByte(frame.getMessageClassId());
        if (msgClass != null) {
            short messageId = frame.getMessageId();
            switch (msgClass) {
                case Tim:
                    switch (messageId) {
                        case TimTm2.MESSAGE_ID:   // TIM_TM2
                            return new TimTm2(bytes, offset);
                    }
                    // An unknown message ID within a known class breaks out to return the generic
                    // frame. The break stops execution from falling into the next class case.
                    break;
                case Nav:
                    switch (messageId) {
                        case NavDop.MESSAGE_ID:   // NAV_DOP
                            return new NavDop(bytes, offset);
                        case NavPvt.MESSAGE_ID:   // NAV_PVT
                            return new NavPvt(bytes, offset);
                        case NavTimeLs.MESSAGE_ID:   // NAV_TIMELS
                            return new NavTimeLs(bytes, offset);
                        case NavSig.MESSAGE_ID:   // NAV_SIG
                            return new NavSig(bytes, offset);
                    }
                    break;
                case Rxm:
                    switch (messageId) {
                        case RxmCor.MESSAGE_ID:   // RXM_COR
                            return new RxmCor(bytes, offset);
                        case RxmSpartnKey.MESSAGE_ID:   // RXM_SPARTN_KEY
                            return new RxmSpartnKey(bytes, offset);
                    }
                    break;
            }
        }
        // For an unknown class or message, the already validated generic frame is returned, so
        // callers still get its header fields and payload.
        return frame;
    }

    /**
     * Decode bytes into {@link UBXFrame} or one of its subclasses for each message found.
     * Throws if the whole buffer could not be read into UBXFrames.
     * Still validates checksums of decoded packets.
     *
     * @param bytes  data containing message bytes
     * @param offset offset into the bytes array
     * @param throwOnLeftover whether to throw an exception when the data cannot be exactly split into consecutive UBX frames
     *
     * @return the parsed UBX frames
     * @throws Exception if bytes cannot be read, do not start with the UBX start bytes, or have invalid checksum, or if there are leftover bytes
     */
    public static List<UBXFrame> decodeMultiple(byte[] bytes, int offset, boolean throwOnLeftover) throws Exception {
        ArrayList<UBXFrame> out = new ArrayList<>();
        // The loop runs while at least eight bytes remain, since offset < length-7 means
        // length-offset >= 8. Example: with length 20, offset 12 is decoded (12 < 13), while
        // offset 13 stops the loop with 7 bytes left.
        while(offset < bytes.length-7) {
            UBXFrame myFrame = decodeSingle(bytes, offset);
            out.add(myFrame);
            
            // Advances by payload plus eight framing bytes: a 4-byte payload moves offset by 12,
            // onto the next preamble. Any exception from decodeSingle propagates, and the frames
            // collected so far are discarded.
            offset += myFrame.getPayload().length + UBXFrame.HEADERS_SIZE;
        }
        // decodeFromBytes never accepts a frame longer than the bytes available, so offset cannot
        // pass the array end. leftover is therefore 0 to 7.
        int leftover = bytes.length-offset;
        // When throwOnLeftover is false, the trailing bytes are dropped and the frames decoded so
        // far are returned.
        if (throwOnLeftover && leftover > 0) {
            throw new Exception("Got leftover bytes at the end of this data");
        }
        return out;
    }

}
