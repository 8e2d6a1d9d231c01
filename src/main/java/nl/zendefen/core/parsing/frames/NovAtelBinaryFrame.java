/*
 * Reads a NovAtel binary log frame in place. The constructor checks the three-byte preamble and
 * that the buffer holds the header, the body and a 4-byte checksum, then keeps a reference to the
 * caller's array and the offset. Every getter decodes its field from that array at call time using
 * the OFFSET_ constants, so later changes to the array change what the frame reports. The header
 * length byte at offset 3 and the body length at offset 8 together fix where the body and checksum
 * sit. MessageType unpacks the bit fields of the message type byte.
 */
package nl.zendefen.core.parsing.frames;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Objects;

import nl.zendefen.core.gps.Constants;
import nl.zendefen.core.gps.novatel.bitfields.ReceiverStatus;
import nl.zendefen.core.gps.novatel.enums.MessageID;
import nl.zendefen.core.gps.novatel.enums.TimeStatus;
import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.parsing.exceptions.PreambleMismatchException;
import nl.zendefen.core.timing.UtcTime;
import nl.zendefen.core.utils.Binary;
import nl.zendefen.core.utils.Hex;

public class NovAtelBinaryFrame implements IFrame {
    public static final String FRAMETYPE = "NovAtelBinary";

    public static final int OFFSET_PREAMBLE = 0;
    public static final int OFFSET_HEADER_LENGTH = 3;
    public static final int OFFSET_MESSAGE_ID = 4;
    public static final int OFFSET_MESSAGE_TYPE = 6;
    public static final int OFFSET_PORT_ADDRESS = 7;
    public static final int OFFSET_MESSAGE_LENGTH = 8;
    public static final int OFFSET_SEQUENCE = 9;
    public static final int OFFSET_IDLE_TIME = 12;
    public static final int OFFSET_TIME_STATUS = 13;
    public static final int OFFSET_WEEK = 14;
    public static final int OFFSET_MILLIS_OF_WEEK = 16;
    public static final int OFFSET_RECEIVER_STATUS = 20;
    public static final int OFFSET_RESERVED = 24;
    public static final int OFFSET_RECEIVER_SW_VERSION = 26;

    public static final byte[] PREAMBLE = {(byte) 0xAA, 0x44, 0x12};
    /**
     * This is only the lower bound; a frame's real header length comes from the byte at
     * OFFSET_HEADER_LENGTH and may be larger.
     */
    public static final int MINIMAL_FRAME_SIZE = 32; // header (28 bytes) and checksum (4 bytes)

    private final int offset;
    private final byte[] data;
    private final int framelength;

    public NovAtelBinaryFrame(byte[] buffer, int offset, int len) throws FrameParserException {
        Objects.requireNonNull(buffer);
        // The checks run in order: range, the 32-byte minimum (so the header fields read below
        // exist), the preamble, then the full length taken from the header fields.
        if (len > buffer.length - offset) {
            throw new IllegalArgumentException("Length/Offset out of range!");
        }
        if (len < MINIMAL_FRAME_SIZE) {
            throw new IncompleteFrameException(FRAMETYPE, len, MINIMAL_FRAME_SIZE);
        }
        if (buffer[offset] != PREAMBLE[0] ||
            buffer[offset + 1] != PREAMBLE[1] ||
            buffer[offset + 2] != PREAMBLE[2]) {
            throw new PreambleMismatchException(FRAMETYPE);
        }
        this.data = buffer;
        this.offset = offset;
        // We require >= 32 bytes, but the header length can be defined as much longer!
        int expected_length = this.getHeaderLength() + this.getMessageBodyLength() + 4;
        if (len < expected_length) {
            throw new IncompleteFrameException(FRAMETYPE, len, expected_length);
        }
        // Rejects header and body lengths that add up to less than 32, such as a header length
        // byte of 10 with an empty body, which gives 14.
        if (expected_length < MINIMAL_FRAME_SIZE) {
            throw new FrameParserException(FRAMETYPE, "Header length is set incorrectly!");
        }
        this.framelength = expected_length;
    }

    public NovAtelBinaryFrame(byte[] buffer) throws FrameParserException {
        this(buffer, 0, Objects.requireNonNull(buffer).length);
    }

    public short getHeaderLength() {
        // Read as unsigned, so a byte of 0xFF gives 255 rather than -1.
        return Binary.readUInt8(this.data[this.offset + OFFSET_HEADER_LENGTH]);
    }

    public int getMessageIdInt() {
        return Binary.readUInt16LE(this.data, this.offset + OFFSET_MESSAGE_ID);
    }

    public MessageID getMessageID() {
        return MessageID.fromDecimal(getMessageIdInt());
    }

    public MessageType getMessageType() {
        return new MessageType(this.data[this.offset + OFFSET_MESSAGE_TYPE]);
    }

    public short getPortAddressU8() {
        return Binary.readUInt8(this.data[this.offset + OFFSET_PORT_ADDRESS]);
    }

    public int getMessageBodyLength() {
        return Binary.readUInt16LE(this.data, this.offset + OFFSET_MESSAGE_LENGTH);
    }

    public int getSequenceNumber() {
        return Binary.readUInt16LE(this.data, this.offset + OFFSET_SEQUENCE);
    }

    public short getIdleTimeRaw() {
        return Binary.readUInt8(this.data[this.offset + OFFSET_IDLE_TIME]);
    }

    public TimeStatus getTimeStatus() {
        return TimeStatus.fromDecimal(Binary.readUInt8(this.data[this.offset + OFFSET_TIME_STATUS]));
    }

    public int getGPSWeekNumber() {
        return Binary.readUInt16LE(this.data, this.offset + OFFSET_WEEK);
    }

    public long getMillisOfWeek() {
        // Four unsigned bytes, returned as long because values up to 2^32 - 1 do not fit in an
        // int.
        return Binary.readUInt32LE(this.data, this.offset + OFFSET_MILLIS_OF_WEEK);
    }

    public Date getDateTime() {
        // Adds whole weeks of 604800 seconds, in milliseconds, plus the milliseconds into the week
        // to the GPS epoch; week 2 with 1000 ms gives the epoch plus 1209601000 ms. The long constant
        // keeps the product in long, since 2000 weeks in milliseconds would overflow an int.
        long timestamp = Constants.GPS_EPOCH.getTime();
        timestamp += (getGPSWeekNumber() * UtcTime.MILLIS_IN_WEEK);
        timestamp += getMillisOfWeek();
        return new Date(timestamp);
    }

    public int getReceiverSoftwareVersion() {
        return Binary.readUInt16LE(this.data, this.offset + OFFSET_RECEIVER_SW_VERSION);
    }

    public ReceiverStatus getReceiverStatus() {
        return new ReceiverStatus(Binary.readUInt32LE(this.data, this.offset + OFFSET_RECEIVER_STATUS));
    }

    /**
     * Message type byte: measurement source (bits 0-4), format (bits 5-6)
     * and response bit (bit 7).
     */
    public static class MessageType {
        /**
         * Example byte 0xA3: the source is 0xA3 & 0x1F = 3, the format is (0xA3 >> 5) & 3 = 1
         * (ASCII), and bit 7 is set, so it is a response. The masks also strip the sign extension
         * a negative byte gets when shifted.
         */
        public static final int BITOFFSET_MEASUREMENT_SOURCE = 0;
        public static final int BITCOUNT_MEASUREMENT_SOURCE = 5;
        public static final int BITOFFSET_FORMAT = 5;
        public static final int BITCOUNT_FORMAT = 2;
        public static final int BITOFFSET_RESPONSE_BIT = 7;

        private final byte value;

        public MessageType(byte b) {
            this.value = b;
        }

        public byte getMeasurementSource() {
            return (byte) (this.value & 0x1F);
        }

        public MessageType.Format getFormat() {
            // The two-bit mask limits the value to 0-3, and each of these has a Format constant,
            // so fromByte never throws from here.
            return Format.fromByte((byte) ((value >> BITOFFSET_FORMAT) & 0x03));
        }

        public boolean isOriginalMessage() {
            return (((this.value >> BITOFFSET_RESPONSE_BIT) & 0x01) == 0);
        }

        public boolean isResponseMessage() {
            return (((this.value >> BITOFFSET_RESPONSE_BIT) & 0x01) == 1);
        }

        public static enum Format {
            Binary((byte) 0x00),
            ASCII((byte) 0x01),
            ASCIIAbbreviated((byte) 0x02),
            Reserved((byte) 0x03);
            public final byte value;

            Format(byte v) {
                this.value = v;
            }

            public static Format fromByte(byte v) {
                for (Format format : Format.values()) {
                    if (format.value == v) return format;
                }
                throw new IllegalArgumentException("Invalid byte value for NovAtel binary message format identifier!");
            }
        }

        @Override
        public String toString() {
            return "Original/Response: " + ((this.isOriginalMessage()) ? "original" : "response") +
                    "\nMeasurement source: " + this.getMeasurementSource() +
                    "\nFormat: " + this.getFormat().toString();
        }
    }

    @Override
    public String getFrameType() {
        return FRAMETYPE;
    }

    @Override
    public int getFrameLengthBytes() {
        // Recomputed from the header on every call with the same formula the constructor checked.
        return this.getHeaderLength() + this.getMessageBodyLength() + 4;
    }

    @Override
    public void assertValid() throws Exception {
        // no checksum calculation yet!
    }

    @Override
    public ByteBuffer getBuffer() {
        // The wrapped buffer's position is offset, not zero, so callers must read from position to
        // limit.
        return ByteBuffer.wrap(this.data, this.offset, this.getFrameLengthBytes());
    }

    public ByteBuffer getMessageContent() {
        // The body starts right after the header, at offset plus header length, which may exceed
        // 28.
        return ByteBuffer.wrap(this.data, this.offset + this.getHeaderLength(), this.getMessageBodyLength());
    }

    public ByteBuffer getChecksumBytes() {
        // The 4 checksum bytes follow the body and end the frame.
        return ByteBuffer.wrap(this.data, this.offset + this.getHeaderLength() + this.getMessageBodyLength(), 4);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("Binary NovAtel message of length " + this.getFrameLengthBytes());
        MessageType messageType = this.getMessageType();
        Date timestamp = this.getDateTime();
        TimeStatus timeStatus = this.getTimeStatus();
        str.append("\nContent type: " + this.getMessageID() + " (" + this.getMessageIdInt() + ")");
        str.append("\nContent format: ").append(this.getMessageType().toString());
        str.append("\nTimestamp: ").append(timestamp.toString());
        str.append("\nTime status: ").append(timeStatus.toString());
        str.append("\nReceiver status:\n").append(this.getReceiverStatus().toString());
        str.append("\nSequence #: ").append(this.getSequenceNumber());
        str.append("\nBody length: ").append(this.getMessageBodyLength());
        // remaining() equals the body length, because wrap sets the limit to the position plus the
        // given length.
        ByteBuffer body = this.getMessageContent();
        byte[] b = new byte[body.remaining()];
        body.get(b);
        str.append("\nBody: ").append(Hex.bytesToHex(b, 0, b.length));
        return str.toString();
    }
}
