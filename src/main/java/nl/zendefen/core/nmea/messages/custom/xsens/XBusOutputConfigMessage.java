/*
 * Reads an XB OUT sentence whose fields come in groups of four, each describing one output
 * setting: a data identifier, a data type, a CRS code and a frequency. The constructor rejects
 * field counts that are not a multiple of four. getEntry and getEntries wrap each group in an
 * OutputConfigEntry view. The view's getters parse the text on every call and map it to the
 * XDataIdentifier, XDataType and XCRS enums. For example, eight fields give two entries, and entry
 * 1 reads its frequency from field 7.
 */
package nl.zendefen.core.nmea.messages.custom.xsens;

import java.util.Objects;

import nl.zendefen.core.gps.xbus.protocol.mt2.enums.XCRS;
import nl.zendefen.core.gps.xbus.protocol.mt2.enums.XDataIdentifier;
import nl.zendefen.core.gps.xbus.protocol.mt2.enums.XDataType;
import nl.zendefen.core.nmea.messages.NMEAMessage;

public class XBusOutputConfigMessage extends NMEAMessage
{
    public static final String TALKER = "XB";
    public static final String SENTENCE = "OUT";

    public static final int GROUPOFFSET_ENTRY = 0;
    public static final int GROUPSIZE_ENTRY = 4;

    public static final int FIELDOFFSET_ENTRY_XDI = 0 + GROUPOFFSET_ENTRY;
    public static final int FIELDOFFSET_ENTRY_XDT = 1 + GROUPOFFSET_ENTRY;
    public static final int FIELDOFFSET_ENTRY_XCRS = 2 + GROUPOFFSET_ENTRY;
    public static final int FIELDOFFSET_ENTRY_FREQ = 3 + GROUPOFFSET_ENTRY;

    /**
     * Runs as the argument to the superclass constructor, so a bad field count is rejected before
     * that constructor is entered. An empty array passes and gives zero entries.
     */
    private static String[] assertSize(String[] parsed) {
        Objects.requireNonNull(parsed);
        if((parsed.length % GROUPSIZE_ENTRY) != 0) {
            throw new IllegalArgumentException("Fieldcount of XBOUT message must be a multiple of 4!");
        }
        return parsed;
    }

    public XBusOutputConfigMessage(String[] parsed) {
        super(TALKER, SENTENCE, assertSize(parsed));
    }

    public int getEntryCount() {
        return (this.dataparts.length / GROUPSIZE_ENTRY);
    }

    public OutputConfigEntry getEntry(int index) {
        // Rejects an index whose group would end past the last field; index 2 with eight fields
        // needs 12 and throws.
        if((index+1) * GROUPSIZE_ENTRY > this.dataparts.length) {
            throw new IllegalArgumentException("Index out of range!");
        }

        int offset = GROUPOFFSET_ENTRY + GROUPSIZE_ENTRY * index;
        return new OutputConfigEntry(this.dataparts, offset);
    }

    public OutputConfigEntry[] getEntries() {
        int entries = getEntryCount();
        OutputConfigEntry[] parsed = new OutputConfigEntry[entries];

        for(int i=0; i<entries; i++) {
            parsed[i] = new OutputConfigEntry(this.dataparts, i*GROUPSIZE_ENTRY);
        }

        return parsed;
    }

    /**
     * Views one group in place by keeping the shared field array and the index of the group's
     * first field, so no fields are copied.
     */
    public class OutputConfigEntry {
        private final String[] fields;
        private final int offset;

        OutputConfigEntry(String[] fields, int offset) {
            Objects.requireNonNull(fields);
            if((fields.length - offset) < GROUPSIZE_ENTRY) {
                throw new IllegalArgumentException("Offset out of range!");
            }
            this.fields = fields;
            this.offset = offset;
        }

        public int getDataIdentifierRaw() {
            return Integer.parseInt(this.fields[FIELDOFFSET_ENTRY_XDI + this.offset]);
        }

        public XDataIdentifier getDataIdentifier() {
            return XDataIdentifier.fromInt(getDataIdentifierRaw());
        }

        public byte getDataTypeRaw() {
            return Byte.parseByte(this.fields[FIELDOFFSET_ENTRY_XDT + this.offset]);
        }

        public XDataType getDataType() {
            return XDataType.fromByte(getDataTypeRaw());
        }

        public byte getCRSRaw() {
            return Byte.parseByte(this.fields[FIELDOFFSET_ENTRY_XCRS + this.offset]);
        }

        public XCRS getCRS() {
            return XCRS.fromByte(getCRSRaw());
        }

        public int getFrequency() {
            return Integer.parseInt(this.fields[FIELDOFFSET_ENTRY_FREQ + this.offset]);
        }
    }
}
