/*
 * Adapts NovAtel ASCII log parsing to the generic string-parser contract. getPreamble reports "#"
 * as the start marker, and parse passes the whole message to NovatelASCIIMessage.parse, then wraps
 * the raw text and the result in a DataString. The checkChecksums flag is the only state. It is
 * given at construction, can be changed through the setter, and each parse call reads its current
 * value.
 */
package nl.zendefen.core.parsing.strings.parsers;

import java.util.Objects;

import nl.zendefen.core.gps.novatel.messages.ascii.NovatelASCIIMessage;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.strings.DataString;
import nl.zendefen.core.parsing.strings.IDataString;
import nl.zendefen.core.parsing.strings.IDataStringParser;

/**
 * Implements a NovAtel ASCII protocol string parser.
 */
public class NovAtelASCIIPaser implements IDataStringParser {
    public static final String PREAMBLE = "#";

    /**
     * Forwarded to NovatelASCIIMessage.parse on every call, so the setter takes effect from the
     * next parse onward.
     */
    private boolean checkChecksums;

    public NovAtelASCIIPaser(boolean checkChecksums) {
        this.checkChecksums = checkChecksums;
    }

    /**
     * Returns the message start pattern for ASCII message.
     * @return The message start pattern for ASCII message.
     */
    @Override
    public String getPreamble() {
        return PREAMBLE;
    }

    /**
     * Parses the input data and returns a parsed data string containing the original input data and the parsed data.
     * @param inputData The input data. This is expected to be a valid NovAtel ASCII message.
     * @return A parsed data string containing the original input data and the parsed data.
     * @throws FrameParserException Thrown in case any parsing error occurred
     */
    @Override
    public IDataString parse(String inputData) throws FrameParserException {
        // Null is rejected with NullPointerException before delegating. Any other malformed input
        // is left to NovatelASCIIMessage.parse, which reports it as FrameParserException.
        Objects.requireNonNull(inputData);

        // Wrapping both the input and the parsed message in a DataString lets consumers keep the
        // original line for logging or re-emission alongside the decoded content.
        return new DataString(inputData, NovatelASCIIMessage.parse(inputData, checkChecksums));
    }

    /**
     * Whether to check the message against the given checksum (true) or to skip this check.
     * @return Whether to check the message against the given checksum (true) or to skip this check.
     */
    public boolean getCheckChecksums() {
        return checkChecksums;
    }

    /**
     * Sets whether to check the message against the given checksum (true) or to skip this check.
     * @param checkChecksums Whether to check the message against the given checksum (true) or to skip this check.
     */
    public void setCheckChecksums(boolean checkChecksums) {
        this.checkChecksums = checkChecksums;
    }
}
