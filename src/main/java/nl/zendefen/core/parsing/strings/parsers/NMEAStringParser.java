/*
 * Adapts NMEA sentence parsing to the generic string-parser contract. getPreamble reports "$" as
 * the start marker, and parse passes a complete sentence to NMEAMessage.parse, then pairs the raw
 * text with the parsed message in a DataString. The only state is the checkChecksums flag. Every
 * parse call reads it, so a change made through setCheckChecksums applies to the next parse on
 * this instance.
 */
package nl.zendefen.core.parsing.strings.parsers;

import java.util.Objects;

import nl.zendefen.core.nmea.exceptions.NMEAGeneralException;
import nl.zendefen.core.nmea.messages.NMEAMessage;
import nl.zendefen.core.parsing.strings.DataString;
import nl.zendefen.core.parsing.strings.IDataString;
import nl.zendefen.core.parsing.strings.IDataStringParser;

/**
 * Implements a NMEA protocol string parser.
 */
public class NMEAStringParser implements IDataStringParser {
    public static final String PREAMBLE = "$";

    /**
     * The flag is read on each parse call rather than fixed when the parser is created, so
     * toggling it changes only the parses that come after.
     */
    private boolean checkChecksums;

    public NMEAStringParser(boolean checkChecksums) {
        this.checkChecksums = checkChecksums;
    }

    /**
     * Returns the message start pattern for NMEA data.
     * @return The message start pattern for NMEA data.
     */
    @Override
    public String getPreamble() {
        return PREAMBLE;
    }

    /**
     * Parses the input data and returns a parsed data string containing the original input data and the parsed data.
     * @param inputData The input data. This is expected to be a valid NMEA message
     * @return A parsed data string containing the original input data and the parsed data.
     * @throws NMEAGeneralException Thrown in case any parsing error occurred
     */
    @Override
    public IDataString parse(String inputData) throws NMEAGeneralException {
        // A null input fails here with NullPointerException before any NMEA work is done. An empty
        // or malformed string is not checked here; that is left to NMEAMessage.parse.
        Objects.requireNonNull(inputData);

        // The DataString keeps the exact input next to the parsed message, so callers still have
        // the original sentence text after parsing.
        return new DataString(inputData, NMEAMessage.parse(inputData, checkChecksums));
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
