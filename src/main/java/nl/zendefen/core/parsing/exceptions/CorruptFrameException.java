/*
 * Signals a frame whose check value did not match, keeping both values as public fields; the
 * message prints them in hex without padding, so 0 and 0x1a2b appear as 0 and 1a2b.
 */
package nl.zendefen.core.parsing.exceptions;

import java.util.Objects;

public class CorruptFrameException extends FrameParserException {
    public final int expectedChecksum;
    public final int receivedChecksum;

    public CorruptFrameException(String frametype, int expected_checksum, int received_checksum) {
        super(frametype, "Got corrupt " + Objects.requireNonNull(frametype) + " frame! Expected checksum: "
                + Integer.toHexString(expected_checksum) + ", got: " + Integer.toHexString(received_checksum));
        expectedChecksum = expected_checksum;
        receivedChecksum = received_checksum;
    }
}
