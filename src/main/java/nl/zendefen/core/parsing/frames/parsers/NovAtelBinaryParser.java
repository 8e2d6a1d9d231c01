/*
 * Adapts NovAtelBinaryFrame to IFrameParser. The preamble and the decoding both come from that
 * frame class; this parser adds only its type name and a 32-byte minimum frame size.
 */
package nl.zendefen.core.parsing.frames.parsers;

import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.IFrameParser;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.frames.NovAtelBinaryFrame;

public class NovAtelBinaryParser implements IFrameParser {
    @Override
    public String getFrameType() {
        return NovAtelBinaryFrame.FRAMETYPE;
    }

    @Override
    public byte[] getPreamble() {
        return NovAtelBinaryFrame.PREAMBLE;
    }

    @Override
    public IFrame decodeFrame(byte[] src, int offset, int maxlen) throws FrameParserException {
        return new NovAtelBinaryFrame(src, offset, maxlen);
    }

    @Override
    public int getMinimalFrameSize() {
        return NovAtelBinaryFrame.MINIMAL_FRAME_SIZE;
    }
}
