/*
 * Reports that a buffer did not start with the bytes a frame type expects. The detailed
 * constructor puts the expected and actual bytes into the message in hex and keeps them for
 * callers. The short constructor records none, so both getters then return null.
 */
package nl.zendefen.core.parsing.exceptions;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Objects;

import nl.zendefen.core.utils.Hex;

public class PreambleMismatchException extends FrameParserException {
    private final byte[] preamble_expected;
    private final byte[] preamble_buffer;
    private final int preamble_buffer_length, preamble_buffer_offset;

    public PreambleMismatchException(String frametype) {
        super(frametype, "Preamble mismatch for frame type: " + Objects.requireNonNull(frametype));
        preamble_expected = null;
        preamble_buffer = null;
        preamble_buffer_length = 0;
        // A null buffer with offset -1 marks that no actual bytes were recorded.
        preamble_buffer_offset = -1;
    }

    public PreambleMismatchException(String frametype, byte[] preamble_expected, byte[] preamble_buffer,
                                     int preamble_buffer_offset, int preamble_buffer_length) {
        super(frametype, String.format(Locale.ROOT, "Expected %s preamble %s, but got %s", Objects.requireNonNull(frametype),
                Hex.bytesToHex(preamble_expected), Hex.bytesToHex(preamble_buffer, preamble_buffer_offset, preamble_buffer_length)));
        this.preamble_expected = preamble_expected;
        this.preamble_buffer = preamble_buffer;
        this.preamble_buffer_offset = preamble_buffer_offset;
        this.preamble_buffer_length = preamble_buffer_length;
    }

    public byte[] getExpectedPreamble() {
        return this.preamble_expected;
    }

    public ByteBuffer getActualPreamble() {
        if (this.preamble_buffer == null) return null;
        // The result shares the stored array, and its position starts at the stored offset rather
        // than zero.
        return ByteBuffer.wrap(this.preamble_buffer, this.preamble_buffer_offset, this.preamble_buffer_length);
    }
}
