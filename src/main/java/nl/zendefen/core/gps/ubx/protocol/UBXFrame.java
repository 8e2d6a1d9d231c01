/*
 * Represents one UBX frame: two preamble bytes, class, message ID, a little-endian 16-bit payload
 * length, the payload, and two checksum bytes, eight bytes of framing in all. A frame is built
 * either by parsing a byte array, which copies out the payload and received checksum without
 * checking it, or from class, ID and payload, which computes the checksum. assertValid compares
 * the stored checksum with one recomputed over class, ID, length and payload. calculateChecksum
 * and getBuffer both serialize the frame through getBufferEmptyChecksum.
 */
package nl.zendefen.core.gps.ubx.protocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Objects;

import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.exceptions.CorruptFrameException;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.parsing.exceptions.PreambleMismatchException;
import nl.zendefen.core.utils.Binary;

/**
 * uBlox UBX frame representation
 */
public class UBXFrame implements IFrame {
    /**
     * The number of bytes used by headers (fields other than the payload)
     */
    public static final int HEADERS_SIZE = 8;
    /**
     * Identifier for the frame type
     */
    public static final String frameType = "UBX";
    /**
     * The first two bytes of the UBX frames that identify those.
     */
    public static final byte[] ubx_frame_preamble = {(byte)0xb5, (byte)0x62};
    /**
     * The message class identifier, uniquely identifying the major message group this message belongs to.
     */
    private byte ubx_class;
    /**
     * An identifier that identifies this specific message within its class.
     */
    private byte ubx_msg_id;
    /**
     * The internal payload of the UBX frame.
     */
    protected byte[] ubx_payload;
    /**
     * The checksum bytes that allow verification of message integrity.
     */
    protected byte[] ubx_checksum;

    /**
     * Calculate the checksum bytes used for transmitting a UBX message
     *
     * @param bytes  data containing bytes
     * @param offset offset into the bytes array
     * @param length the number of bytes to include in the checksum calculation
     * @return the checksum bytes
     */
    public static byte[] calculateChecksum(byte[] bytes, int offset, int length) {
        // requireNonNull throws NullPointerException for a null array. The comparison ensures
        // offset+length does not run past the array end.
        if (Objects.requireNonNull(bytes).length - offset < length) {
            throw new IllegalArgumentException("Offset and length parameters result in out of bounds array indexation!");
        }
        // This is the 8-bit Fletcher sum. Both sums are bytes, so each addition wraps modulo 256.
        // Example: input 0x01,0x02 gives CK_A 1 then 3 and CK_B 1 then 4, returning {0x03, 0x04}.
        byte CK_A = 0, CK_B = 0;
        for (int i = 0; i < length; i++) {
            CK_A = (byte) (CK_A + bytes[i + offset]);
            // CK_B adds the running CK_A after each byte, which makes the result depend on byte
            // order as well as byte values.
            CK_B = (byte) (CK_B + CK_A);
        }
        return new byte[]{CK_A, CK_B};
    }

    /**
     * Decode a UBX frame from bytes into its component pieces
     * Checks there are enough bytes available, preamble is followed, and data fields make sense.
     * But does not actually verify the checksum.
     *  
     * @param bytes     bytes to be decoded
     * @param offset    the offset into the packet to be decoded
     * @throws FrameParserException if there are too few bytes or the preamble does not match
     */
    private void decodeFromBytes(byte[] bytes, int offset) throws FrameParserException {
        if (bytes == null) {
            throw new NullPointerException("Cannot decode UBX frame from null byte array!");
        }
        int available = bytes.length - offset;
        // Fewer than eight bytes cannot hold even an empty-payload frame. The exception reports
        // how many bytes were available and how many were needed.
        if (available < HEADERS_SIZE) {
            throw new IncompleteFrameException(frameType, available, HEADERS_SIZE);
        }
        // Check preamble
        if (bytes[offset++] != ubx_frame_preamble[0] ||
            bytes[offset++] != ubx_frame_preamble[1]) {
            throw new PreambleMismatchException(frameType);
        }
        // Get other headers
        ubx_class = bytes[offset++];
        ubx_msg_id = bytes[offset++];
        // The length sits right after the class and ID bytes and is read little-endian. Example:
        // 0x10 0x00 gives 16.
        int payloadLength = Binary.readUInt16LE(bytes, offset);
        offset += 2;
        // available was measured from the frame start and is not reduced by the header reads, so
        // the comparison is against the whole frame. Example: a 16-byte payload needs 24 bytes,
        // and 23 throws IncompleteFrameException reporting 24.
        if (payloadLength + HEADERS_SIZE > available) {
            throw new IncompleteFrameException(frameType, available, payloadLength + HEADERS_SIZE);
        }
        // Fill payload and checksum
        ubx_payload = Arrays.copyOfRange(bytes, offset, offset + payloadLength);
        offset += payloadLength;
        // The received checksum is stored but not verified here. Callers must call assertValid, as
        // UBXDecoder.decodeSingle does.
        ubx_checksum = Arrays.copyOfRange(bytes, offset, offset + 2);
    }

    /**
     * Encode the six bytes at the start of a UBX frame
     *
     * @param target   the byte buffer to write to
     * @param offset   the offset into the byte buffer
     * @param msgClass the message class id of this frame
     * @param msgId    the message id of this frame
     * @param payloadLength the number of bytes in the payload
     */
    protected static void encodeStartHeader(byte[] target, int offset, byte msgClass, byte msgId, int payloadLength) {
        Objects.requireNonNull(target);
        // The six bytes are preamble, class, ID and the two-byte length. The payload and checksum
        // are left for the caller to write after them.
        if (6 > (target.length - offset)) {
            throw new IllegalArgumentException("Need at least six bytes in buffer to encode UBX start headers");
        }
        target[offset] = ubx_frame_preamble[0];
        target[offset + 1] = ubx_frame_preamble[1];
        target[offset + 2] = msgClass;
        target[offset + 3] = msgId;
        // The length goes in the two bytes after the message ID, where decodeFromBytes reads it
        // with readUInt16LE.
        Binary.encodeUInt16LE(target, offset + 4, payloadLength);
    }

    /**
     * Constructs UBXFrame from byte array.
     * @param bytes byte array from which to decode
     * @param offset offset in byte array to start decoding frame
     * @throws FrameParserException if buffer is incomplete or is not a valid UBX frame
     */
    public UBXFrame(byte[] bytes, int offset) throws FrameParserException {
        // A frame parsed this way is not checksum-checked, so it may hold a mismatched checksum
        // until assertValid is called.
        decodeFromBytes(bytes, offset);
    }

    /**
     * Constructs UBXFrame from specific contents.
     * Any subclasses should use this constructor.
     * @param ubx_class the message class id of the encoded frame
     * @param ubx_msg_id the message id of the the encoded frame
     * @param ubx_payload the payload bytes of the encoded frame
     */
    public UBXFrame(byte ubx_class, byte ubx_msg_id, byte[] ubx_payload) {
        this.ubx_class = ubx_class;
        this.ubx_msg_id = ubx_msg_id;
        this.ubx_payload = ubx_payload;
        // The checksum is computed from the fields just set. The payload array is stored without
        // copying, so changing it afterwards leaves ubx_checksum stale and assertValid would then
        // throw.
        this.ubx_checksum = this.calculateChecksum();
    }
    
    /**
     * Get the message class ID of the frame, as found in raw UBX message bytes
     *
     * @return the message class ID
     */
    public short getMessageClassId() {
        // The class byte is read through readUInt8 into a short, which MessageClassId.fromByte
        // matches against its values.
        return Binary.readUInt8(ubx_class);
    }

    /**
     * Get the message class of the frame
     *
     * @return the message class
     */
    public MessageClassId getMessageClass() {
        return MessageClassId.fromByte(this.getMessageClassId());
    }

    /**
     * Get the message ID of the frame, as found in raw UBX message bytes
     *
     * @return the message ID
     */
    public short getMessageId() {
        return Binary.readUInt8(ubx_msg_id);
    }

    /**
     * Get the message payload of the frame
     *
     * @return the message payload
     */
    public byte[] getPayload() {
        return this.ubx_payload;
    }

    /**
     * Get the two raw byte checksum values of the frame, as found in raw UBX message bytes
     *
     * @return the raw byte checksum values
     */
    public byte[] getChecksumBytes() {
        return this.ubx_checksum;
    }

    /**
     * Get frame type
     * @return frame type identifier
     */
    @Override
    public String getFrameType() {
        return frameType;
    }

    /**
     * Get the total length (in bytes) of the frame
     * @return number of frame bytes
     */
    @Override
    public int getFrameLengthBytes() {
        // The length is the payload plus eight framing bytes. Example: a 92-byte payload gives
        // 100.
        return ubx_payload.length + HEADERS_SIZE;
    }

    /**
     * Verify the expected checksum bytes against the contained message payload
     *
     * @throws FrameParserException if the checksums do not match
     */
    @Override
    public void assertValid() throws FrameParserException {
        // The length field is rebuilt from the payload size rather than stored. It matches the
        // received one because decodeFromBytes copied exactly that many payload bytes.
        byte[] calcCheckSum = this.calculateChecksum();
        // On a mismatch, the exception carries both checksums read as little-endian 16-bit values,
        // received first and calculated second.
        if (calcCheckSum[0] != ubx_checksum[0] || calcCheckSum[1] != ubx_checksum[1]) {
            throw new CorruptFrameException(UBXFrame.frameType,
                    Binary.readUInt16LE(this.ubx_checksum, 0),
                    Binary.readUInt16LE(calcCheckSum,0));
        }
    }

    /**
     * Get the UBX Frame within a {@code byte[]} array representation
     * with empty checksum bytes, for computation purposes.
     *
     * @return the {@code byte[]} array representation
     */
    private ByteBuffer getBufferEmptyChecksum() {
        // The buffer is sized to the whole frame. Little-endian order makes putShort write the
        // length low byte first, the layout decodeFromBytes reads.
        ByteBuffer frame = ByteBuffer.allocate(this.getFrameLengthBytes());
        frame.order(ByteOrder.LITTLE_ENDIAN);
        frame.put(ubx_frame_preamble);
        frame.put(ubx_class);
        frame.put(ubx_msg_id);
        // The cast keeps the low 16 bits of the payload length, which fits the two-byte length
        // field.
        frame.putShort((short)ubx_payload.length);
        frame.put(ubx_payload);
        // Add empty checksum bytes for computation
        frame.put(new byte[]{0, 0});
        ((Buffer) frame).position(0);
        // Position is reset to 0 so reads start at the preamble. ByteBuffer.allocate gives an
        // array-backed buffer, which getBuffer relies on when it calls array().
        return frame;
    }

    /**
     * Converts a {@code ByteBuffer} to a Java Byte Array
     *
     * @param bb {@code ByteBuffer} to be converted
     * @return corresponding Java Byte Array
     */
    private static byte[] byteBuffToArr(ByteBuffer bb)
    {
        // For an array-backed buffer the backing array is returned as is, not copied. For a buffer
        // from allocate that array is exactly the whole frame.
        if (Objects.requireNonNull(bb).hasArray()) {
            return bb.array();
        }
        else {
            // Otherwise this copies capacity bytes, starting from position 0.
            byte[] arr = new byte[bb.capacity()];
            ((Buffer) bb).position(0);
            bb.get(arr);
            return arr;
        }
    }

    /**
     * Calculate the checksum of the frame
     *
     * @return the calculated checksum bytes
     */
    public byte[] calculateChecksum() {
        byte[] bArray = byteBuffToArr(this.getBufferEmptyChecksum());
        // The span skips the two preamble bytes and leaves out the two zeroed checksum slots.
        // Example: a 4-byte payload gives a 12-byte array, and the sum covers indices 2 to 9
        // (class, ID, length, payload).
        return calculateChecksum(bArray, 2, bArray.length - 4);
    }

    /**
     * Get a buffer with the contents of this frame
     * @return the UBX frame buffer
     */
    @Override
    public ByteBuffer getBuffer() {
        // The checksum is recomputed rather than taken from ubx_checksum, so a parsed frame with a
        // bad checksum is serialized with the correct one.
        ByteBuffer bb = this.getBufferEmptyChecksum();
        // Compute checksum and set in buffer
        byte[] bArray = Objects.requireNonNull(bb.array());
        // This uses the same span as calculateChecksum(): everything between the preamble and the
        // checksum slots.
        byte[] checkSum_bArray = calculateChecksum(bArray,2,bArray.length-4);
        // The checksum is written straight into the backing array that the buffer shares, so the
        // returned buffer holds it at position 0 without another put.
        bArray[bArray.length-2] = checkSum_bArray[0];
        bArray[bArray.length-1] = checkSum_bArray[1];
        return bb;
    }
}
