/*
 * Adapts NovAtel abbreviated ASCII parsing to the generic string-parser contract, using "%" as the
 * start marker. Unlike the other parsers here, it holds no state and has no checksum switch. parse
 * passes only the input string to NovatelAbbreviatedASCIIMessage.parse.
 */
package nl.zendefen.core.parsing.strings.parsers;

import java.util.Objects;

import nl.zendefen.core.gps.novatel.messages.ascii.NovatelAbbreviatedASCIIMessage;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.strings.DataString;
import nl.zendefen.core.parsing.strings.IDataString;
import nl.zendefen.core.parsing.strings.IDataStringParser;

/**
 * Implements a NovAtel Abbreviated ASCII protocol string parser.
 */
public class NovAtelAbbreviatedASCIIPaser implements IDataStringParser {
    /**
     * Each parser in this package has its own start character: "$" for NMEA, "#" for NovAtel ASCII
     * and "%" here.
     */
    public static final String PREAMBLE = "%";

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
     * @param inputData The input data. This is expected to be a valid NovAtel Abbreviated ASCII message.
     * @return A parsed data string containing the original input data and the parsed data.
     * @throws FrameParserException Thrown in case any parsing error occurred
     */
    @Override
    public IDataString parse(String inputData) throws FrameParserException {
        // Null fails fast with NullPointerException. Every other validation happens inside
        // NovatelAbbreviatedASCIIMessage.parse.
        Objects.requireNonNull(inputData);

        // The input string is kept unchanged in the DataString together with the parsed message.
        return new DataString(inputData, NovatelAbbreviatedASCIIMessage.parse(inputData));
    }
}
