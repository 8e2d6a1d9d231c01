/*
 * Holds a NovAtel ASCII message as a range of the caller's array, decoded into text once and
 * parsed into a NovatelASCIIMessage in the constructor. The getters return those cached results,
 * and getBuffer wraps the original bytes without copying them.
 */
package nl.zendefen.core.parsing.frames;

import java.nio.ByteBuffer;
import java.util.Objects;

import nl.zendefen.core.gps.novatel.messages.ascii.NovatelASCIIMessage;
import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.exceptions.FrameParserException;

public class NovatelASCIIFrame implements IFrame {
    public static final String FRAMETYPE = "NovAtelASCIIMessage";

    private final byte[] data;
    private final int offset;
    private final int length;
    private final String decoded_text;
    private final NovatelASCIIMessage decoded_wrapper;

    public NovatelASCIIFrame(byte[] buffer, int offset, int len) throws FrameParserException {
        this.data = Objects.requireNonNull(buffer);
        // Do fail-fast validation on the length
        if (len > (buffer.length - offset)) {
            throw new IllegalArgumentException("Index/Length out of range!");
        }
        this.offset = offset;
        this.length = len;
        // No charset is given, so the platform default charset decodes these bytes.
        this.decoded_text = new String(this.data, this.offset, this.length);
        this.decoded_wrapper = NovatelASCIIMessage.parse(this.decoded_text, true);
    }

    @Override
    public String getFrameType() {
        return FRAMETYPE;
    }

    @Override
    public int getFrameLengthBytes() {
        return this.length;
    }

    @Override
    public void assertValid() throws Exception {
    }

    @Override
    public ByteBuffer getBuffer() {
        return ByteBuffer.wrap(this.data, this.offset, this.length);
    }

    public String getASCII() {
        return this.decoded_text;
    }

    @Override
    public String toString() {
        return this.decoded_text;
    }

    public NovatelASCIIMessage getMessage() {
        return this.decoded_wrapper;
    }
}
