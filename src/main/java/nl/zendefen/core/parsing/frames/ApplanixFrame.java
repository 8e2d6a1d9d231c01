/*
 * Parses and builds Applanix binary frames, laid out as a four-byte preamble ($GRP for groups,
 * $MSG for messages), a two-byte ID, a two-byte length, the payload, a two-byte checksum and the
 * $# terminator. The constructors decode a frame from an array, copying the preamble, ID, payload
 * and checksum into fields, so the object does not depend on the source array afterwards.
 * getBuffer rebuilds the frame bytes from those fields, and assertValid checks the checksum over
 * that rebuild. encodeMessage goes the other way, building a control message whose 16-bit word sum
 * is zero.
 */
package nl.zendefen.core.parsing.frames;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.exceptions.CorruptFrameException;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.parsing.exceptions.PreambleMismatchException;
import nl.zendefen.core.utils.Binary;

public class ApplanixFrame implements IFrame {
    public static final String FRAMETYPE = "ApplanixGroup";

    /**
     * The header is preamble (4), ID (2) and length (2), and the trailer is checksum (2) and
     * terminator (2), so the smallest frame is 12 bytes with an empty payload.
     */
    public static final int HEADERS_SIZE = 8;
    public static final int TRAILER_SIZE = 4;
    public static final int MINIMAL_FRAME_SIZE = HEADERS_SIZE + TRAILER_SIZE;

    public static final byte[] PREAMBLE_GROUP = "$GRP".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] PREAMBLE_MESSAGE = "$MSG".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] TERMINATOR = "$#".getBytes(StandardCharsets.US_ASCII);

    private int id;
    private byte[] payload;
    private int checksum;
    private final byte[] preamble = new byte[4];

    /**
     * Decode an Applanix frame from a byte array, checking validity.
     *
     * @param buff    (required) Byte array to parse a frame from.
     * @param offset (required) Index in array where parsing should start.
     * @param len    (required) Maximum length of the frame.
     * @throws FrameParserException If a valid frame could not be parsed.
     */
    public ApplanixFrame(byte[] buff, int offset, int len) throws FrameParserException {
        this.decodeFromBytes(buff, offset, len);
    }

    /**
     * Decode an Applanix frame from a byte array, checking validity.
     *
     * @param buff    (required) Byte array to parse a frame from.
     * @param offset (required) Index in array where parsing should start.
     * @throws FrameParserException If a valid frame could not be parsed.
     */
    public ApplanixFrame(byte[] buff, int offset) throws FrameParserException {
        this(buff, offset, (buff == null) ? 0 : (buff.length - offset));
    }

    public boolean isGroup() {
        // Only the fourth byte is compared: decoding accepts only $GRP or $MSG, whose fourth bytes
        // differ ('P' and 'G'), so this byte alone tells them apart.
        return (preamble[3] == PREAMBLE_GROUP[3]);
    }

    public boolean isMessage() {
        return !isGroup();
    }

    public int getId() {
        return id;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getChecksum() {
        return checksum;
    }

    /**
     * Calculate the remainder of the 16-bit complement sum of the frame data.
     * When the frame includes its checksum at the end, this will produce 0.
     * See the Applanix binary format description for details.
     *
     * @param buff   (required) Byte array to parse a frame from.
     * @param offset (required) Index in the array of the beginning of the frame content.
     * @param len    (required) Maximum length to read.
     * @return An integer between 0 and 65535 representing the 16-bit remainder of the checksum.
     */
    public static int calculateChecksumRemainder(final byte[] buff, int offset, int len) {
        // Adds every two-byte word, as read by Binary.readUInt16LE, and keeps the low 16 bits, so
        // carries are dropped; the words 0xFFFF and 0x0002 sum to 0x10001, which gives 0x0001.
        Objects.requireNonNull(buff);
        if (buff.length - offset < len) {
            throw new IllegalArgumentException("Offset and length parameters result in out of bounds array indexation!");
        }
        if (len % 2 != 0) {
            throw new IllegalArgumentException("Applanix frames consist of whole 16 bit words, so the length must be even!");
        }
        int sum = 0;
        int i = 0;
        while (i < len) {
            sum += Binary.readUInt16LE(buff, offset + i);
            i += 2;
        }
        // Masking once at the end gives the same result as masking after each step, because int
        // addition wraps modulo 2^32, a multiple of 2^16.
        sum       &= 0x0000FFFF;
        return sum;
    }

    /**
     * Encode an Applanix control payload to bytes, with the appropriate envelope
     * (preamble, ID, length, trailer) and computed checksum.
     *
     * @param id             (required) The Applanix message or group ID number.
     * @param payload        (required) Byte array containing the control payload.
     * @param sequenceNumber Sequence number to assign to this control message.
     * @return A byte array containing the Applanix control frame, including checksum.
     */
    public static byte[] encodeMessage(int id, final byte[] payload, int sequenceNumber) {
        // The first two payload bytes are copied and then overwritten by sequenceNumber at index
        // 8, so their value never reaches the output.
        Objects.requireNonNull(payload);
        // The control payload starts with the two byte sequence number.
        if (payload.length < 2) {
            throw new IllegalArgumentException("An Applanix control payload starts with a two byte transaction number!");
        }
        if (payload.length % 2 != 0) {
            throw new IllegalArgumentException("Applanix frames consist of whole 16 bit words, so the payload length must be even!");
        }
        // Example: a 4-byte payload gives a 16-byte message with length field 8, the checksum at
        // bytes 12-13 and the terminator at 14-15.
        final int message_length = payload.length + MINIMAL_FRAME_SIZE;
        final byte[] message = new byte[message_length];
        // Preamble
        System.arraycopy(PREAMBLE_MESSAGE, 0, message, 0, PREAMBLE_MESSAGE.length);
        // ID
        Binary.encodeUInt16LE(message, 4, id);
        // Length
        Binary.encodeUInt16LE(message, 6, payload.length + 4);
        // Payload
        System.arraycopy(payload, 0, message, 8, payload.length);
        // Sequence number
        Binary.encodeUInt16LE(message, 8, sequenceNumber);
        // Terminator
        message[HEADERS_SIZE+payload.length + 2] = TERMINATOR[0];
        message[HEADERS_SIZE+payload.length + 3] = TERMINATOR[1];
        // Checksum
        // The value to write to ensure that the checksum has high 16 bits equal to zero
        // is also the two's complement (= negation)
        int complement = calculateChecksumRemainder(message, 0, message_length);
        // Writing the 16-bit negation makes the whole-frame sum zero: a sum of 0x1234 gives
        // 0xEDCC, and 0x1234 + 0xEDCC = 0x10000, which masks to 0. A zero sum stays zero, because
        // its negation also masks to 0.
        if (complement != 0) {
            // Manually calculate the two's complement, let Java take care of the sign during encoding
            complement = ((~complement) + 1);
            // Only take the lower 16 bits
            complement &= 0x0000FFFF;
        }
        Binary.encodeUInt16LE(message, HEADERS_SIZE+payload.length, complement);
        return message;
    }

    /**
     * The caller must ensure preamble.length bytes exist from offset; decodeFromBytes does so by
     * checking the 12-byte minimum first.
     */
    private static boolean matchesPreamble(byte[] buff, int offset, byte[] preamble) {
        for (int i = 0; i < preamble.length; i++) {
            if (buff[offset+i] != preamble[i]) return false;
        }
        return true;
    }

    /**
     * Decode an Applanix frame from a byte array, checking validity.
     * This method does not verify the checksum!
     *
     * @param buff   (required) Byte array to parse a frame from.
     * @param offset (required) Index in the array of the beginning of the frame content.
     * @param len    (required) Maximum length to read.
     * @throws FrameParserException If a valid frame could not be parsed.
     */
    private void decodeFromBytes(byte[] buff, int offset, int len) throws FrameParserException {
        // The checks run in order: at least 12 bytes, a known preamble, a length field of at least
        // 4, the whole frame present, then the terminator; each failure throws before any later
        // field is read.
        if (buff == null) {
            throw new NullPointerException("Cannot decode Applanix frame from null byte array!");
        }
        // len is clamped to what the array holds past offset, so a len larger than the array is
        // not an error by itself.
        len = Math.min(len, buff.length - offset);
        if (len < MINIMAL_FRAME_SIZE) {
            throw new IncompleteFrameException(FRAMETYPE, len, MINIMAL_FRAME_SIZE);
        }
        // Determine whether the frame is a group or message and copy first bytes into this.preamble
        final boolean is_group = matchesPreamble(buff, offset, PREAMBLE_GROUP);
        final boolean is_message = matchesPreamble(buff, offset, PREAMBLE_MESSAGE);
        if (!is_group && !is_message) {
            // The first four buffer bytes are reported as the actual preamble, with the group
            // preamble as the expected value.
            throw new PreambleMismatchException(FRAMETYPE, PREAMBLE_GROUP, buff, offset, PREAMBLE_GROUP.length);
        }
        System.arraycopy(buff, offset, this.preamble, 0, this.preamble.length);

        this.id = Binary.readUInt16LE(buff, offset + 4);
        // The length field counts the payload plus the 4-byte trailer but not the 8-byte header,
        // so a value below 4 cannot hold a trailer.
        final int payload_len = Binary.readUInt16LE(buff, offset + 6);
        if (payload_len < TRAILER_SIZE) {
            throw new CorruptFrameException(FRAMETYPE, TRAILER_SIZE, payload_len);
        }
        // Example: a length field of 10 gives an 18-byte frame, with a 6-byte payload at offset+8,
        // the checksum at offset+14 and the terminator at offset+16.
        final int frame_len = HEADERS_SIZE + payload_len;
        if (frame_len > len) {
            throw new IncompleteFrameException(FRAMETYPE, len, frame_len);
        }
        this.payload = Arrays.copyOfRange(buff, offset + HEADERS_SIZE, (offset+HEADERS_SIZE+payload_len-TRAILER_SIZE));
        this.checksum = Binary.readUInt16LE(buff, offset+HEADERS_SIZE+payload_len-TRAILER_SIZE);
        if (buff[offset+HEADERS_SIZE+payload_len-2] != TERMINATOR[0] || buff[offset+HEADERS_SIZE+payload_len-1] != TERMINATOR[1]) {
            // A terminator mismatch also raises CorruptFrameException, with the expected and the
            // found terminator bytes as its two values.
            throw new CorruptFrameException(FRAMETYPE, Binary.readUInt16LE(TERMINATOR, 0),
                    Binary.readUInt16LE(buff, offset+HEADERS_SIZE+payload_len-2));
        }
    }

    @Override
    public String getFrameType() {
        return FRAMETYPE;
    }

    @Override
    public int getFrameLengthBytes() {
        // Recomputed from the payload size, this equals the decoded frame_len, which is 12 plus
        // the payload length.
        return MINIMAL_FRAME_SIZE + payload.length;
    }

    @Override
    public void assertValid() throws FrameParserException {
        // Sums the rebuilt bytes including the stored checksum, so a correct frame gives 0 and any
        // other remainder is reported as the received value.
        byte[] frameBytes = Binary.byteBuffToArray(getBuffer());
        int remainder = calculateChecksumRemainder(frameBytes, 0, frameBytes.length);
        if (remainder != 0) throw new CorruptFrameException(FRAMETYPE, 0, remainder);
    }

    @Override
    public ByteBuffer getBuffer() {
        ByteBuffer bb = ByteBuffer.allocate(getFrameLengthBytes());
        // Multi-byte fields are written little-endian, the same order as the LE reads used while
        // decoding.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(preamble);
        bb.putShort((short) id);
        bb.putShort((short) (payload.length + TRAILER_SIZE));
        bb.put(payload);
        bb.putShort((short) checksum);
        bb.put(TERMINATOR);
        ((Buffer) bb).position(0);
        return bb;
    }
}
