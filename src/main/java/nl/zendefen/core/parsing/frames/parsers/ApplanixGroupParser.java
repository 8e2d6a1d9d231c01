/*
 * Adapts ApplanixFrame to the IFrameParser contract for frames that start with the group preamble.
 * It reports a 12-byte minimum and passes the source range straight to the ApplanixFrame
 * constructor, which does all checking and decoding.
 */
package nl.zendefen.core.parsing.frames.parsers;

import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.IFrameParser;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.frames.ApplanixFrame;

public class ApplanixGroupParser implements IFrameParser {
    @Override
    public String getFrameType() {
        return ApplanixFrame.FRAMETYPE;
    }

    @Override
    public int getMinimalFrameSize() {
        return ApplanixFrame.MINIMAL_FRAME_SIZE;
    }

    @Override
    public byte[] getPreamble() {
        return ApplanixFrame.PREAMBLE_GROUP;
    }

    @Override
    public IFrame decodeFrame(byte[] src, int offset, int maxlen) throws FrameParserException {
        return new ApplanixFrame(src, offset, maxlen);
    }
}
