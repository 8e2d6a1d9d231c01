/*
 * Base checked exception for frame parsing failures; every instance carries the frame type name of
 * the parser that failed.
 */
package nl.zendefen.core.parsing.exceptions;

public class FrameParserException extends Exception {
    public final String frameType;

    public FrameParserException(String frameType, String message) {
        super(message);
        this.frameType = frameType;
    }

    /**
     * Takes its message from the cause, so the wrapped exception's text surfaces directly.
     */
    public FrameParserException(String frameType, Exception e) {
        super(e.getMessage(), e);
        this.frameType = frameType;
    }
}
