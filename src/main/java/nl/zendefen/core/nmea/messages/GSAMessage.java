/*
 * Reads a GSA sentence's fix mode and dilution-of-precision values by parsing the text stored at
 * fixed offsets of the inherited dataparts array. Each getter parses on every call, so an empty or
 * non-numeric part throws NumberFormatException. getFixMode maps the integer from getFixModeInt
 * through GSAFixMode.fromInt.
 */
package nl.zendefen.core.nmea.messages;

import java.util.Arrays;

import nl.zendefen.core.nmea.enums.GSAFixMode;

public class GSAMessage extends NMEAMessage {
    public static final String SENTENCE = "GSA";
    private static int DATAPARTS_COUNT = 17;

    public static final int FIELDOFFSET_HDOP = 15;
    public static final int FIELDOFFSET_MODE = 1;
    public static final int FIELDOFFSET_PDOP = 14;
    public static final int FIELDOFFSET_VDOP = 16;

    public GSAMessage(String[] parts, String talker) {
        super(talker, SENTENCE, parts);
    }

    public static GSAMessage makeEmpty(String talker) {
        // A null or empty talker is rejected, and every part is filled with an empty string, never
        // null.
        if (talker == null || talker.isEmpty()) throw new IllegalArgumentException("A talker is required!");
        String[] parts = new String[DATAPARTS_COUNT];
        Arrays.fill(parts, "");
        return new GSAMessage(parts, talker);
    }

    /**
     * Returns the vertical DOP of the solution.
     */
    public double getVDOP() {
        return Double.parseDouble(this.dataparts[FIELDOFFSET_VDOP]);
    }
    
    public void setVDOP() {
    	
    }

    /**
     * Returns the horizontal DOP of the solution.
     */
    public double getHDOP() {
        return Double.parseDouble(this.dataparts[FIELDOFFSET_HDOP]);
    }

    /**
     * Returns the positional DOP of the solution.
     */
    public double getPDOP() {
        return Double.parseDouble(this.dataparts[FIELDOFFSET_PDOP]);
    }

    /**
     * Returns the Fix Mode, as the text integer ID
     */
    public int getFixModeInt() {
        // The mode text is parsed as a plain decimal integer; an empty part throws
        // NumberFormatException before any enum lookup happens.
        return Integer.parseInt(dataparts[FIELDOFFSET_MODE]);
    }

    /**
     * Returns the Fix Mode as an enum
     */
    public GSAFixMode getFixMode() {
        return GSAFixMode.fromInt(getFixModeInt());
    }
}
