/*
 * Exposes the fields of an XB WRN sentence from the superclass's dataparts array: a numeric
 * warning code at field 0 and a message text at field 1.
 */
package nl.zendefen.core.nmea.messages.custom.xsens;

import nl.zendefen.core.nmea.messages.NMEAMessage;

public class XBusWarningMessage extends NMEAMessage
{
    public static final String TALKER = "XB";
    public static final String SENTENCE = "WRN";

    public static final int FIELDOFFSET_CODE = 0;
    public static final int FIELDOFFSET_MESSAGE = 1;

    public XBusWarningMessage(String[] parsed) {
        super(TALKER, SENTENCE, parsed);
    }

    /**
     * Integer.parseInt throws NumberFormatException when the code text is not numeric.
     */
    public int getWarningCode() {
        return Integer.parseInt(this.dataparts[FIELDOFFSET_CODE]);
    }

    public String getWarningMessage() {
        return this.dataparts[FIELDOFFSET_MESSAGE];
    }
}
