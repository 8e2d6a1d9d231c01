/*
 * Maps message identifiers between numeric IDs and ASCII names by linear scan. Both lookups return
 * null for an unknown input rather than throwing, so a caller receiving an unlisted ID must handle
 * null.
 */
package nl.zendefen.core.gps.novatel.enums;

import java.util.Objects;

public enum MessageID {
    BESTPOS(42, "BESTPOS"),
    PSRPOS(47, "PSRPOS"),
    RXSTATUS(93, "RXSTATUS"),
    RTKPOS(141, "RTKPOS"),
    INSATT(263, "INSATT"),
    RTKDOP(952, "RTKDOP"),
    PPPPOS(1538, "PPPPOS"),
    TERRASTARINFO(1719, "TERRASTARINFO"),
    TERRASTARSTATUS(1729, "TERRASTARSTATUS");

    public final int decimal;
    public final String ascii;

    MessageID(int decimal, String ascii) {
        this.decimal = decimal;
        this.ascii = ascii;
    }

    public static MessageID fromDecimal(int decimal) {
        for (MessageID e : MessageID.values())
            if (e.decimal == decimal)
                return e;
        return null;
    }

    /**
     * Case-insensitive, so "bestpos" yields BESTPOS; a null argument throws NullPointerException
     * before the scan starts.
     */
    public static MessageID fromASCII(String ascii) {
        Objects.requireNonNull(ascii);
        for (MessageID e : MessageID.values())
            if (e.ascii.equalsIgnoreCase(ascii))
                return e;
        return null;
    }
}
