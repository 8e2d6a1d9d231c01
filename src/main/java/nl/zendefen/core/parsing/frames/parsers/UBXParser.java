/*
 * Checks that a UBX frame can start at startOffset with at least the 8-byte minimum available,
 * then hands the framing and decoding to UBXDecoder.decodeSingle.
 */
package nl.zendefen.core.parsing.frames.parsers;

import java.util.Objects;

import nl.zendefen.core.gps.ubx.protocol.UBXDecoder;
import nl.zendefen.core.gps.ubx.protocol.UBXFrame;
import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.IFrameParser;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;

public class UBXParser implements IFrameParser {
    public static final String frameType = "UBX";

    @Override
    public String getFrameType() {
        return frameType;
    }

    @Override
    public byte[] getPreamble() {
        return UBXFrame.ubx_frame_preamble;
    }

    @Override
    public int getMinimalFrameSize() {
        return UBXFrame.HEADERS_SIZE;
    }

    @Override
    public IFrame decodeFrame(byte[] data, int startOffset, int maxLen) throws FrameParserException {
        Objects.requireNonNull(data, "Cannot parse UBX frame from null byte array!");

        if (startOffset >= data.length) {
            throw new IllegalArgumentException("Startoffset must be lower than data.length!");
        }

        // A negative maxLen means the rest of the array: for a 100-byte array and startOffset 40
        // it becomes 60.
        if (maxLen < 0) {
            maxLen = data.length - startOffset;
        }

        int min_size = getMinimalFrameSize();
        if (maxLen < min_size) {
            throw new IncompleteFrameException(frameType, maxLen, min_size);
        }

        // Only data and startOffset are passed on, so maxLen limits nothing beyond the
        // minimum-size check above.
        return UBXDecoder.decodeSingle(data, startOffset);
    }
}
