/*
 * Wraps an NMEA sentence held in a range of a byte array, without copying it, and checks its XOR
 * checksum. Positions from getChecksumIndex are relative to the range start, and the instance
 * methods add offset back before indexing the array. assertValid requires a leading '$' and, when
 * a '*' is present, a matching checksum.
 */
package nl.zendefen.core.parsing.frames;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.utils.Hex;

public class NMEAFrame implements IFrame {
	private static final String logtag = NMEAFrame.class.getSimpleName();
	private byte[] stringBytes;
	private int offset = -1;
	private int maxlen = 0;
/**
 * Calculate a NMEA checksum of a sequence of bytes
 */
	public static byte  calculateChecksum(byte[] buffer, int offset, int maxlen) {
		Objects.requireNonNull(buffer, "Cannot calculate NMEA checksum for null data!");
		if (maxlen < 0) {
			throw new IllegalArgumentException("Maximum length must be equal to or greater than zero!");
		}
		// XORs each byte in the range, so a zero length returns 0; for example 'A' (0x41) and 'B'
		// (0x42) give 0x03.
		byte checksum = 0;
		int end = maxlen + offset;
		for (int i = offset; i < end; i++) {
			checksum ^= buffer[i];
		}
		return checksum;
	}
	public NMEAFrame(byte[] buffer, int offset, int maxlen) {
		stringBytes = Objects.requireNonNull(buffer,
				"Cannot create NMEAFrame from null byte array!");
		// A negative maxlen selects everything from offset to the end of the array.
		if (maxlen < 0) {
			maxlen = buffer.length - offset;
		}
		if (offset + maxlen > buffer.length) {
			throw new IllegalArgumentException("Offset and maxlen parameters result in out-of-bounds array index!");
		}
		this.offset = offset;
		this.maxlen = maxlen;
	}
	public NMEAFrame(byte[] buffer) {
		this(buffer, 0, Objects.requireNonNull(buffer).length);
	}
	public NMEAFrame(String nmeasentence) {
		this(Objects.requireNonNull(nmeasentence,
				"Cannot create NMEAFrame from null NMEA sentence!").getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String getFrameType() {
		return "NMEA";
	}

	@Override
	public int getFrameLengthBytes() {
		return maxlen;
	}

	/**
	 * Decode the contents of this NMEA sentence as a Java String.
	 * Assumes that the NMEA sentence is in UTF-8 or ASCII; will mangle text otherwise!
	 *
	 * @return the NMEA sentence as a String.
	 */
	public String decodeString() {
		// Decodes only the wrapped range as UTF-8, not the whole array.
		return new String(this.stringBytes, this.offset, this.maxlen, StandardCharsets.UTF_8);
	}

	/**
	 * Determine the position of the checksum data in this frame, if it has a checksum.
	 *
	 * @return the index the checksum starts.
	 */
	public int getChecksumIndex() {
		for (int i = offset; i < (offset+maxlen); i++) {
			if (stringBytes[i] == '*') {
				// Returns the first '*' relative to offset: a sentence at offset 10 with '*' at
				// array index 15 yields 5, and -1 means there is no '*'.
				return i - offset;
			}
		}
		return -1;
	}

	/**
	 *
	 * @return true if and only if this NMEA sentence has a hex checksum.
	 */
	public boolean hasChecksum() {
		return (getChecksumIndex() >= 0);
	}

	/**
	 * Decode the hexadecimal representation of this sentence's checksum, as a hex string.
	 *
	 * @return the portion of the string that represents the checksum, in hex = the two bytes succeeding
	 * the asterisk in the sentence. Null if the sentence has no checksum.
	 */
	public String getIncludedChecksumHex() {
		int checksumIndex = getChecksumIndex();
		if (checksumIndex < 0) {
			return null;
		}
		// Takes up to two bytes right after the '*', within the frame, as the hex text.
		int available = Math.min(2, maxlen - checksumIndex - 1);
		return new String(this.stringBytes, (checksumIndex + offset + 1), available, StandardCharsets.UTF_8);
	}

	/**
	 * Calculate the checksum of the message, without checking whether a checksum is included.
	 */
	public byte calculateChecksum() {
		// Example: for "$AB*03" at offset 0, start is 1 and the '*' is at 3, so len becomes 2 and
		// the XOR covers 'A' and 'B', giving 0x03. Without a '*', the range runs to the end of the
		// sentence.
		int start = offset + 1; // skip leading $ sign
		int len = getChecksumIndex();
		if (len >= 0) {
			len += offset;
		}
		else {
			len = offset + maxlen;
		}
		len = len - start;
		return calculateChecksum(this.stringBytes, start, len);
	}

	/**
	 * Checks whether the NMEA sentence ends with a checksum,
	 * and whether it matches the message content.
	 * @return true if it has no checksum or if it has a correct checksum.
	 */
	public boolean checksumMatches() {
		String checksum = getIncludedChecksumHex();
		if (checksum == null) {
			return true;
		}
		if (checksum.length() != 2) {
			return false;
		}
		// Compares with the first byte that Hex.decodeHex returns for the two hex characters.
		return (calculateChecksum() == Hex.decodeHex(checksum)[0]);
	}

	@Override
	public void assertValid() throws Exception {
		// Only the leading byte and the checksum are checked here; the sentence fields are not.
		if (this.stringBytes[this.offset] != '$') {
			throw new Exception("NMEA sentence does not start with $ sign!");
		}
		if (!this.checksumMatches()) {
			throw new Exception("Got NMEA sentence with bad checksum!");
		}
	}

	@Override
	public ByteBuffer getBuffer() {
		return ByteBuffer.wrap(stringBytes, offset, maxlen);
	}

	@Override
	public String toString() {
		return decodeString();
	}

}
