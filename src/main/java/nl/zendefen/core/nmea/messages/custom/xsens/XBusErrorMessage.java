/*
 * Exposes the fields of an XB ERR sentence. Each field is read by fixed index from the
 * superclass's dataparts array: a numeric error code, an error name and an extra-data string.
 */
package nl.zendefen.core.nmea.messages.custom.xsens;

import nl.zendefen.core.nmea.messages.NMEAMessage;

public class XBusErrorMessage extends NMEAMessage
{
    public static final String TALKER = "XB";
    public static final String SENTENCE = "ERR";

    public static final int FIELDOFFSET_ERRCODE = 0;
    public static final int FIELDOFFSET_ERRNAME = 1;
    public static final int FIELDOFFSET_EXTRA = 2;


    public XBusErrorMessage(String[] parsed) {
        super(TALKER, SENTENCE, parsed);
    }

    /**
     * Integer.parseInt throws NumberFormatException when the code field is not a decimal int.
     */
    public int getErrorCode() {
        return Integer.parseInt(this.dataparts[FIELDOFFSET_ERRCODE]);
    }

    public String getErrorName() {
        return this.dataparts[FIELDOFFSET_ERRNAME];
    }

    public String getExtraData() {
        return this.dataparts[FIELDOFFSET_EXTRA];
    }
}
