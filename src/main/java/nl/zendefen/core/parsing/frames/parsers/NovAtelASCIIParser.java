/*
 * Extracts one NovAtel ASCII log from a byte range. After the bounds, length and '#' checks, it
 * scans human-readable bytes up to a stop byte and requires a line feed right after that stop
 * byte. It returns a NovatelASCIIFrame that runs from '#' up to, but not including, the stop byte.
 */
package nl.zendefen.core.parsing.frames.parsers;

import java.util.Objects;

import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.IFrameParser;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.parsing.exceptions.PreambleMismatchException;
import nl.zendefen.core.parsing.frames.NovatelASCIIFrame;
import nl.zendefen.core.utils.Text;

public class NovAtelASCIIParser implements IFrameParser {
    private static final String logtag = "NovAtelASCIIParser";

    public static final byte[] PREAMBLE = new byte[] { '#' };

    @Override
    public String getFrameType() {
        return NovatelASCIIFrame.FRAMETYPE;
    }

    @Override
    public int getMinimalFrameSize() {
        // At least 3 characters, e.g. "# \n"
        return 3;
    }

    @Override
    public byte[] getPreamble() {
        return PREAMBLE;
    }

    @Override
    public IFrame decodeFrame(byte[] src, int startOffset, int maxlen) throws FrameParserException {
        // Implementation similar to the NMEA frame parser implementation

        Objects.requireNonNull(src);
        // Rejects a maxlen that reaches past the end of src, for example startOffset 10 with
        // maxlen 8 on a 16-byte array.
        if ( maxlen > src.length - startOffset ) throw new IllegalArgumentException("Startoffset/Length out of range!");

        final int minlen = getMinimalFrameSize();
        if ( maxlen < minlen ) throw new IncompleteFrameException(NovatelASCIIFrame.FRAMETYPE, maxlen, minlen);
        if ( src[startOffset]!=PREAMBLE[0] ) throw new PreambleMismatchException(NovatelASCIIFrame.FRAMETYPE);

        int endoffset = startOffset + maxlen; // exclusive
        int idx = startOffset+1;

        // Scan until a character is encountered that is not human-readable ASCII, or a line feed
        while ( idx < endoffset && Text.isASCIIHuman( (char)src[idx-1] ) && src[idx-1]!='\n' ) idx++;

        // Check if we hit the end of the array
        if ( idx == endoffset ) throw new IncompleteFrameException(NovatelASCIIFrame.FRAMETYPE, maxlen, -1);

        // Check that the character following the stop character is 0x0A
        if ( src[idx] != 0x0A ) throw new FrameParserException(NovatelASCIIFrame.FRAMETYPE, "NovAtelASCIIMessage contains garbled data");

        // The length leaves out the stop byte and the line feed. With "#AB" at offset 0, a stop
        // byte at 3 and 0x0A at 4, idx ends at 4 and the length is (4-1)-0 = 3.
        return new NovatelASCIIFrame(src, startOffset, ( idx -1 ) - startOffset);
    }
}
