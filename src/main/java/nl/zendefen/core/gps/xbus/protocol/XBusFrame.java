/*
 * Wraps a window of a byte array as one XBus frame. The constructor checks the window bounds, the
 * minimum size, the 0xFA preamble and the length field, then computes framesize. After that, the
 * getters read fields at fixed positions with no further checks. A length byte of 0xFF marks an
 * extended frame, which holds a 16-bit payload size and shifts every later field by two bytes.
 */
package nl.zendefen.core.gps.xbus.protocol;

import java.nio.ByteBuffer;
import java.util.Objects;

import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.parsing.exceptions.PreambleMismatchException;
import nl.zendefen.core.utils.Binary;

public class XBusFrame implements IFrame {

    /**
     * The caller's array is kept, not copied, so later writes to it change what the getters
     * return.
     */
    private final byte[] data;
    private final int offset, length;
    private final int framesize;

    public static final String FRAMETYPE = "XBusMessage";
    public static final int MIN_FRAME_SIZE = 5;
    public static final int FIELDOFFSET_PREAMBLE = 0;
    public static final int FIELDOFFSET_ID_BUS = 1;
    public static final int FIELDOFFSET_ID_MESSAGE = 2;
    public static final int FIELDOFFSET_LENGTH = 3;
    public static final int FIELDOFFSET_LENGTH_EXTENDED = 4;

    public static final byte[] PREAMBLE = new byte[] { (byte) 0xFA };

    public XBusFrame(byte[] data, int offset, int length)
            throws FrameParserException {
        this.data = Objects.requireNonNull(data);
        // Rejects a window that runs past the end of the array.
        if (length > (data.length - offset))
            throw new IllegalArgumentException("Offset/Length out of range!");
        /*
         * length must be at least MIN_FRAME_SIZE long.
         */
        if (length < MIN_FRAME_SIZE) {
            throw new IncompleteFrameException(FRAMETYPE, length,
                    MIN_FRAME_SIZE);
        }
        this.offset = offset;
        this.length = length;

        /*
         * Check if we have valid data by checking the preamble.
         */
        if (data[FIELDOFFSET_PREAMBLE + offset] != PREAMBLE[0]) {
            throw new PreambleMismatchException(FRAMETYPE, PREAMBLE, data,
                    offset, length);
        }
        /*
         * The length field. If it is below 255 it is the payload
         * contentsize itself.
         */
        int lengthField =
                Binary.readUInt8(data[offset + FIELDOFFSET_LENGTH]);
        int payload_contentsize = lengthField;
        /*
         * If the length field is 255 the payload contentsize must be read
         * from the next 16 bits after the length field.
         */
        if (lengthField == 0xFF) {
            if (length < MIN_FRAME_SIZE + 2) {
                throw new IncompleteFrameException(FRAMETYPE, length,
                        MIN_FRAME_SIZE + 2);
            }
            // Reads the size big-endian from the two bytes after the length byte and accepts only
            // 255 to 2048.
            payload_contentsize =
                    Binary.readUInt16BE(data, offset
                            + FIELDOFFSET_LENGTH_EXTENDED);
            /*
             * extended payload size must be within [255, 2048]
             */
            if ((payload_contentsize < 0xFF) || (payload_contentsize > 2048))
                throw new FrameParserException(FRAMETYPE,
                        "Got XBus message with extended payload size of "
                                + payload_contentsize + " but that is invalid!");
        }
        /*
         * The framesize is the sum of:
         * - the minimal xbusframe size
         * - the payload size
         * - 2 bytes (if it is a extended frame)
         */
        framesize =
                MIN_FRAME_SIZE
                        + payload_contentsize
                        + ((lengthField == 0xFF) ? 2
                                : 0);
        /*
         * Check if the length is enough to read a complete XBusMessage with
         * the given payload size. If it is not, the constructor fails with a
         * IncompleteFrameException.
         */
        if (framesize > length) {
            // Example: a length byte of 10 gives framesize 5+10 = 15, and a length byte of 0xFF
            // with an extended size of 300 gives 5+300+2 = 307. A window longer than framesize is
            // accepted, and the extra bytes are ignored.
            throw new IncompleteFrameException(FRAMETYPE, length, framesize);
        }
    }

    @Override
    public String getFrameType() {
        return FRAMETYPE;
    }

    @Override
    public int getFrameLengthBytes() {
        return framesize;
    }

    @Override
    public ByteBuffer getBuffer() {
        // The ByteBuffer.wrap result has position offset, limit offset+framesize and the whole
        // array as capacity, so absolute indexes are array indexes.
        return ByteBuffer.wrap(data, offset, framesize);
    }

    public byte getBusID() {
        return data[offset + FIELDOFFSET_ID_BUS];
    }

    public byte getMessageID() {
        return data[offset + FIELDOFFSET_ID_MESSAGE];
    }

    /**
     * Reads the byte at relative index 4, or 6 for an extended frame, which is the same position
     * getPayloadOffset returns.
     */
    public byte getIndication() {
        if (Binary.readUInt8(data[offset + FIELDOFFSET_LENGTH]) == 0xFF) {
            return data[offset + FIELDOFFSET_LENGTH_EXTENDED + 2 + 0];
        } else {
            return data[offset + FIELDOFFSET_LENGTH_EXTENDED + 0];
        }
    }

    public int getPayloadSize() {
        int lengthField =
                Binary.readUInt8(data[offset + FIELDOFFSET_LENGTH]);
        return (lengthField == 0xFF)
                ? Binary.readUInt16BE(data, offset + FIELDOFFSET_LENGTH_EXTENDED)
                : lengthField;
    }

    /**
     * Returns an absolute index into data with the offset already added, ready to pass to
     * ByteBuffer.wrap.
     */
    public int getPayloadOffset() {
        return (Binary.readUInt8(data[offset + FIELDOFFSET_LENGTH]) == 0xFF)
                ? (offset + FIELDOFFSET_LENGTH_EXTENDED + 2)
                : (offset + FIELDOFFSET_LENGTH_EXTENDED);
    }

    public ByteBuffer getPayload() {
        // The buffer shares the frame's array; its position is the payload start and its limit is
        // the start plus the payload size.
        return ByteBuffer.wrap(data, getPayloadOffset(), getPayloadSize());
    }

    @Override
    public void assertValid() throws Exception {
    }
}
