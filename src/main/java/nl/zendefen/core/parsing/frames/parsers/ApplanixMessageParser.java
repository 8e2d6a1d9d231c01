/*
 * Works like the group adapter but selects the message preamble. The 12-byte minimum is reported
 * here, while every range and content check and all decoding are left to the ApplanixFrame
 * constructor.
 */
package nl.zendefen.core.parsing.frames.parsers;

import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.IFrameParser;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.frames.ApplanixFrame;

public class ApplanixMessageParser implements IFrameParser {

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
        return ApplanixFrame.PREAMBLE_MESSAGE;
    }

    @Override
    public IFrame decodeFrame(byte[] src, int offset, int maxlen) throws FrameParserException {
        return new ApplanixFrame(src, offset, maxlen);
    }
}
