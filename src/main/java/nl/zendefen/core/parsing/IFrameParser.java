/*
 * Decodes one frame type from bytes; the readers use its preamble and minimal size to decide where
 * decodeFrame is tried.
 */
package nl.zendefen.core.parsing;

import nl.zendefen.core.parsing.exceptions.FrameParserException;

public interface IFrameParser {

    public byte[] getPreamble();
    public int getMinimalFrameSize();
    public String getFrameType();
    public IFrame decodeFrame(byte[] data, int offset, int maxlen) throws FrameParserException;
}
