/*
 * Exposes the dilution-of-precision values and the cutoff angle of a PDPDOPA log by reading the
 * shared data fields of an already parsed ASCII message. The constructor checks the sentence name
 * again and requires a minimum field count, and each getter parses its field on every call.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

import org.jetbrains.annotations.NotNull;

import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.parsing.exceptions.PreambleMismatchException;

public class PDPDOPAMessage extends NovatelASCIIMessage {
    public static final String SENTENCE = "PDPDOPA";

    public static final int MIN_FIELD_COUNT = 6;

    public static final int FIELDOFFSET_GDOP = 0;
    public static final int FIELDOFFSET_PDOP = 1;
    public static final int FIELDOFFSET_HDOP = 2;
    public static final int FIELDOFFSET_HTDOP = 3;
    public static final int FIELDOFFSET_TDOP = 4;
    public static final int FIELDOFFSET_CUTOFF = 5;
    public static final int FIELDOFFSET_SATELLITE_COUNT = 6;

    /**
     * The name check is repeated because this constructor can be called outside parse. Fewer than
     * six data fields throws IncompleteFrameException.
     */
    public PDPDOPAMessage(@NotNull NovatelASCIIMessage templateMessage) throws PreambleMismatchException, IncompleteFrameException {
        super(templateMessage);

        if(!getSentence().equalsIgnoreCase(SENTENCE))
            throw new PreambleMismatchException(SENTENCE);

        if(getFieldCount() < MIN_FIELD_COUNT)
            throw new IncompleteFrameException(SENTENCE, -1, -1);
    }

    /**
     * Parses on demand, so malformed text throws NumberFormatException when the getter is called,
     * not when the message is built.
     */
    public double getGeometricDillutionOfPrecision() {
        return Double.parseDouble(getField(FIELDOFFSET_GDOP));
    }

    public double getPositionalDillutionOfPrecision() {
        return Double.parseDouble(getField(FIELDOFFSET_PDOP));
    }

    public double getHorizontalDillutionOfPrecision() {
        return Double.parseDouble(getField(FIELDOFFSET_HDOP));
    }

    public double getHorizontalTimeDillutionOfPrecision() {
        return Double.parseDouble(getField(FIELDOFFSET_HTDOP));
    }

    public double getTimeDillutionOfPrecision() {
        return Double.parseDouble(getField(FIELDOFFSET_TDOP));
    }

    public double getCutoffAngle() {
        return Double.parseDouble(getField(FIELDOFFSET_CUTOFF));
    }
}
