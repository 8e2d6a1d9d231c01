/*
 * Reports a frame cut short, keeping how many bytes were available and how many the parser needed.
 */
package nl.zendefen.core.parsing.exceptions;

import java.util.Objects;

public class IncompleteFrameException extends FrameParserException {
    public final int bytesNeeded;
    public final int bytesLeft;

    /**
     * Watch the argument order: bytes left comes before bytes needed, the reverse of how the
     * message words them.
     */
    public IncompleteFrameException(String frametype, int bytes_left, int bytes_needed) {
        super(frametype, "Got incomplete frame while parsing a " + Objects.requireNonNull(frametype)
                + " frame! Expected to read at least " + bytes_needed + " bytes, got " + bytes_left + " instead!");
        bytesLeft = bytes_left;
        bytesNeeded = bytes_needed;
    }
}
