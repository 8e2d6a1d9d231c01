/*
 * Finds one NMEA sentence in a byte range. It checks the bounds, the minimum length and the
 * leading '$', then scans forward for the first CR LF pair and returns an NMEAFrame covering the
 * sentence with its terminator included.
 */
package nl.zendefen.core.parsing.frames.parsers;

import java.util.Objects;

import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.IFrameParser;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.parsing.exceptions.PreambleMismatchException;
import nl.zendefen.core.parsing.frames.NMEAFrame;

public class NMEAFrameParser implements IFrameParser {
    public static final String frameType = "NMEA";

    @Override
    public String getFrameType() {
        return frameType;
    }

    @Override
    public int getMinimalFrameSize() {
        return 3;
    }

    @Override
    public byte[] getPreamble() {
        return new byte[] { '$' };
    }

    @Override
    public IFrame decodeFrame(byte[] src, int offset, int maxlen) throws IncompleteFrameException, PreambleMismatchException {
        Objects.requireNonNull(src, "Cannot parse NMEA from null byte array!");
        if (offset >= src.length) {
            throw new IllegalArgumentException("Startoffset may not be equal to or greater than data.length!");
        }

        // End of the searchable range, exclusive: offset 10 with maxlen 20 allows bytes 10 through
        // 29.
        final int exclusive_endpoint = offset + maxlen;
        if (exclusive_endpoint > src.length) {
            throw new IllegalArgumentException("Combination of startOffset and maxlen results in out-of-bounds array index!");
        }

        final int minlen = getMinimalFrameSize();
        if (maxlen < minlen) throw new IncompleteFrameException(frameType, maxlen, minlen);
        if (src[offset] != '$') throw new PreambleMismatchException(frameType);

        // The scan starts one byte past '$' and stops with idx on the '\n' of the first CR LF
        // pair. For "$A\r\n" at offset 0 it stops at idx 3, giving length 3-1-0+2 = 4, so the
        // frame runs from '$' through '\n'.
        int idx = offset+1;
        while (idx < exclusive_endpoint && (src[idx-1] != '\r' || src[idx] != '\n')) ++idx;

        // With no CR LF pair inside the range, the sentence is reported as incomplete rather than
        // malformed.
        if (idx == exclusive_endpoint)
            throw new IncompleteFrameException(frameType, maxlen, -1);

        // return IFrame, ensuring the field offset is not included in the framedata length
        return new NMEAFrame(src, offset, idx-1-offset+2);
    }
}
